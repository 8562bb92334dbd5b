package com.ralvenex.util.deepcopy;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Fast byte array output stream.
 */
public class FastByteArrayOutputStream extends OutputStream
{
  /**
   * Byte array for the content.
   */
  protected byte buf[] = null;

  /**
   * Number of bytes in the buffer.
   */
  protected int size = 0;

  /**
   * Creates a FastByteArrayOutputStream with the default size of 5120 bytes.
   */
  public FastByteArrayOutputStream()
  {
    this(5 * 1024);
  }

  /**
   * Creates a FastByteArrayOutputStream with the specified size.
   *
   * @param capacity the initial size.
   */
  public FastByteArrayOutputStream(int capacity)
  {
    size = 0;
    buf = new byte[capacity];
  }

  /**
   * Make sure the buffer has at least minCapacity entries.
   */
  private void verifyBufferSize(int minCapacity)
  {
    if (minCapacity > buf.length)
    {
      byte[] oldbuf = buf;
      // Growth at least doubles, e.g. a 5120-byte buffer that must hold 6000 bytes grows to 10240,
      // so repeated small writes copy rarely.
      buf = new byte[Math.max(minCapacity, 2 * buf.length)];
      System.arraycopy(oldbuf, 0, buf, 0, oldbuf.length);
      oldbuf = null;
    }
  }

  public int getSize()
  {
    return size;
  }

  /**
   * Returns the backing array itself; only the first getSize() bytes are content.
   */
  public byte[] getByteArray()
  {
    return buf;
  }

  /**
   * Writes the specified bytes to this buffer.
   */
  public final void write(byte b[])
  {
    verifyBufferSize(size + b.length);
    System.arraycopy(b, 0, buf, size, b.length);
    size += b.length;
  }

  /**
   * Writes the specified bytes to this buffer.
   */
  public final void write(byte b[], int off, int len)
  {
    verifyBufferSize(size + len);
    System.arraycopy(b, off, buf, size, len);
    size += len;
  }

  /**
   * Writes the specified byte to this buffer.
   */
  public final void write(int b)
  {
    verifyBufferSize(size + 1);
    buf[size++] = (byte) b;
  }

  /**
   * Resets the buffer size to 0.
   */
  public void reset()
  {
    // Keeps the allocated buffer, so capacity is reused after a reset.
    size = 0;
  }

  /**
   * Creates a InputStream of the current buffer.
   * @return a InputStream of the current buffer
   */
  public InputStream getInputStream()
  {
    // The input stream shares the buffer and is limited to size; writes after this call can change
    // what it reads.
    return new FastByteArrayInputStream(buf, size);
  }
}

package com.ralvenex.util.deepcopy;

import java.io.ByteArrayInputStream;

/**
 * Input stream over the first count bytes of a buffer, shared without copying.
 */
public class FastByteArrayInputStream extends ByteArrayInputStream
{
  public FastByteArrayInputStream(byte buf[], int count)
  {
    // A count beyond buf.length is capped at the array length by ByteArrayInputStream.
    super(buf, 0, count);
  }
}

/*
 * Implements a growable first-in first-out byte queue on a circular array: bytes are appended at
 * circEnd and consumed from circBegin, and one slot stays unused so that equal indices mean empty.
 * Reading methods such as readInt, readLong, readBytes and destroyBytes advance circBegin and so
 * consume data, while copyBytes, find and toByteArray only inspect it. The inner stream classes
 * read and write single bytes through this same queue.
 */
package com.ralvenex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ByteStream {

	private static Logger logger = Logger.getLogger(ByteStream.class.getName());
	/**
	 * Array length is one more than the usable capacity, because of the slot that separates full
	 * from empty.
	 */
	private byte[] circBytes;
	private int circBegin = 0;
	private int circEnd = 0;

	public ByteStream() {
		this(256);
	}

	/**
	 * Capacities below 1 are raised to 1; capacity 4 allocates 5 slots.
	 */
	public ByteStream(int capacity) {
		if (capacity < 1)
			capacity = 1;
		circBytes = new byte[capacity + 1];
	}

	/**
	 * Cloning the array lets the two streams change independently.
	 */
	public ByteStream(ByteStream bstream1) {
		circBytes = (byte[]) bstream1.circBytes.clone();
		circBegin = bstream1.circBegin;
		circEnd = bstream1.circEnd;
	}

	public ByteStream(byte buf[]) {
		this(buf, buf.length);
	}

	public ByteStream(byte buf[], int n) {
		circBytes = new byte[n + 1];
		for (int i = 0; i < n; i++)
			appendByte(buf[i]);

	}

	/**
	 * Each pair of hex digits becomes one byte and spaces are skipped anywhere, so "1f 0A" and "1
	 * f0a" both give 0x1F 0x0A. On a non-hex character the warning is logged and the bytes decoded
	 * so far are returned, and a trailing unpaired digit is dropped.
	 */
	public static ByteStream valueOfHex(String s) {
		ByteStream bs = new ByteStream(s.length());
		boolean flip = true;
		int n = 0;
		try {
			for (int i = 0; i < s.length(); i++)
				if (s.charAt(i) != ' ') {
					n += Integer.parseInt(s.substring(i, i + 1), 16);
					if (flip) {
						n = n << 4;
					} else {
						bs.appendByte((byte) n);
						n = 0;
					}
					flip = !flip;
				}

		} catch (NumberFormatException e) {
			logger.log(Level.WARNING, "Bad hex string: " + s, e);
		}
		return bs;
	}

	private int next(int i) {
		return next(i, 1);
	}

	private int next(int i, int n) {
		return (i + n) % circBytes.length;
	}

	/**
	 * Adding length minus n instead of subtracting n keeps the modulo operand non-negative while n
	 * is at most the array length.
	 */
	private int prev(int i, int n) {
		return (i + (circBytes.length - n)) % circBytes.length;
	}

	public boolean isEmpty() {
		return circBegin == circEnd;
	}

	public boolean isFull() {
		return circBegin == next(circEnd);
	}

	boolean isValidIndex(int i) {
		if (isEmpty())
			return false;
		// When circBegin is not below circEnd the data wraps, so valid indices lie at or after
		// circBegin or before circEnd.
		if (circBegin < circEnd)
			return i >= circBegin && i < circEnd;
		else
			return i >= circBegin || i < circEnd;
	}

	public void appendByte(byte b) {
		// A full array of length 5 holds 4 bytes; they are copied in order to the start of a
		// length 10 array, giving circBegin 0 and circEnd 4.
		if (isFull()) {
			byte[] newBytes = new byte[circBytes.length * 2];
			int j = 0;
			for (int i = circBegin; i != circEnd; j++) {
				newBytes[j] = circBytes[i];
				i = next(i);
			}

			circBegin = 0;
			circEnd = circBytes.length - 1;
			circBytes = newBytes;
		}
		circBytes[circEnd] = b;
		circEnd = next(circEnd);
	}

	/**
	 *
	 * Destructive append; readbytes from bstream2 are discarded.
	 *
	 */
	public void appendBytes(ByteStream bstream2) {
		while (bstream2.hasMoreBytes()) {
			// Reads bstream2's array directly and advances its circBegin, so bstream2 ends up
			// empty.
			appendByte(bstream2.circBytes[bstream2.circBegin]);
			bstream2.circBegin = bstream2.next(bstream2.circBegin);
		}
	}

	public void appendBytes(byte buf[], int n) {
		for (int i = 0; i < n; i++)
			appendByte(buf[i]);

	}

	public void appendBytes(byte buf[]) {
		byte bytes[] = buf;
		int i = bytes.length;
		for (int j = 0; j < i; j++)
			appendByte(bytes[j]);

	}

	public void invert() {
		for (int i = 0; i < circBytes.length; i++)
			circBytes[i] = (byte) (circBytes[i] ^ 0xff);

	}

	/**
	 *
	 * Check if the stream has more bytes to be read
	 *
	 */
	public boolean hasMoreBytes() {
		return !isEmpty();
	}

	public long readLong() {
		return readLong(getNoOfBytes());
	}

	public long readLong(int n) {
		// Bytes are combined with the first byte as most significant and masked with 255 to stop
		// sign extension, so 0x01 0x02 gives 258. With no argument, the whole stream is read.
		if (n > 7)
			throw new IndexOutOfBoundsException("Trying to read " + n
					+ " bytes");
		if (n > getNoOfBytes())
			throw new IndexOutOfBoundsException("Trying to read " + n
					+ " bytes from buffer of length " + getNoOfBytes());
		long l = 0L;
		for (int i = 0; i < n; i++) {
			l = (l << 8) + (circBytes[circBegin] & 255);
			circBegin = next(circBegin);
		}
		return l;
	}

	public int readInt(int n) {
		if (n > 4)
			throw new IndexOutOfBoundsException("Trying to read " + n
					+ " bytes");
		if (n > getNoOfBytes())
			throw new IndexOutOfBoundsException("Trying to read " + n
					+ " bytes from buffer of length " + getNoOfBytes());
		int l = 0;
		for (int i = 0; i < n; i++) {
			l = (l << 8) + (circBytes[circBegin] & 255);
			circBegin = next(circBegin);
		}

		return l;
	}

	/**
	 *
	 * This reads a number of consecutive bytes without changing the bitstream
	 *
	 */
	public ByteStream copyBytes(int bit, int n) {
		// The offset counts bytes from circBegin, and nothing is consumed.
		if (bit + n > getNoOfBytes())
			throw new IndexOutOfBoundsException("Trying to read " + n
					+ " bits from buffer of length " + getNoOfBytes());
		ByteStream bstream1 = new ByteStream(n);
		int i = next(circBegin, bit);
		for (int i1 = next(i, n); i != i1; i = next(i))
			bstream1.appendByte(circBytes[i]);

		return bstream1;
	}

	public ByteStream readBytes(int n) {
		ByteStream bstream1 = new ByteStream(n);
		for (int i = 0; i < n; i++)
			if (hasMoreBytes()) {
				bstream1.appendByte(circBytes[circBegin]);
				circBegin = next(circBegin);
			} else {
				bstream1.appendByte((byte) 0);
			}

		return bstream1;
	}

	public void writeLong(long l, int n) {
		// Writes the low n bytes of l with the most significant byte first, so l = 258 and n = 3
		// gives 00 01 02; for n above 8, n minus 8 zero bytes are written first.
		if (n > 8) {
			for (int i = 0; i < n - 8; i++)
				appendByte((byte) 0);

			n = 8;
		}
		for (int j = 0; j < n; j++)
			appendByte((byte) (int) (l >> 8 * (n - j - 1) & 255L));

	}

	public byte[] toByteArray() {
		byte buf[] = new byte[getNoOfBytes()];
		int j = 0;
		for (int i = circBegin; i != circEnd; j++) {
			buf[j] = circBytes[i];
			i = next(i);
		}

		return buf;
	}

	public int find(ByteStream bstream1) {
		return find(bstream1, 0);
	}

	public int find(ByteStream bstream1, int bit) {
		if (bstream1.getNoOfBytes() > getNoOfBytes())
			return -1;
		int i = getNoOfBytes();
		// Tries each start position from the offset to the end; on a full match, prev(j,
		// circBegin) turns the array index into an offset from circBegin.
		for (int j = next(circBegin, bit), k = next(circBegin, i); j != k; j = next(j)) {
			int i1 = j;
			for (int j1 = bstream1.circBegin;;) {
				if (circBytes[i1] != bstream1.circBytes[j1])
					break;
				i1 = next(i1);
				j1 = bstream1.next(j1);
				if (j1 == bstream1.circEnd)
					return prev(j, circBegin);
				if (j1 == bstream1.circEnd)
					break;
			}
		}

		return -1;
	}

	public String toHexString() {
		byte b[] = toByteArray();
		StringBuilder sb = new StringBuilder(b.length * 3);
		byte bytes[];
		int j = (bytes = b).length;
		// Each byte becomes two uppercase digits and a space, so 0x1F 0x0A gives "1F 0A ".
		for (int i = 0; i < j; i++) {
			byte b1 = bytes[i];
			sb.append(toHex((char) ((b1 & 0xf0) >> 4)));
			sb.append(toHex((char) (b1 & 15)));
			sb.append(" ");
		}

		return sb.toString();
	}

	public int getNoOfBytes() {
		// In the wrapped case, with length 5, begin 3 and end 1, the count is 2 + 1 = 3.
		return circBegin <= circEnd ? circEnd - circBegin : (circBytes.length - circBegin)
				+ circEnd;
	}

	public void destroyBytes(int n) {
		if (n > getNoOfBytes())
			throw new IndexOutOfBoundsException("Trying to destroy " + n
					+ " bits from buffer of length " + getNoOfBytes());
		circBegin = next(circBegin, n);
	}

	private char toHex(char c) {
		// Values 0 to 9 map to '0' to '9', and values 10 to 15 map to 'A' to 'F'.
		if (c < '\n')
			return (char) (c + 48);
		else
			return (char) ((c + 65) - 10);
	}

	public String toString() {
		// Decodes the bytes with the platform default charset.
		return new String(toByteArray());
	}

	private class ByteInputStream extends InputStream {

		public int read() throws IOException {
			try {
				// Returns the next byte as 0 to 255 and consumes it; when the queue is empty,
				// readInt throws, and that becomes -1 for end of stream.
				return ByteStream.this.readInt(1);
			} catch (IndexOutOfBoundsException e) {
				return -1;
			}
		}

		ByteInputStream() {
		}
	}

	public InputStream getInputStream() {
		return new ByteInputStream();
	}

	public OutputStream getOutputStream() {
		return new ByteOutputStream();
	}

	private class ByteOutputStream extends OutputStream {

		public void write(int b) throws IOException {
			// Only the low 8 bits of b are kept.
			ByteStream.this.appendByte((byte) b);
		}

		ByteOutputStream() {
		}
	}

}

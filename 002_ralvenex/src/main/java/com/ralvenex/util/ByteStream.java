package com.ralvenex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A stream of bytes kept in a growing circular buffer.
 * Bytes are appended at the end and read (consumed) from
 * the beginning. The number of bytes currently in the
 * stream can be found out using getNoOfBytes().
 */
public class ByteStream {
	private static Logger logger = Logger.getLogger(ByteStream.class.getName());
	
	/**
	 * The bytes are kept internally in a circular buffer.
	 */
	private byte[] circBytes;
	/**
	 * Points to the byte on which the next read operation will take place. 
	 */
	private int circBegin = 0;
	/**
	 * Points to the byte where the next write operation should be done.
	 */
	private int circEnd = 0;

	public ByteStream() {
		this(256);
	}
	
	public ByteStream(int noOfBytes) {
		if (noOfBytes < 1)
			noOfBytes = 1;
		
		// One position is wasted for a call to isFull to work
		circBytes = new byte[noOfBytes+1];
	}
	
	/**
	 * Copy constructor.
	 */
	public ByteStream(ByteStream stream) {
		circBytes = (byte[]) stream.circBytes.clone();
		circBegin = stream.circBegin;
		circEnd = stream.circEnd;
	}
	
	public ByteStream(byte[] bytes) {
		this(bytes, bytes.length);
	}
	
	public ByteStream(byte[] bytes, int bytesToKeep) {
		// Throws if bytesToKeep exceeds bytes.length.
		circBytes = new byte[bytesToKeep+1];
		
		for (int i = 0; i < bytesToKeep; i++)
			appendByte(bytes[i]);
	}
	
	/**
	 * Digits pair up into bytes, spaces are skipped anywhere, e.g. "0A 1" gives one byte 0x0A and
	 * the trailing odd digit is dropped. On a bad digit the bytes parsed so far are returned.
	 */
	public static ByteStream valueOfHex(String value) {
		ByteStream ret = new ByteStream(value.length());
		
		int p = 1;
		byte b = 0;
		try {
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) != ' ') {
				byte m = (byte)(b + Integer.parseInt(value.substring(i, i+1), 16));
				if (p != 0) {
					b = (byte)(m << 4);
				}
				else {
					ret.appendByte(m);
					b = 0;
				}
				p = p != 0 ? 0 : 1;
			}
		}
		} catch (NumberFormatException e) {
			logger.log(Level.WARNING, "Bad hex string: "+value, e);
		}
		
		return ret;
	}
	
	/**
	 * Move to the next position in the circular buffer.
	 */
	private int next(int pos) {
		return next(pos, 1);
	}
	
	/**
	 * Move <code>noOfBytes</code> steps forward in the circular buffer.
	 */
	private int next(int pos, int noOfBytes) {
		return (pos+noOfBytes) % circBytes.length;
	}
	
	/**
	 * Move <code>noOfBytes</code> steps back in the circular buffer.
	 */
	private int prev(int pos, int noOfBytes) {
		// Assumes noOfBytes is at most the array length, or the sum can go negative.
		return (pos + (circBytes.length-noOfBytes)) % circBytes.length;
	}
	
	public boolean isEmpty() {
		return circBegin == circEnd;
	}
	
	public boolean isFull() {
		return circBegin == next(circEnd);
	}
	
	/**
	 * Returns true if the position <code>pos</code> contains
	 * a valid byte.
	 */
	boolean isValidIndex(int pos) {
		if (isEmpty())
			return false;
		else if (circBegin < circEnd) {
			return pos >= circBegin && pos < circEnd;
		}
		else {
			return pos >= circBegin || pos < circEnd;
		}
	}
	
	/**
	 * Append a byte to the stream.
	 */
	public void appendByte(byte b) {
		// Growing doubles the array and unrolls the contents to start at index 0; the full buffer
		// held length-1 bytes, hence the new end position.
		if (isFull()) {
			// Expand array
			byte[] newCircBytes = new byte[circBytes.length*2];
			
			int i = 0;
			for (int j = circBegin; j != circEnd; j = next(j)) {
				newCircBytes[i] = circBytes[j];
				i++;
			}
			circBegin = 0;
			circEnd = circBytes.length - 1;
			circBytes = newCircBytes;
		}
		
		circBytes[circEnd] = b;
		circEnd = next(circEnd);
	}
	
	/**
	 * Append all bytes in the given ByteStream to the stream.
	 * The other ByteStream is emptied while appending.
	 */
	public void appendBytes(ByteStream in) {
		while (in.hasMoreBytes()) {
			/* Code inlined due to the emptyness of the other stream changes
			 * during the operation.
			 */
			appendByte(in.circBytes[in.circBegin]);
			in.circBegin = in.next(in.circBegin);
		}
	}
	
	/**
	 * Append the first <code>noOfBytes</code> bytes of the 
	 * byte array to the stream.
	 */
	public void appendBytes(byte[] bytes, int noOfBytes) {
		for (int i = 0; i < noOfBytes; i++)
			appendByte(bytes[i]);
	}
	
	/**
	 * Append all the bytes of the byte array to the stream.
	 */
	public void appendBytes(byte[] bytes) {
		for (byte b : bytes)
			appendByte(b);
	}

	/**
	 * Invert all the bytes in the stream.
	 */
	public void invert() {
		// Inverts every slot, including unused ones; only bytes between begin and end matter.
		for (int i = 0; i < circBytes.length; i++)
			circBytes[i] = (byte)(circBytes[i] ^ 0xff);
	}
	
	/**
	 * Return <code>true</code> if there is at least one byte left to 
	 * read in the stream, otherwise <code>false</code>.
	 */
	public boolean hasMoreBytes() {
		return !isEmpty();
	}
	
	/**
	 * Read the rest of the bytes in the stream as a long value.
	 */
	public long readLong() {
		return readLong(getNoOfBytes());
	}
	
	/**
	 * Read the next <code>noOfBytes</code> bytes from the stream as a long value.
	 */
	public long readLong(int noOfBytes) {
		// Capped at 7 bytes so the result stays a non-negative long; readInt's limit of 4 can
		// produce a negative int when the top byte is 0x80 or more.
		if (noOfBytes > 7) {
			throw new IndexOutOfBoundsException("Trying to read "+noOfBytes+" bytes");
		}
		else if (noOfBytes > getNoOfBytes()) {
			throw new IndexOutOfBoundsException("Trying to read "+noOfBytes+" bytes from buffer of length "+getNoOfBytes());
		}
			
		long ret = 0;
		for (int i = 0; i < noOfBytes; i++) {
			// Big-endian: bytes 01 02 give 0x0102 = 258.
			ret <<= 8;
			ret += (circBytes[circBegin] & 0xff);
			circBegin = next(circBegin);
		}
		
		return ret;
	}
	
	/**
	 * Read the next <code>noOfBytes</code> bytes from the stream as an integer value.
	 */
	public int readInt(int noOfBytes) {
		if (noOfBytes > 4) {
			throw new IndexOutOfBoundsException("Trying to read "+noOfBytes+" bytes");
		}
		else if (noOfBytes > getNoOfBytes()) {
			throw new IndexOutOfBoundsException("Trying to read "+noOfBytes+" bytes from buffer of length "+getNoOfBytes());
		}
			
		int ret = 0;
		for (int i = 0; i < noOfBytes; i++) {
			ret <<= 8;
			ret += (circBytes[circBegin] & 0xff);
			circBegin = next(circBegin);
		}
		
		return ret;
	}
	
	/**
	 * Copies without consuming; start counts from the current read position.
	 */
	public ByteStream copyBytes(int start, int noOfBytes) {
		if (start+noOfBytes > getNoOfBytes()) {
			throw new IndexOutOfBoundsException("Trying to read "+noOfBytes+" bits from buffer of length "+getNoOfBytes());
		}
		
		ByteStream bytes = new ByteStream(noOfBytes);
		final int startPos = next(circBegin, start);
		final int endPos = next(startPos, noOfBytes);
		for (int i = startPos; i != endPos; i = next(i))
			bytes.appendByte(circBytes[i]); 
		
		return bytes;
	}
	
	/**
	 * Read and destroy the next <code>noOfBytes</code> bytes in the stream.
	 * Missing bytes are returned as zeros.
	 */
	public ByteStream readBytes(int noOfBytes) {
		ByteStream bytes = new ByteStream(noOfBytes);
		
		for (int i = 0; i < noOfBytes; i++) {
			if (hasMoreBytes()) {
				bytes.appendByte(circBytes[circBegin]);
				circBegin = next(circBegin);
			}
			else {
				bytes.appendByte((byte) 0);
			}
		}
		
		return bytes;
	}

	/**
	 * Appends the lowest <code>noOfBytes</code> bytes of the value to the
	 * end of the stream, most significant byte first. At most 8 bytes of
	 * the value are written; any further bytes are written as leading zeros.
	 */
	public void writeLong(long value, int noOfBytes) {
		if (noOfBytes > 8) {
			// Example: value 0x0102, 10 bytes gives 00 00 00 00 00 00 00 00 01 02.
			for (int i = 0; i < noOfBytes - 8; i++)
				appendByte((byte)0);
			noOfBytes = 8;
		}
		
		for (int i = 0; i < noOfBytes; i++)
			appendByte((byte) ((value >> (8*(noOfBytes-i-1)) ) & 0xff));
	}
	
	/**
	 * Return a byte array containing all the bytes currently in the buffer.
	 */
	public byte[] toByteArray() {
		byte[] bytes = new byte[getNoOfBytes()];
		int i = 0;

		for (int c = circBegin; c != circEnd; c = next(c)) {
			bytes[i++] = circBytes[c];
		}
		
		return bytes;
	}

	/**
	 * Find the position of the first byte of the given stream
	 * found in the stream. -1 is returned if the bytes could not be found.
	 */
	public int find(ByteStream bytes) {
		return find(bytes, 0);
	}
	
	/**
	 * Find the position of the first byte of the given stream
	 * found in the stream, starting from byte <code>startPos</code>. 
	 * -1 is returned if the bytes could not be found.
	 */
	public int find(ByteStream bytes, int startPos) {
		if (bytes.getNoOfBytes() > getNoOfBytes())
			return -1;

		final int second = getNoOfBytes(); // Number of bytes in this stream
		final int startOffset = next(circBegin, startPos);
		final int offsetLimit = next(circBegin, second); // One beyond last position to check
		// Positions are ring indices, so the scan wraps with next() and stops one past the last
		// byte.
		for (int offset = startOffset; offset != offsetLimit; offset = next(offset)) {
			int i = offset;
			int n = bytes.circBegin;
			// A match stops at this stream's end and never compares stale slots beyond circEnd.
			while (i != circEnd && circBytes[i] == bytes.circBytes[n]) {
				i = next(i);
				n = bytes.next(n);
				if (n == bytes.circEnd)
					return prev(offset, circBegin);
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns the current byte buffer in hex format, i.e. with each 
	 * byte represented as two hex numbers. Each byte pair is delimited
	 * with a space.
	 */
	public String toHexString() {
		final byte[] bytes = toByteArray();
		final StringBuilder builder = new StringBuilder(bytes.length*3);
		for (byte b : bytes) {
			builder.append(toHex((char)((b&0xf0)>>4)));
			builder.append(toHex((char)(b&0xf)));
			builder.append(" ");
		}
		return builder.toString();
	}
	
	/**
	 * Returns the current number of bytes in the buffer.
	 */
	public int getNoOfBytes() {
		// When wrapped, count the tail from begin plus the head up to end, e.g. length 9, begin 7,
		// end 2 gives 4.
		return circBegin<=circEnd ? circEnd-circBegin : circBytes.length-circBegin + circEnd;
	}
	
	/**
	 * Destroy the next <code>noOfBytes</code> bytes in the stream.
	 */
	public void destroyBytes(int noOfBytes) {
		if (noOfBytes > getNoOfBytes()) {
			throw new IndexOutOfBoundsException("Trying to destroy "+noOfBytes+" bits from buffer of length "+getNoOfBytes());
		}
		
		circBegin = next(circBegin, noOfBytes);
	}

	/**
	 * Returns the hex character corresponding to the number i.
	 */
	private char toHex(char i) {
		if (i < 10)
			return (char)('0'+i);
		else
			return (char)('A'+i-10);
	}
	
	@Override
	public String toString() {
		// Uses the platform default charset.
		return new String(toByteArray());
	}
	
	/**
	 * Return an InputStream for reading all the currently available bytes in
	 * the stream. Future changes in the ByteStream will affect the read
	 * results in the InputStream. At the moment, does not support
	 * mark and reset, i.e. markSupported() returns false.
	 * 
	 * @return an InputStream for reading the bytes currently in the ByteStream.
	 */
	public InputStream getInputStream() {
		return new ByteInputStream();
	}
	
	/**
	 * Return an OutputStream for writing all bytes to the ByteStream.
	 * 
	 * @return an OutputStream for writing to the ByteStream.
	 */
	public OutputStream getOutputStream() {
		return new ByteOutputStream();
	}
	
	private class ByteInputStream extends InputStream {

		/**
		 * Read one byte from the buffer in ByteStream. If there are
		 * no more bytes to read, -1 is returned.
		 */
		@Override
		public int read() throws IOException {
			try {
				// Consumes one byte; an empty stream throws, which is mapped to end of stream.
				return readInt(1);
			} catch (IndexOutOfBoundsException e) {
				return -1;
			}
		}
	}
	
	private class ByteOutputStream extends OutputStream {

		@Override
		public void write(int b) throws IOException {
			appendByte((byte)b);
		}
		
	}
	
	
}

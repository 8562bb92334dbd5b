package com.ralvenex.pdmgui.remote;

import com.ralvenex.util.ByteStream;
import com.ralvenex.util.deepcopy.FastByteArrayOutputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * The Class Message.
 */
public class Message {
	/**
	 * Attachment class.
	 */
	public class Attachment {
		
		/** The input stream. */
		private InputStream inputStream;
		
		/** The size. */
		private int size;
		
		/**
		 * Instantiates a new attachment.
		 *
		 * @param inputStream the input stream
		 * @param size the size
		 */
		public Attachment(InputStream inputStream, int size) {
			super();
			this.inputStream = inputStream;
			this.size = size;
		}

		/**
		 * Gets the input stream.
		 *
		 * @return the input stream
		 */
		public InputStream getInputStream() {
			return inputStream;
		}

		/**
		 * Gets the size.
		 *
		 * @return the size
		 */
		public int getSize() {
			return size;
		}
	}
	
	/** The Constant HEADER_ID. */
	private final static String HEADER_ID = "GUIC";
	
	/**
	 * GuiCommVersion class. Used to convey the version of the GUI Communication Protocol
	 */
	public enum GuiCommVersion {
		NONE(0x0, 0x0),
		FIRST(0x0, 0x1);
		
		/** The major. */
		private int major;
		
		/** The minor. */
		private int minor;
		
		/**
		 * Instantiates a new gui comm version.
		 *
		 * @param major the major
		 * @param minor the minor
		 */
		private GuiCommVersion(int major, int minor) {
			this.major = major;
			this.minor = minor;
		}
	}
	
	/**
	 * GuiCommEncryption class. Used to convey the type of encryption method in the GUI Communication Protocol
	 */
	public enum GuiCommEncryption {
		NONE(0x0),
		AES(0x1),
		TEA(0x2);
		
		/** The type. */
		private int type;
		
		/**
		 * Instantiates a new gui comm encryption.
		 *
		 * @param type the type
		 */
		private GuiCommEncryption(int type) {
			this.type = type;
		}
	}
	
	/** Field name for Message.Header.Length. */
	private static final Integer HEADER_LENGTH = 16;
	
	/** The header version. */
	// TODO make header and body class and keep attachment directly in Message
	private GuiCommVersion headerVersion;
	
	/** The body encryption. */
	private GuiCommEncryption bodyEncryption;
	
	/** The attachment encryption. */
	private GuiCommEncryption attachmentEncryption;
	
	/** The body. */
	private byte[] body;
	
	/** The body length. */
	private int bodyLength;
	
	/** The number of attachments. */
	private int numberOfAttachments;
	
	/** The attachments. */
	private List<Attachment> attachments;
	
	/** The Constant END_OF_STREAM. */
	private static final int END_OF_STREAM = -1;
	
	/**
	 * Instantiates a new Message.
	 */
	public Message() {
		this(GuiCommVersion.FIRST);
		
		bodyLength = 0;
	}

	/**
	 * Instantiates a new Message.
	 *
	 * @param headerVersion the header version
	 */
	private Message(GuiCommVersion headerVersion) {
		this.headerVersion = headerVersion;
		
		bodyEncryption = GuiCommEncryption.NONE;

		attachmentEncryption = GuiCommEncryption.NONE;
		
		attachments = new ArrayList<Attachment>();
	}
	
	/**
	 * Instantiates a new message.
	 *
	 * The message content is setup from the input parameters.
	 * @param body the body
	 */
	public Message(byte[] body) {
		this(GuiCommVersion.FIRST);
		
		setBody(body);
	}
	
	/**
	 * Get the header length.
	 *
	 * @return the header length
	 */
	public static int getHeaderLength() {
		return HEADER_LENGTH;
	}
	
	/**
	 * Instantiates a new message.
	 *
	 * The message content is setup from the specified input stream.
	 * @param inStream the in stream
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public Message(InputStream inStream) throws IOException {
		attachments = new ArrayList<Attachment>();
		
		// The fixed 16-byte header is parsed first because it supplies the attachment count and
		// body length that size every later read.
		if (!setHeader(readBytes(inStream, HEADER_LENGTH))) {
			throw new IOException("Unable to parse message header");
		}

		// One 4-byte big-endian size per attachment follows the header, before the body; the sizes
		// must all be known before any attachment bytes are read.
		int attachmentSizes [] = new int[numberOfAttachments];
		for (int i = 0; i < numberOfAttachments; i++) {
			attachmentSizes[i] = byteArrayToInt(readBytes(inStream, 4), 0);
		}
		
		body = readBytes(inStream, bodyLength);
		
		int bytesRead;
		// Each attachment is spooled to its own temp file so the input stream can move on to the
		// next attachment; the stored stream reads the file back later.
		for (int size : attachmentSizes) {
			File tempFile = File.createTempFile("pdm", "tmp");
			tempFile.deleteOnExit();
			
			byte [] byteArray = new byte[2048];
			FileOutputStream fileOutput = new FileOutputStream(tempFile);
			bytesRead = 0;
			
			int read;
			// Never read past the end of the current attachment
			while (((read = inStream.read(byteArray, 0, Math.min(byteArray.length, Math.max(0, size - bytesRead)))) != END_OF_STREAM)) {
				fileOutput.write(byteArray, 0, read);
				bytesRead += read;
				if (bytesRead >= size) {
					break;
				}
			}
			fileOutput.close();
			
			// A stream that ends early leaves bytesRead below size, which rejects the whole
			// message instead of keeping a truncated attachment.
			if (bytesRead != size) {
				throw new IOException("Unable to fully read attachment. " + bytesRead + " bytes read of " + size);
			}
			
			attachments.add(new Attachment(new BufferedInputStream(new FileInputStream(tempFile)), bytesRead));
		}
	}
	
	/**
	 * Read bytes.
	 *
	 * @param inStream the input stream
	 * @param totalBytes the total number of bytes to read
	 * @return the byte array
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private byte[] readBytes(InputStream inStream, int totalBytes) throws IOException {
		if (totalBytes < 0) {
			throw new IOException("Unable to read " + totalBytes + " bytes of data from stream. Invalid length");
		}
		// The buffer grows with the data that actually arrives
		byte[] data = new byte[Math.min(totalBytes, 0x10000)];

		int totalReadBytes = 0;
		int read = 0;
		// Keep reading until all the bytes have come or the stream ends
		while (totalReadBytes < totalBytes && read != END_OF_STREAM) {
			// Doubling is done in long arithmetic and capped at totalBytes, so the buffer never
			// exceeds the requested length and the doubling cannot overflow int.
			if (totalReadBytes == data.length) {
				data = Arrays.copyOf(data, (int) Math.min((long) totalBytes, (long) data.length * 2));
			}
			read = inStream.read(data, totalReadBytes, data.length - totalReadBytes);
			if (read != END_OF_STREAM) {
				totalReadBytes += read;
			}
		}

		// A short stream throws instead of returning a partly filled array, so callers always get
		// exactly totalBytes bytes.
		if (totalReadBytes != totalBytes) {
			throw new IOException("Unable to read " + totalBytes + " bytes of data from stream. Read " + totalReadBytes + " bytes");
		}
		
		return data;
	}
	
	/**
	 * Sets the header.
	 * See the GUI Communications Protocol Specification
	 * @param headerData the new header fields
	 * @return true, on successful setting of header. False otherwise
	 */
	public boolean setHeader(byte[] headerData) {
		// Header layout: 0-3 ID "GUIC", 4-5 major/minor version, 9 body encryption, 10-13
		// big-endian body length, 14 attachment count, 15 attachment encryption.
		if (headerData.length != HEADER_LENGTH) {
			return false;
		}
		// Find Header ID
		String checkHeader = new String(slice(headerData, 0, 4));
		if (!checkHeader.equals(HEADER_ID)) {
			return false;
		}

		// Check supported versions. Currently only one version exists
		if ((headerData[4] == 0) & (headerData[5] == 1)) {
			headerVersion = GuiCommVersion.FIRST;
		}
		else {
			return false;
		}

		// Body encryption type
		switch (headerData[9]) {
		case 0:
			bodyEncryption = GuiCommEncryption.NONE;
			break;
		case 1:
			bodyEncryption =  GuiCommEncryption.AES;
			break;
		case 2:
			bodyEncryption =  GuiCommEncryption.TEA;
			break;
		default:
			return false;
		}
		
		// A length with the top bit set decodes as negative and is rejected, so readBytes never
		// receives a negative size from here.
		bodyLength = byteArrayToInt(headerData, 10);
		if (bodyLength < 0) {
			return false;
		}
		
		// The count byte is signed, so values 128-255 become negative and are rejected; at most
		// 127 attachments are accepted.
		numberOfAttachments = headerData[14];
		if (numberOfAttachments < 0) {
			return false;
		}
		
		// Attachment encryption type
		switch (headerData[15]) {
		case 0:
			attachmentEncryption = GuiCommEncryption.NONE;
			break;
		case 1:
			attachmentEncryption = GuiCommEncryption.AES;
			break;
		case 2:
			attachmentEncryption = GuiCommEncryption.TEA;
			break;
		default:
			return false;
		}
		
		return true;
	}
	
	/**
	 * Byte array to int.
	 * Reads 4 bytes (big-endian) starting at the given index.
	 *
	 * @param buffer the buffer
	 * @param start the start index in the buffer
	 * @return the int
	 */
	static public int byteArrayToInt(byte[] buffer, int start) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// Big-endian: the byte at start becomes the most significant. Bytes 00 00 01 02 give
			// 258.
			int shift = (4 - 1 - i) * 8; 
			// Masking with 0xFF stops a negative byte from sign-extending into the higher bits.
			value += (buffer[i+start] & 0x000000FF) << shift;
		}
		return value;
	}
	
	/**
	 * Simple method that returns a slice of an array.
	 * @param original The original array
	 * @param startIndex The start index in the original array
	 * @param length The number of bytes in the slice
	 * @return The created slice
	 */
	static public byte[] slice(byte[] original, final int startIndex, final int length) {
		byte [] slice = new byte[length];
		for (int i = startIndex; i < startIndex + length; i++) {
			slice[i - startIndex] = original[i];
		}
		return slice;
	}
	
	/**
	 * Sets the header values from a byte stream.
	 *
	 * @param messageStream the message stream
	 * @return true, if successful
	 */
	public boolean setHeader(ByteStream messageStream) {
		// Consumes exactly HEADER_LENGTH bytes from the stream before parsing them.
		byte [] headerData = messageStream.readBytes(HEADER_LENGTH).toByteArray();
		return setHeader(headerData);
	}
	
	/**
	 * Sets the body.
	 *
	 * The body length will be set as well in accordance.
	 * @param data the body data
	 */
	public void setBody(byte[] data) {
		this.body = data;
		// bodyLength is always taken from the array, so a null body throws here.
		this.bodyLength = this.body.length;
	}
	
	/**
	 * Sets the attachment.
	 *
	 * @param data the attachment data (InputStream).
	 * @param length the attachment length
	 */
	public void setAttachment(InputStream data, int length) {
		attachments.add(new Attachment(data, length));
	}
	
	/**
	 * Gets the attachment.
	 *
	 * @return the attachment. Null, if an attachment is not present
	 */
	public InputStream getAttachment() {
		// Only the first attachment is exposed; getDataStream also sends only the first.
		if (hasAttachment()) {
			return attachments.get(0).getInputStream();
		} else {
			return null;
		}
	}

	/**
	 * Sets the content encryption type.
	 *
	 * @param type Type of encryption used on the content (body)
	 */
	public void setContentEncryption(GuiCommEncryption type) {
		bodyEncryption = type;
	}
	
	/**
	 * Sets the attachment encryption type.
	 *
	 * @param type Type of encryption used on the attachment content
	 */
	public void setAttachmentEncryption(GuiCommEncryption type) {
		attachmentEncryption = type;
	}
	
	/**
	 * Gets the data.
	 *
	 * @return the data
	 */
	public byte[] getData() {
		// Writes the same 16-byte header layout that setHeader parses, followed by the attachment
		// size list and the body; attachment contents are appended by getDataStream.
		FastByteArrayOutputStream data = new FastByteArrayOutputStream();;
		
		data.write(HEADER_ID.getBytes());
		// write(int) keeps only the low 8 bits, so each of these fields takes one byte.
		data.write(headerVersion.major);
		data.write(headerVersion.minor);
		data.write(0x0);						// TODO: Reserved field
		data.write(HEADER_LENGTH);
		data.write(0x0);						// TODO: Reserved field
		data.write(bodyEncryption.type);
		data.write(intToByteArray(bodyLength));
		// The count is written from the list size, not numberOfAttachments, so attachments added
		// with setAttachment are counted.
		data.write(attachments.size());
		data.write(attachmentEncryption.type);
		
		for (Attachment attachment : attachments) {
			data.write(intToByteArray(attachment.getSize()));
		}
		
		if (body != null) {
			data.write(body);
		}
		
		// The output buffer may be larger than the bytes written, so it is trimmed to the written
		// size.
		byte[] returnData = prune(data.getByteArray(), data.getSize());
		return returnData;
	}
	
	/**
	 * Gets the data.
	 *
	 * @return the data stream
	 */
	public InputStream getDataStream() {
		Vector<InputStream> sequence = new Vector<InputStream>();
		sequence.add(new ByteArrayInputStream(getData()));
		// The header lists every attachment size, but only the first attachment's bytes follow the
		// body.
		if (hasAttachment()) {
			sequence.add(attachments.get(0).getInputStream());
		} else {
			sequence.add(new ByteArrayInputStream(new byte[0]));
		}
		SequenceInputStream data = new SequenceInputStream(sequence.elements());
		
		return data;
	}

	/**
	 * Gets the body.
	 *
	 * @return the body
	 */
	public byte[] getBody() {
		return body;
	}

	/**
	 * Gets the body length.
	 *
	 * @return the body length
	 */
	public int getBodyLength() {
		return bodyLength;
	}
	
	/**
	 * Gets the content encryption.
	 *
	 * @return the content encryption
	 */
	public GuiCommEncryption getContentEncryption() {
		return bodyEncryption;
	}
	
	/**
	 * Checks if this message's content is encrypted.
	 *
	 * @return true, if is content encrypted
	 */
	public boolean isContentEncrypted() {
		return !bodyEncryption.equals(GuiCommEncryption.NONE);
	}
	
	/**
	 * Removes unused bytes from the end of the given buffer.
	 *
	 * @param buffer the buffer
	 * @param endIndex the last used element in the buffer
	 * @return the byte[]
	 */
	private static byte[] prune(byte [] buffer, int endIndex){
		int bufferLength = buffer.length;
		
		if (bufferLength == endIndex){
			return buffer;
		}
		
		byte[] pruned = new byte[endIndex];
		// Copies at most the shorter of the two lengths, so an endIndex past the buffer leaves
		// trailing zeros instead of throwing.
		System.arraycopy(buffer, 0, pruned, 0, Math.min(bufferLength, endIndex));
		
		return pruned;
	}
	
	/**
	 * Convert integer values to bytes.
	 *
	 * @param i the number to convert
	 * @return the byte array
	 */
	private final static byte[] intToByteArray(int i) {
		byte[] b = new byte[4];
		// Unsigned shifts give the big-endian order that byteArrayToInt reads back. 258 becomes 00
		// 00 01 02.
		b[0] = (byte) (i >>> 24);
		b[1] = (byte) (i >>> 16);
		b[2] = (byte) (i >>> 8);
		b[3] = (byte) i;
		return b;
	}
	
	/**
	 * Checks for an attachment.
	 *
	 * @return true, if an attachment is present
	 */
	public boolean hasAttachment() {
		return attachments.size() > 0;
	}
}

/*
 * Frames a binary message as a 16-byte header, then one 4-byte big-endian size per attachment,
 * then the body, then the attachment bytes in the same order. setHeader reads the header as
 * follows: bytes 0-3 "GUIC", 4-5 version, 9 body encryption code, 10-13 body length, 14 attachment
 * count, 15 attachment encryption code. The InputStream constructor parses these parts in that
 * order and copies each attachment into a temporary file. getData and getDataStream write the same
 * layout back out. The encryption codes are only recorded and written to the header; the shown
 * code does not encrypt anything.
 */
package com.ralvenex.pdmgui.remote;

import com.ralvenex.util.ByteStream;
import com.ralvenex.util.deepcopy.FastByteArrayOutputStream;
import com.ralvenex.util.logging.PdmLog;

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
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class Message {
	private static Logger logger = Logger.getLogger( Message.class.getName() );
	
	/**
	 * Must match the first four header bytes, or setHeader rejects the header.
	 */
	private static final String HEADER_ID = "GUIC";

	/**
	 * Pairs a stream with its declared size; the size is what goes into the header, so the stream
	 * should yield exactly that many bytes.
	 */
	public class Attachment	{
		private InputStream inputStream;
		private int size;
		public Attachment( final InputStream inputStream, final int size ) {
			this.inputStream = inputStream;
			this.size = size;
		}
		public InputStream getInputStream() {
			return inputStream;
		}
		public int getSize(){
			return size;
		}
	}
	
	/**
	 * major and minor go into header bytes 4 and 5; setHeader accepts only 0x00, 0x01, which is
	 * FIRST.
	 */
	public enum GuiCommVersion {
		NONE( 0x00, 0x00 ),
		FIRST( 0x00, 0x01 );
		
		private int major;
		private int minor;
		GuiCommVersion( final int major, final int minor ) {
			this.major = major;
			this.minor = minor;
		}
	}

	/**
	 * type is the code stored in header byte 9 for the body and byte 15 for attachments.
	 */
	public enum GuiCommEncryption {
		NONE( 0x00 ),
		AES( 0x01 ),
		TEA( 0x02 );

		private int type;
		GuiCommEncryption( final int type ) {
			this.type = type;
		}
	}
	
	/**
	 * Also written into the header itself as byte 7 by getData.
	 */
	private static final Integer HEADER_LENGTH = 16; //16 Bytes
	private static final int END_OF_STREAM = -1;
	/**
	 * Upper bound on readBytes' first buffer, so a large declared length is not allocated before
	 * data arrives.
	 */
	private static final int READ_CHUNK_SIZE = 8192;

	private GuiCommVersion			headerVersion;
	private GuiCommEncryption		bodyEncryption;
	private int						bodyLength;
	private int						numberOfAttachments;
	private GuiCommEncryption 		attachmentEncryption;
	private List<Attachment>		attachments;
	private byte[]					body;

	
	/**
	 * Create new message with protocol version FIRST and default encryption NONE
	 */
	public Message() {
		this( GuiCommVersion.FIRST );
	}
	
	/**
	 * Create new message with specified header version
	 * 
	 * @param headerVersion message header version
	 */
	private Message( final GuiCommVersion headerVersion ) {
		// The body stays null until setBody is called.
		this.headerVersion = headerVersion;
		this.bodyEncryption = GuiCommEncryption.NONE;
		this.bodyLength = 0;
		this.attachmentEncryption = GuiCommEncryption.NONE;
		this.attachments = new ArrayList<Message.Attachment>();
	}

	public Message( final byte[] data ) {
		this( GuiCommVersion.FIRST );
		setBody( data );
	}

	public static int getHeaderLength() {
		return HEADER_LENGTH;
	}
	
    public Message( final InputStream inputStream ) throws IOException {
    	// This constructor does not chain to the others, so headerVersion and the encryption
    	// fields come only from setHeader.
    	this.attachments = new ArrayList<Message.Attachment>();
    	
    	if ( !setHeader( readBytes( inputStream, HEADER_LENGTH ) )) {
            throw new IOException( "Unable to parse message header" ); 
    	}
    	
    	// Sizes are read before the body because they sit between the header and the body.
    	final int[] attachmentSizes = new int[this.numberOfAttachments];
    	for ( int iAttachment = 0; iAttachment < this.numberOfAttachments; iAttachment++ ) {
    		attachmentSizes[iAttachment] = byteArrayToInt( readBytes( inputStream, 4 ), 0 );
    	}
    	
        this.body = readBytes( inputStream, this.bodyLength );
        
        for ( final int attachmentSize : attachmentSizes ) {
            // A size field above 0x7FFFFFFF decodes as a negative int and is rejected here.
            if ( attachmentSize < 0 ) {
            	throw new IOException( "Invalid attachment size " + attachmentSize );
            }
            // Each attachment is copied into its own temporary file, so the returned streams stay
            // valid after the source stream moves on. The file is removed when the JVM exits.
            final File file = File.createTempFile( "pdm", ".tmp"	 );
            file.deleteOnExit();
            final byte[] attachmentBuffer = new byte[2048];
            final FileOutputStream fileOutputStream = new FileOutputStream( file );
            int nByteRead = 0;
            int nTotalByteRead = 0;
            
            // A read never asks for more than the remaining attachment bytes, so bytes that follow
            // in the source stream are not consumed. For a size of 5000: reads of 2048 and 2048,
            // then 904, reaching 5000. A size of 0 asks for 0 bytes and stops at once.
            int nByteToRead = attachmentBuffer.length;
            if ( nByteToRead > attachmentSize ) {
            	nByteToRead = attachmentSize;
            }
            logger.log( PdmLog.SOCKET_TRACE, "--> Starting attachment transcoding" );
            while ((nByteRead = inputStream.read( attachmentBuffer, 0, nByteToRead)) != END_OF_STREAM) {
                nTotalByteRead += nByteRead;
                fileOutputStream.write( attachmentBuffer, 0, nByteRead );
                logger.log( PdmLog.SOCKET_TRACE, "Bytes written: " +  nTotalByteRead );
                if ( nTotalByteRead >= attachmentSize ) {
                	break;
                }
                if ( nTotalByteRead + nByteToRead > attachmentSize ) { //overshooting next iteration (if stream does not return END_OF_STREAM)
                	nByteToRead = attachmentSize - nTotalByteRead;
                }
            }
            logger.log( PdmLog.SOCKET_TRACE, "<-- Total bytes written: " +  nTotalByteRead );
            fileOutputStream.close();
            // Fewer bytes than declared means the stream ended early; the temporary file is
            // already closed at that point.
            if ( nTotalByteRead != attachmentSize ) {
            	throw new IOException( "Unable to fully read attachment. " + nTotalByteRead + " bytes read of " + attachmentSize );
            }
            // The caller becomes responsible for closing this file stream.
            attachments.add( new Attachment( new BufferedInputStream( new FileInputStream( file )), nTotalByteRead ) );
        }
    }

    /**
     * Reads exactly length bytes or throws. The buffer starts at up to 8192 bytes and doubles,
     * capped at length; for example, 20000 grows 8192, 16384, 20000. A length of 0 returns an
     * empty array.
     */
    private byte[] readBytes( final InputStream inputStream, final int length ) throws IOException {
        if ( length < 0 ) {
            throw new IOException("Invalid data length " + length);
        }
        byte[] data = new byte[Math.min( length, READ_CHUNK_SIZE )];
        int totalByteRead = 0;
        int byteRead = 0;
        while ( totalByteRead < length ) {
            if ( totalByteRead == data.length ) {
                data = Arrays.copyOf( data, (int) Math.min( (long) length, 2L * data.length ) );
            }
            byteRead = inputStream.read( data, totalByteRead, data.length - totalByteRead );
            if ( byteRead == END_OF_STREAM ) {
                break;
            }
            totalByteRead += byteRead;
        }
        if ( totalByteRead != length ) {
            throw new IOException("Unable to read " + length + " bytes of data from stream. Read " + totalByteRead + " bytes");
        }
        return data;
    }
    
    /**
     * Returns false rather than throwing. Fields can be partly overwritten before a later check
     * fails.
     */
    public boolean setHeader( final byte[] header ) {
    	if ( header.length != HEADER_LENGTH ) {
    		return false;
    	} else if ( !new String( slice( header, 0, 4 )).equals( HEADER_ID )) {
    		return false;
    	} else if ( header[4] == 0x00 && header[5] == 0x01 ) {
    		this.headerVersion = GuiCommVersion.FIRST;
    		switch ( header[9] ) {
    		case 0x00:
        		this.bodyEncryption = GuiCommEncryption.NONE;
        		break;
    		case 0x01:
        		this.bodyEncryption = GuiCommEncryption.AES;
        		break;
    		case 0x02:
        		this.bodyEncryption = GuiCommEncryption.TEA;
        		break;
			default:
				return false;
    		}
    		this.bodyLength = byteArrayToInt( header, 10);
    		// The count is a single signed byte, so values above 127 read as negative and the
    		// header is rejected.
    		this.numberOfAttachments = header[14];
    		if ( this.bodyLength < 0 || this.numberOfAttachments < 0 ) {
    			return false;
    		}
    		switch ( header[15] ) {
			case 0x00:
				this.attachmentEncryption = GuiCommEncryption.NONE;
				break;
			case 0x01:
				this.attachmentEncryption = GuiCommEncryption.AES;
				break;
			case 0x02:
				this.attachmentEncryption = GuiCommEncryption.TEA;
				break;
			default:
				return false;
			}
    		
        } else {
        	return false;
        }
    	
    	return true;
    }

    /**
     * Big-endian decode of four bytes starting at index; for example, 00 00 01 02 gives 258, and a
     * top byte of 0x80 or more gives a negative value.
     */
    public static int byteArrayToInt( final byte[] array, final int index ) {
    	int value = 0;
    	for (int i = 0; i < 4; i++) {
    		final int shift = (4 - 1 - i) * 8;
    		value += (array[i + index] & 0x000000FF) << shift;
    	}
    	return value;
    }
    
    /**
     * Indexes outside source throw ArrayIndexOutOfBoundsException.
     */
    public static byte[] slice( final byte[] source, final int begin, final int length ) {
    	final byte[] result = new byte[ length ]; 
    	for ( int i = begin; i < begin+length; i++ ) {
    		result[i-begin] = source[i];
    	}
    	return result;
    }
    
    public boolean setHeader( final ByteStream byteStream ) {
    	return setHeader( byteStream.readBytes( 16 ).toByteArray() ) ;
    }
    
	public void setBody( final byte[] body ) {
		this.body = body;
		// A null body throws NullPointerException here; bodyLength always follows the body that
		// was set.
		this.bodyLength = this.body.length;
	}

	public void setAttachment( final InputStream inputStream, final int size ) {
		attachments.add( new Attachment( inputStream, size ) );
	}
	
	/**
	 * Only the first attachment is exposed.
	 */
	public InputStream getAttachment() {
		if ( hasAttachment() ) {
			return attachments.get( 0 ).getInputStream();
		}
		return null;
	}
	
	public void setContentEncryption( GuiCommEncryption encryption ) {
		this.bodyEncryption = encryption;
	}

	public void setAttachmentEncryption( GuiCommEncryption encryption ) {
		this.attachmentEncryption = encryption;
	}
	
	/**
	 * Writes the header fields in the order setHeader reads them, then the size list and the body,
	 * but not the attachment bytes.
	 */
	public byte[] getData() {
		final FastByteArrayOutputStream stream = new FastByteArrayOutputStream();
		stream.write( HEADER_ID.getBytes() );
		stream.write( this.headerVersion.major );
		stream.write( this.headerVersion.minor );
		stream.write( 0x00 ); //Version type
		stream.write( HEADER_LENGTH );
		stream.write( 0x00 ); //Reserved
		stream.write( this.bodyEncryption.type );
		stream.write( intToByteArray( this.bodyLength ) );
		stream.write( this.attachments.size() );
		stream.write( this.attachmentEncryption.type );
		for( final Attachment attachment : attachments ) {
			stream.write( intToByteArray( attachment.getSize()));
		}
		stream.write( this.body );
		
		// Returns only the bytes actually written, not the stream's whole backing array.
		return prune(stream.getByteArray(), stream.getSize());
	}
	
	public InputStream getDataStream() {
		final byte[] data = getData();
		// Every attachment's bytes are appended in the order their sizes appear in the header.
		final List<InputStream> streams = new ArrayList<InputStream>();
		// The attachment streams are the stored objects, so bytes read through this sequence are
		// gone for later calls.
		streams.add( new ByteArrayInputStream( data ) );
		for ( final Attachment attachment : attachments ) {
			streams.add( attachment.getInputStream() );
		}
		return new SequenceInputStream( Collections.enumeration( streams ) );
	}
	
	public byte[] getBody() {
		return body;
	}

	public int getBodyLength() {
		return bodyLength;
	}
	
	public GuiCommEncryption getContentEncryption() {
		return this.bodyEncryption;
	}
	
	public boolean isContentEncrypted() {
		return !this.bodyEncryption.equals( GuiCommEncryption.NONE );
	}
	
	/**
	 * Returns source itself when the lengths match; otherwise it copies the first length bytes.
	 */
	private static byte[] prune( final byte[] source, final int length ) {
		final int sourceLength = source.length;
		if ( sourceLength == length ) {
			return source;
		}
		
		final byte[] truncated = new byte[length];
		System.arraycopy( source, 0, truncated, 0, Math.min( sourceLength, length ));
		return truncated;
	}
	
	/**
	 * Inverse of byteArrayToInt: 258 becomes 00 00 01 02.
	 */
	private static final byte[] intToByteArray( final int value ) {
		return new byte[]{ 
		    	(byte) (value >>> 24),
		    	(byte) (value >>> 16),
		    	(byte) (value >>> 8),
		    	(byte) value
		    	};
	}

	public boolean hasAttachment() {
		return (attachments.size() > 0);
	}
}

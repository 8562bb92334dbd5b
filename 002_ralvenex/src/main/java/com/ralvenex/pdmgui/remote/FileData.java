package com.ralvenex.pdmgui.remote;

import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.util.Tools;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Content is held in one of three ways: bytes in memory, a plain file, or a named entry in a zip
 * file.
 */
public class FileData {
	private static final Logger logger = Logger.getLogger(SoftwareManager.class.getName());

	private File file = null;
	private long fileSize = 0;
	private String filenameInZipFile = null;
	private byte[] data = null;
	
	private long checksum = 0;
	private boolean haveChecksum = false;

	/**
	 * Create a FileData object that stores data byte by byte in memory.
	 *
	 * @param data Content for this FileData
	 */
	public FileData( final byte[] data ) {
		this.file = null;
		this.data = data;
	}

	/**
	 * Create a FileData object that stores data in the file passed in this object
	 *
	 * @param file Content for this FileData
	 */
	public FileData( final File file ) {
		this.file = file;
		this.data = null;
	}

	/**
	 * Create a FileData object that stores data in the file embedded in a zip file
	 *
	 * @param zipFile Zip file containing the content for this FileData
	 */
	public FileData(final File zipFile, final long fileSize, final long checksum, final String filenameInZipFile ) {
		this.file = zipFile;
		this.fileSize = fileSize;
		this.checksum = checksum;
		this.filenameInZipFile = filenameInZipFile;
		this.haveChecksum = true;
		this.data = null;
	}

	public byte[] getBytes(){
		//May be null
		return this.data;
	}

	public InputStream getInputStream() {
		// The zip case has to be checked before the plain file case, since both have file set.
		if ( this.file != null && filenameInZipFile != null ) { // if file is an entry in a zip file
			// Walk the zip entries until the wanted one is positioned in the stream
			InputStream inputStream = null;
			try {
				final ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(this.file)));
				ZipEntry zipEntry = null;
				while ((zipEntry = zipInputStream.getNextEntry()) != null) {
					if ( zipEntry.getName().equals( filenameInZipFile ) ) {
						// The ZipInputStream is returned positioned at the entry, so reading it
						// gives only that entry's bytes; the caller must close it.
						inputStream = zipInputStream;
						break;
					}
					zipInputStream.closeEntry();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Failed to read file from withing package", e);
			}
            // Null if the entry is not found or opening fails; when the entry is missing the
            // opened stream is not closed here.
            return inputStream;
		}
		if ( this.file != null ) {
			try {
				return new FileInputStream(this.file);
			} catch (FileNotFoundException e) {
				logger.log(Level.SEVERE, "Could not find file ", e);
				return null;
			}
		}
		if ( this.data != null ) {
			return new ByteArrayInputStream(this.data);
		}
		return null;
	}

	public long getLength() {
		// The branch order matches getInputStream; for a zip entry the archive's own length would
		// be wrong.
		if ( this.file != null && filenameInZipFile != null ) {
			return fileSize;
		}
		if ( this.data != null ) {
			return this.data.length;
		}
		if ( this.file != null ) {
			return this.file.length();
		}
		return 0;
	}

	public boolean isEmpty(){
		return this.data == null && this.file == null;
	}
	
	public long getChecksum() {
		if (!haveChecksum && !isEmpty()) {
			// Computed once and cached; for file content a later change on disk is not seen.
			this.checksum = Tools.getChecksum(getInputStream());
			this.haveChecksum = true;
		}
		return this.checksum;
	}
}

package com.ralvenex.pdmgui.remote.filehandling;

import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.pdmgui.remote.FileData;
import com.ralvenex.util.Tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * abstract base class for requests to import File. These requests trigger a
 * file data transfer after this request has been processed - which is indicated
 * by the response.
 * 
 * The actual file transfer has to be triggered by the client application after
 * the import file request has been sent. The transfer itself is not part of the
 * requests or responses.
 * 
 * Expects data: filename - name of the file after import filesize - size of the
 * file in bytes before transfer checksum - files checksum
 * 
 */
public abstract class FileImportRequest extends AbstractRequest {

	/** The logger. */
	private static final Logger logger = Logger
			.getLogger(FileImportRequest.class.getName());

	/** The checksum. */
	private long checksum;

	/** The data that is used as input to the file. */
	private FileData fileData;

	/** The filename. */
	private String filename;

	/** The Devices Type */
	private String deviceType;

	/**
	 * Instantiates a new file import request.
	 * 
	 * @param fileData
	 *            Pass file data and file name explicitly.
	 * @param filename
	 *            Pass file data and file name explicitly.
	 */
	public FileImportRequest(final FileData fileData, final String filename) {
		// Fields are reset before the setters run, so a setter that fails leaves known defaults
		// behind.
		this.fileData = null;
		this.filename = "";
		deviceType = "";
		checksum = 0;

		setFilename(filename);
		// Needs a non-null fileData; the checksum and stream are taken from it.
		setFileData(fileData);
	}

	/**
	 * Create File Import Request. The checksum is determined automatically.
	 * 
	 * @param file
	 *            The name and filedata are determined from the file.
	 */
	public FileImportRequest(final File file) {
		fileData = null;
		filename = "";
		deviceType = "";
		checksum = 0;

		// If the file is missing, the name is still set but no stream is attached and the checksum
		// is 0.
		setFile(file);
	}

	/**
	 * @param fileData
	 *            Data of the file that will be transferred next.
	 * @param fileSize
	 *            Data of the file that will be transferred next.
	 * @param checksum
	 *            Data of the file that will be transferred next.
	 * @param filename
	 *            Data of the file that will be transferred next.
	 */
	public FileImportRequest(final InputStream fileData,
			final long fileSize, final long checksum, final String filename) {
		this.fileData = null;
		this.filename = "";
		deviceType = "";
		this.checksum = 0;

		// The stream is set before the name and checksum; the checksum is taken as given, not
		// computed from the stream.
		setFileDataStream(fileData, fileSize);
		setFilename(filename);
		setChecksum(checksum);
	}

	/**
	 * Instantiates a new file import request.
	 * 
	 * @param fileData
	 *            the file data
	 * @param filename
	 *            the filename
	 */
	public FileImportRequest(final byte[] fileData, final String filename) {
		this.fileData = null;
		this.filename = "";
		deviceType = "";
		checksum = 0;

		setData(fileData);
		setFilename(filename);
	}

	/**
	 * Instantiates a new file import request.
	 * 
	 * @param fileData
	 *            used to determine the filesize and checksum
	 */
	public FileImportRequest(final byte[] fileData) {
		this.fileData = null;
		this.filename = "";
		this.deviceType = "";
		this.checksum = 0;

		// No filename is set here, so the request sends an empty filename element.
		setData(fileData);
	}

	/**
	 * Adds the request specific content to the data node.
	 * 
	 * @param dataNode
	 *            the data node of the request
	 */
	protected abstract void addRequestData(Element dataNode);

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralvenex.pdmgui.remote.AbstractRequest#dataToXml()
	 */
	@Override
	protected void dataToXml(final Node requestNode) {
		final Document document = requestNode.getOwnerDocument();

		final Element dataNode = document.createElement("data");
		// Subclass elements come first inside data, followed by filename, filesize, devicetype and
		// checksum in that order.
		addRequestData(dataNode);

		final Element filenameNode = document.createElement("filename");
		final Element filesizeNode = document.createElement("filesize");
		final Element devicetypeNode = document.createElement("devicetype");
		final Element checksumNode = document.createElement("checksum");

		filenameNode.appendChild(document.createTextNode(filename));
		filesizeNode.appendChild(document.createTextNode(Long
				.toString(getFileDataLength())));
		devicetypeNode.appendChild(document.createTextNode(deviceType));
		// Sent as lowercase hex without a prefix, for example 255 becomes "ff".
		checksumNode.appendChild(document.createTextNode(Long
				.toHexString(checksum)));

		dataNode.appendChild(filenameNode);
		dataNode.appendChild(filesizeNode);
		dataNode.appendChild(devicetypeNode);
		dataNode.appendChild(checksumNode);

		requestNode.appendChild(dataNode);
	}

	/**
	 * Sets the file data.
	 * 
	 * @param fileData
	 *            the new file data
	 */
	private void setFileData(final FileData fileData) {
		this.fileData = fileData;
		setChecksum(this.fileData.getChecksum());
		setFileDataStream(this.fileData.getInputStream(),
				fileData.getLength());
	}

	/**
	 *  Set the input file to be transferred.
	 * This method is used to set the checksum and file input stream as well.
	 * 
	 * @param file
	 *            The file that will be transferred next.
	 */
	private void setFile(final File file) {
		filename = file.getName();
		try {
			// The file is opened twice: one stream is read for the checksum, and a second one,
			// still unread, is used for the transfer.
			checksum = Tools.getChecksum(new FileInputStream(file));
			setFileDataStream(new FileInputStream(file), file.length());
		}
		catch (final FileNotFoundException ex) {
			logger.severe("File for import not found: "
					+ file.getAbsolutePath());
			checksum = 0;
		}
	}

	/**
	 * Sets the checksum.
	 * 
	 * @param checksum
	 *            the new checksum
	 */
	private void setChecksum(final long checksum) {
		this.checksum = checksum;
	}

	/**
	 * Sets the data.
	 * 
	 * @param fileData
	 *            the new data
	 */
	private void setData(final byte[] fileData) {
		// As with files, a separate stream is used for the checksum so the transfer stream starts
		// at offset 0.
		checksum = Tools.getChecksum(new ByteArrayInputStream(fileData));
		setFileDataStream(new ByteArrayInputStream(fileData),
				fileData.length);
	}

	/**
	 * Sets the filename.
	 * 
	 * @param filename
	 *            the new filename
	 */
	private void setFilename(final String filename) {
		this.filename = filename;
	}

	/**
	 * Sets the device type.
	 * 
	 * @param newDeviceType
	 *            the new device type
	 */
	public void setDeviceType(String newDeviceType) {
		deviceType = newDeviceType;
	}

}

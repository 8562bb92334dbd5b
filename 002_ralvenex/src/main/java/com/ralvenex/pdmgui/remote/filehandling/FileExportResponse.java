package com.ralvenex.pdmgui.remote.filehandling;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *  Response to export File requests.
 * 
 * Fields: filename - name of the file that has been read filesize - size in
 * bytes of the file that has been read (used for the following file transfer
 * that is triggered by the request returning this response) checksum - file's
 * checksum
 * 
 * 
 */
public abstract class FileExportResponse extends AbstractResponse {

	/** The checksum. */
	private long checksum;

	/** The filename. */
	private String filename;

	/** The filesize. */
	private int filesize;

	/**
	 * Constructor.
	 * 
	 * @param responseXmlElement
	 *            response message as xml document
	 */
	public FileExportResponse(final Element responseXmlElement) {
		super(responseXmlElement);

		// Defaults stay in effect when the response lacks the matching element or holds an
		// unparsable number.
		filename = "";
		filesize = 0;
	}

	/**
	 * Gets the checksum.
	 * 
	 * @return the checksum
	 */
	public long getChecksum() {
		return checksum;
	}

	/**
	 * Gets the filename.
	 * 
	 * @return the filename
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * Gets the filesize.
	 * 
	 * @return the filesize
	 */
	public int getFilesize() {
		return filesize;
	}

	/**
	 * Parses the request specific content of the data node.
	 * 
	 * @param dataNode
	 *            the data node of the response
	 */
	protected abstract void parseData(Node dataNode);

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralvenex.pdmgui.remote.AbstractResponse#parseXml()
	 */
	@Override
	public void parseXml(final Element responseXmlElement) {
		final Node dataNode = DomUtils.getFirstChildElementByName(
				responseXmlElement, "data");
		// Subclasses parse their own content before the common fields are read.
		parseData(dataNode);
		// dataNode may be null if the response has no "data" element; what DomUtils does with null
		// is not shown.
		Node xmlNode = DomUtils.getFirstChildElementByName(dataNode, "filename");
		if (xmlNode != null) {
			filename = DomUtils.getNodeValue(xmlNode);
		}
		xmlNode = DomUtils.getFirstChildElementByName(dataNode,	"checksum");
		if (xmlNode != null) {
			try {
				// Parsed as long, so a checksum written in hex as the import request sends it
				// fails parsing and leaves the checksum at 0.
				checksum = Long.parseLong(DomUtils.getNodeValue(xmlNode));
			}
			catch (final java.lang.NumberFormatException ex) { }
		}
		xmlNode = DomUtils.getFirstChildElementByName(dataNode,	"filesize");
		if (xmlNode != null) {
			try {
				// A value that is not a number, or does not fit in an int, leaves filesize at 0.
				filesize = Integer.parseInt(DomUtils.getNodeValue(xmlNode));
			}
			catch (final java.lang.NumberFormatException ex) { }
		}
	}

}

package com.ralvenex.pdmgui.remote.filehandling;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

/**
 * Response to a file import; the reply carries only its status.
 */
public class FileImportResponse extends AbstractResponse {

	public FileImportResponse(final Element responseXmlElement) {
		super(responseXmlElement);
	}

	/**
	 * Nothing is read beyond the status, so this method is empty.
	 */
	@Override
	public void parseXml(final Element responseXmlElement) {
	}

}

package com.ralvenex.pdmgui.remote.filehandling;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

/**
 * Base of the responses that list the files of one kind; subclasses parse their own items.
 */
public abstract class FileListResponse extends AbstractResponse {

	public FileListResponse(final Element responseXmlElement) {
		super(responseXmlElement);
	}

	/**
	 * Redeclared abstract, so each list response must parse its own items.
	 */
	@Override
	public abstract void parseXml(final Element responseXmlElement);

}

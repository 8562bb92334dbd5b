/*
 * Response to a generic file import whose parseXml is empty, so it reads nothing from the reply
 * itself.
 */
package com.ralvenex.pdmgui.remote.filehandling.generic;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class GenericFileImportResponse extends AbstractResponse {

	public GenericFileImportResponse(Element xmlElement) {
		super(xmlElement);
	}

	@Override
	public void parseXml(final Element xmlElement) {
	}

}

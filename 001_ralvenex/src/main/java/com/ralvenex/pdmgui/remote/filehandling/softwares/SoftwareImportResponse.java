/*
 * A software import response that extends AbstractResponse directly and reads nothing from the
 * XML.
 */
package com.ralvenex.pdmgui.remote.filehandling.softwares;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class SoftwareImportResponse extends AbstractResponse {
	public SoftwareImportResponse(Element xmlResponse) {
		super(xmlResponse);
	}

	@Override
	public void parseXml(Element xmlResponse) {
		// nothing to do here !!!
	}
}

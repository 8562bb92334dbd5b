/*
 * A typed phone book import response that only passes the XML element to FileImportResponse.
 */
package com.ralvenex.pdmgui.remote.filehandling.phonebooks;

import com.ralvenex.pdmgui.remote.filehandling.FileImportResponse;

import org.w3c.dom.Element;

public class PhoneBookImportResponse extends FileImportResponse {

	public PhoneBookImportResponse(Element xmlResponse) {
		super(xmlResponse);
	}
}

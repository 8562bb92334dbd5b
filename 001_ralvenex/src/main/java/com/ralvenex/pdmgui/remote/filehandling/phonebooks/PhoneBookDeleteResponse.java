/*
 * A typed phone book delete response that only passes the XML element to FileDeleteResponse.
 */
package com.ralvenex.pdmgui.remote.filehandling.phonebooks;

import com.ralvenex.pdmgui.remote.filehandling.FileDeleteResponse;

import org.w3c.dom.Element;

public class PhoneBookDeleteResponse extends FileDeleteResponse {

	public PhoneBookDeleteResponse(Element xmlResponse) {
		super(xmlResponse);
	}
}

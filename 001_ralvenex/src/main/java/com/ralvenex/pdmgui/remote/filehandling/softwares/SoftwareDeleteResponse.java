/*
 * A typed software delete response that only passes the XML element to FileDeleteResponse.
 */
package com.ralvenex.pdmgui.remote.filehandling.softwares;

import com.ralvenex.pdmgui.remote.filehandling.FileDeleteResponse;

import org.w3c.dom.Element;

public class SoftwareDeleteResponse extends FileDeleteResponse {

	public SoftwareDeleteResponse(Element xmlResponse) {
		super(xmlResponse);
	}
}

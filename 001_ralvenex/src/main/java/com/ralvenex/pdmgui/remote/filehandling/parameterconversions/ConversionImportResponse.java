/*
 * A typed response for a conversion import that only passes the XML element to FileImportResponse.
 */
package com.ralvenex.pdmgui.remote.filehandling.parameterconversions;

import com.ralvenex.pdmgui.remote.filehandling.FileImportResponse;

import org.w3c.dom.Element;

public class ConversionImportResponse extends FileImportResponse {

	public ConversionImportResponse(Element xmlResponse) {
		super(xmlResponse);
	}
}

/*
 * A typed delete response for conversions that adds nothing beyond passing the XML element to
 * FileDeleteResponse.
 */
package com.ralvenex.pdmgui.remote.filehandling.parameterconversions;

import com.ralvenex.pdmgui.remote.filehandling.FileDeleteResponse;

import org.w3c.dom.Element;

public class ConversionDeleteResponse extends FileDeleteResponse {

	public ConversionDeleteResponse(Element xmlResponse) {
		super(xmlResponse);
	}
}

/*
 * Response to a definition import; FileImportResponse does all parsing of the given element.
 */
package com.ralvenex.pdmgui.remote.filehandling.definitions;

import com.ralvenex.pdmgui.remote.filehandling.FileImportResponse;

import org.w3c.dom.Element;

public class DefinitionImportResponse extends FileImportResponse {

	public DefinitionImportResponse(Element parent) {
		super(parent);
	}

}

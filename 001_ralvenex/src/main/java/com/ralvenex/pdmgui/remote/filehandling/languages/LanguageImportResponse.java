/*
 * Response to a language import; FileImportResponse does all parsing of the element.
 */
package com.ralvenex.pdmgui.remote.filehandling.languages;

import com.ralvenex.pdmgui.remote.filehandling.FileImportResponse;

import org.w3c.dom.Element;

public class LanguageImportResponse extends FileImportResponse {

	public LanguageImportResponse(Element parent) {
		super(parent);
	}

}

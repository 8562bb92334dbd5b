/*
 * Response to a language delete; FileDeleteResponse does all parsing of the element.
 */
package com.ralvenex.pdmgui.remote.filehandling.languages;

import com.ralvenex.pdmgui.remote.filehandling.FileDeleteResponse;

import org.w3c.dom.Element;

public class LanguageDeleteResponse extends FileDeleteResponse {

	public LanguageDeleteResponse(Element parent) {
		super(parent);
	}

}

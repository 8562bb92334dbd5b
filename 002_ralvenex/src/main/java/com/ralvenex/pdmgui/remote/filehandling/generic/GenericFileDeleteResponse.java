/*
 * Generic file delete response that passes the XML element to FileDeleteResponse and adds nothing.
 */
package com.ralvenex.pdmgui.remote.filehandling.generic;

import com.ralvenex.pdmgui.remote.filehandling.FileDeleteResponse;

import org.w3c.dom.Element;

public class GenericFileDeleteResponse extends FileDeleteResponse {

	public GenericFileDeleteResponse(final Element xmlElement) {
		super(xmlElement);
	}

}

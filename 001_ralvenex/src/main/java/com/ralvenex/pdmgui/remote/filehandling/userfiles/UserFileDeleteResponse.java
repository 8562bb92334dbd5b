package com.ralvenex.pdmgui.remote.filehandling.userfiles;

import com.ralvenex.pdmgui.remote.filehandling.FileDeleteResponse;

import org.w3c.dom.Element;

/**
 * Response to a user file delete request
 * 
 */
public class UserFileDeleteResponse extends FileDeleteResponse {

	/**
	 * Store given response and parse result data
	 * 
	 * @param response
	 */
	public UserFileDeleteResponse(Element response) {
		// The superclass stores the response and parses the delete result, so this class adds
		// nothing of its own.
		super(response);
	}
}

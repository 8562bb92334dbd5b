package com.ralvenex.pdmgui.remote.filehandling.definitions;

import org.w3c.dom.Element;

/**
 * Response from PDM to minimum definition file actions.
 * 
 * Expects data:  - see DefinitionListResponse
 * 
 * 
 */
public class DefinitionMinimumGetResponse extends DefinitionListResponse {

	/**
	 * Constructor.
	 * 
	 * @param responseXmlElement
	 *            the document
	 */
	public DefinitionMinimumGetResponse(final Element responseXmlElement) {
		// Parsing is inherited, so a minimum response is read with the same definition rules as a
		// full list.
		super(responseXmlElement);
	}
}

package com.ralvenex.pdmgui.remote.filehandling.definitions;

import com.ralvenex.pdmgui.remote.filehandling.FileExportResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Response from PDM to export definition file actions.
 * 
 * Expects data. See base class.
 * 
 * 
 */
public class DefinitionGetResponse extends FileExportResponse {

	/**
	 * Constructor.
	 * 
	 * @param responseXmlElement
	 *            the document
	 */
	public DefinitionGetResponse(final Element responseXmlElement) {
		super(responseXmlElement);
	}

	/* (non-Javadoc)
	 * @see com.ralvenex.pdmgui.remote.filehandling.FileExportResponse#parseData(org.w3c.dom.Node)
	 */
	@Override
	protected void parseData(final Node dataNode) {
	}
}

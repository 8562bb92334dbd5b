package com.ralvenex.pdmgui.remote.templates;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

/**
 * Response for saving parameters of the template.
 * 
 */
public class TemplateSaveParametersResponse extends AbstractResponse {

	/**
	 * Saving parameters returns no payload.
	 */
	public TemplateSaveParametersResponse(Element root) {
		super(root);
	}

	@Override
	public void parseXml(Element root) {
		// no data will be available;
	}
}

/*
 * Response to a template delete; parseXml reads no elements, so the reply yields no
 * delete-specific data.
 */
package com.ralvenex.pdmgui.remote.templates;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class TemplateDeleteResponse extends AbstractResponse {

	public TemplateDeleteResponse(Element root) {
		super(root);
	}

	@Override
	public void parseXml(Element root) {
		// no data will be available;
	}
}

/*
 * Response to running a template; parseXml reads no elements, so the reply yields no run-specific
 * data.
 */
package com.ralvenex.pdmgui.remote.templates;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class TemplateRunResponse extends AbstractResponse {

	public TemplateRunResponse(Element root) {
		super(root);
	}

	@Override
	public void parseXml(Element root) {
		// no data will be available;
	}
}

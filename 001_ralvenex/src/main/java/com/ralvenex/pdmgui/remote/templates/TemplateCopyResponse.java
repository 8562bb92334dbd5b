/*
 * Response to a template copy; parseXml reads nothing from the reply, so no copy-specific data is
 * kept.
 */
package com.ralvenex.pdmgui.remote.templates;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class TemplateCopyResponse extends AbstractResponse {

	public TemplateCopyResponse(Element root) {
		super(root);
	}

	@Override
	public void parseXml(Element root) {
		// no data will be available;
	}
}

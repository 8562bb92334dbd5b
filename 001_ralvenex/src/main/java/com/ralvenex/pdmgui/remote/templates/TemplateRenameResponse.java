/*
 * Response to a template rename; parseXml reads nothing, so the reply keeps no rename-specific
 * data.
 */
package com.ralvenex.pdmgui.remote.templates;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class TemplateRenameResponse extends AbstractResponse {

	public TemplateRenameResponse(Element root) {
		super(root);
	}

	@Override
	public void parseXml(Element root) {
		// no data will be available;
	}
}

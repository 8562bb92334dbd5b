/*
 * Adds an operation value to the template list parsing. parseXml takes the text of the first
 * operation element anywhere below root, then lets the list parser fill the templates from the
 * same root.
 */
package com.ralvenex.pdmgui.remote.templates;

import com.ralvenex.util.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Response to the template list subscription request.
 * 
 */
public class TemplateSubscriptionResponse extends TemplateListResponse {

	private String operation;

	public TemplateSubscriptionResponse(Element root) {
		super(root);
	}

	@Override
	public void parseXml(Element root) {
		// Reset on every parse, so a reply without an operation element gives "" rather than null.
		operation = "";
		final NodeList operations = root.getElementsByTagName("operation");
		if (operations.getLength() > 0) {
			operation = DomUtils.getNodeValue(operations.item(0));
		}
		// The parent call rebuilds the template vector just as it does for a plain list reply.
		super.parseXml(root);
	}

	/**
	 * Get the operation.
	 * 
	 * @return the operation
	 */
	public String getOperation() {
		return operation;
	}
}

/*
 * Extends the software list response with the text of the first operation element, read before the
 * firmware list is parsed.
 */
package com.ralvenex.pdmgui.remote.filehandling.softwares;

import com.ralvenex.util.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SoftwareSubscriptionResponse extends SoftwareListResponse {

	private String operation;
	
	public SoftwareSubscriptionResponse(Element xmlResponse) {
		super(xmlResponse);
	}
	@Override
	public void parseXml(Element node) {
		// The field is reset first, so a response without an operation element gives an empty
		// string instead of an old value.
		this.operation = "";
		NodeList nl = node.getElementsByTagName("operation");
		if (nl.getLength() > 0) {
			this.operation = DomUtils.getNodeValue(nl.item(0));
		}
		super.parseXml(node);
	}
	public String getOperation() {
		return operation;
	}
}

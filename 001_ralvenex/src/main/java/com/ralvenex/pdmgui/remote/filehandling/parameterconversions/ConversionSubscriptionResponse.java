/*
 * Extends the conversion list response with the text of the first operation element found anywhere
 * below the node, read before the inherited list parsing runs.
 */
package com.ralvenex.pdmgui.remote.filehandling.parameterconversions;

import com.ralvenex.util.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConversionSubscriptionResponse extends ConversionListResponse {

	private String operation;
	
	public ConversionSubscriptionResponse(Element xmlResponse) {
		super(xmlResponse);
	}
	@Override
	public void parseXml(Element node) {
		NodeList nl = node.getElementsByTagName("operation");
		// When there is no operation element the field is not reset and keeps its earlier value.
		if (nl.getLength() > 0) {
			this.operation = DomUtils.getNodeValue(nl.item(0));
		}
		super.parseXml(node);
	}
	public String getOperation() {
		return operation;
	}
	
}

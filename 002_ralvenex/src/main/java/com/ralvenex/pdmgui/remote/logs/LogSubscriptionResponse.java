/*
 * Adds the value of the first operation element to the inherited log parsing; getOperation returns
 * that value.
 */
package com.ralvenex.pdmgui.remote.logs;

import com.ralvenex.util.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LogSubscriptionResponse extends LogListErrorsResponse {

	private String operation;

	public LogSubscriptionResponse(Element src) {
		super(src);
	}

	@Override
	public void parseXml(Element src) {
		// Reset first so that a response with no operation element never keeps a value from an
		// earlier parse.
		operation = "";

		NodeList operations = src.getElementsByTagName("operation");
		if (operations.getLength() > 0) {
			Node operationNode = operations.item(0);
			operation = DomUtils.getNodeValue(operationNode);
		}

		super.parseXml(src);
	}

	public String getOperation() {
		return operation;
	}

}

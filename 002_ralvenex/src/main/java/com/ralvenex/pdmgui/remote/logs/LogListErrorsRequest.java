/*
 * Builds a LOG_LIST_ERRORS request that sends no parameters, only an empty data element.
 */
package com.ralvenex.pdmgui.remote.logs;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * List error logs
 */
public class LogListErrorsRequest extends AbstractRequest {

	@Override
	protected void dataToXml(Node node) {
		// An element can only be appended to a node of the same document, which is why the element
		// is created through node's getOwnerDocument.
		Document doc = node.getOwnerDocument();
		Element data = doc.createElement("data");
		node.appendChild(data);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.LOG_LIST_ERRORS;
	}

}

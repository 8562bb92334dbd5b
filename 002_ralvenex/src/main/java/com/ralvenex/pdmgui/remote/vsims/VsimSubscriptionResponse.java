/*
 * Extends the vsim list reply by first reading an optional "operation" value, then running the
 * parent's parsing on the same root.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.util.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Contains information about vsim subscription result 
 */
public class VsimSubscriptionResponse extends VsimListResponse {

	private String operation;
	
	public VsimSubscriptionResponse(Element root) {
		super(root);
	}

	@Override
	public void parseXml(Element root) {
		
		// Reset to an empty string so a reply without an operation element yields "" rather than
		// null or a stale value.
		operation = "";
			
		NodeList operationNode = root.getElementsByTagName("operation");
		if (operationNode.getLength() > 0) {
			// Only the first matching element is used, at any depth below root.
			operation = DomUtils.getNodeValue(operationNode.item(0));
		}
		
		super.parseXml(root);
	}

	public String getOperation() {
		return operation;
	}

}

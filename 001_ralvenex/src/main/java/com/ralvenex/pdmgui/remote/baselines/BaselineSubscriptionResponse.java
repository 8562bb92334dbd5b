/*
 * Extends the baseline list reply with an operation string: parseXml reads the operation first,
 * then passes the same element to the list parser so the baselines are filled too.
 */
package com.ralvenex.pdmgui.remote.baselines;

import com.ralvenex.util.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BaselineSubscriptionResponse extends BaselineListResponse {

	private String operation;
	
	public BaselineSubscriptionResponse(Element response) {
		super(response);
	}

	@Override
	public void parseXml(Element response) {
		operation = ""; //default

		NodeList operationNL = response.getElementsByTagName("operation");
		// Only the first operation element in document order, at any depth, is read; with none,
		// operation stays empty.
		if( operationNL.getLength() > 0){
			Node operationN = operationNL.item(0);
			operation = DomUtils.getNodeValue(operationN);
		}
		super.parseXml(response);
	}

	public String getOperation() {
		return operation;
	}

}

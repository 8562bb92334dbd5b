/*
 * Generic file list reply that also reads an operation value before the parent parses the files.
 */
package com.ralvenex.pdmgui.remote.filehandling.generic;

import com.ralvenex.util.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GenericFileSubscriptionResponse extends GenericFileListResponse {
	
	private String operation;

	public GenericFileSubscriptionResponse(Element xmlElement) {
		super(xmlElement);
	}
	
	@Override
	public void parseXml(Element xmlElement) {
		operation = "";
		// Searches all descendants and takes the first operation element; if there is none,
		// operation stays the empty string.
		NodeList nodes = xmlElement.getElementsByTagName("operation");
		if(nodes.getLength() > 0) operation = DomUtils.getNodeValue(nodes.item(0));
		super.parseXml(xmlElement);
	}
	
	public String getOperation() {
		return operation;
	}

}

/*
 * Subscription message for definitions: parseXml reads an operation value, then lets
 * DefinitionListResponse parse the same element into the definition list.
 */
package com.ralvenex.pdmgui.remote.filehandling.definitions;

import com.ralvenex.util.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DefinitionSubscriptionResponse extends DefinitionListResponse {
    
    private String operation;
    
    public DefinitionSubscriptionResponse(Element parent) {
	super(parent);
    }
    
    @Override
    public void parseXml(Element parent) {
	// Searches all descendants and uses only the first operation element. Without one, operation
	// is not assigned and stays null on a new object.
	final NodeList operationList = parent.getElementsByTagName("operation");
	if(operationList.getLength() > 0) {
	    operation = DomUtils.getNodeValue(operationList.item(0));
	}
	super.parseXml(parent);
    }

    /**
     * @return the operation
     */
    public String getOperation() {
        return operation;
    }
}

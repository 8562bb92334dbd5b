/*
 * Language subscription message: parseXml reads an operation value first, then has
 * LanguageListResponse fill the language list from the same element.
 */
package com.ralvenex.pdmgui.remote.filehandling.languages;

import com.ralvenex.util.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The subscription message for languages.
 */
public class LanguageSubscriptionResponse extends LanguageListResponse {

    private String operation;
    
    public LanguageSubscriptionResponse(Element parent) {
	super(parent);
    }

    @Override
    public void parseXml(Element parent) {
	// Reset to empty so that, when no operation element exists, getOperation returns "" rather
	// than null or a value from an earlier parse.
	operation = "";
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

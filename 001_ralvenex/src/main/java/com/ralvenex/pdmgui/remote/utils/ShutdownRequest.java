/*
 * Builds a shutdown request that appends an empty data element to the given node and identifies
 * itself by the SHUTDOWN activity, with no fields to set beforehand.
 */
package com.ralvenex.pdmgui.remote.utils;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ShutdownRequest extends AbstractRequest {

    @Override
    protected void dataToXml(Node node) {
        // No data needed.
        Document doc = node.getOwnerDocument();
        Element data = doc.createElement("data");
        node.appendChild(data);        
    }
    
    @Override
    protected ActivityConstants getActivityId() {
    	return ActivityConstants.SHUTDOWN;
    }

}

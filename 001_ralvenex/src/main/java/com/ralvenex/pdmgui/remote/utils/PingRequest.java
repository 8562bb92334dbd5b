/*
 * Builds a ping request: the constructor marks the request type as ping, and dataToXml appends
 * only an empty data element, so the request carries nothing but its PING activity and type.
 */
package com.ralvenex.pdmgui.remote.utils;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PingRequest extends AbstractRequest {
    
    public PingRequest() {
        this.setRequestType("ping");
    }
    
    @Override
    protected void dataToXml(Node node) {
        // No data needed.
        Document doc = node.getOwnerDocument();
        Element data = doc.createElement("data");
        node.appendChild(data);        
    }
    
    @Override
    protected ActivityConstants getActivityId() {
    	return ActivityConstants.PING;
    }
}

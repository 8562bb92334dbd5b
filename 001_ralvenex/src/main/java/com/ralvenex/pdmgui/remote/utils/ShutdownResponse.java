/*
 * Response to a shutdown request; parseXml is empty, so nothing from the reply element is stored.
 */
package com.ralvenex.pdmgui.remote.utils;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class ShutdownResponse extends AbstractResponse {

    // No data in response. 
    
    public ShutdownResponse(Element data) {
        super(data);
    }

    @Override
    public void parseXml(Element data) {
    }

}

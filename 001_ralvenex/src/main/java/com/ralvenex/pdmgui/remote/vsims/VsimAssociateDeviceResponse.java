/*
 * Response to associating a vsim with a device; parseXml ignores the element, so no result fields
 * are kept.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class VsimAssociateDeviceResponse extends AbstractResponse {
    
    public VsimAssociateDeviceResponse(Element data) {
        super(data);
    }

    @Override
    public void parseXml(Element data) {
    }
    
}

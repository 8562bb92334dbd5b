/*
 * Response to a vsim contact copy; parseXml reads nothing, leaving only the base response state.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class VsimCopyContactsResponse extends AbstractResponse {
    
    public VsimCopyContactsResponse(Element data) {
        super(data);
    }

    @Override
    public void parseXml(Element data) {
    }
    
}

/*
 * Response to a vsim copy; its empty parseXml stores nothing from the reply beyond the base
 * response.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class VsimCopyResponse extends AbstractResponse {
    
    public VsimCopyResponse(Element data) {
        super(data);
    }

    @Override
    public void parseXml(Element data) {
    }
    
}

/*
 * Response to vsim creation; parseXml is empty, so none of the reply's content is kept here.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class VsimCreateResponse extends AbstractResponse {
    
    public VsimCreateResponse(Element data) {
        super(data);
    }
    
    @Override
    public void parseXml(Element data) {
    }
    
}

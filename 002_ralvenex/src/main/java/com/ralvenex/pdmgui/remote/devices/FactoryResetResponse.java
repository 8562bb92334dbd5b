package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

/**
 * The factory reset reply carries no payload that is read.
 */
public class FactoryResetResponse extends AbstractResponse {

    public FactoryResetResponse(Element body) {
        super(body);
    }

    /**
     * Nothing is read from the reply, so this response sets no fields.
     */
    @Override
    public void parseXml(Element data) {

    }

}

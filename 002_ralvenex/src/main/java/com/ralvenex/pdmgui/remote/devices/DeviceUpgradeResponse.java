package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

/**
 * The upgrade reply carries no payload that is read.
 */
public class DeviceUpgradeResponse extends AbstractResponse {

    public DeviceUpgradeResponse(Element body) {
        super(body);
    }

    /**
     * Nothing is read from the reply, so this response sets no fields.
     */
    @Override
    public void parseXml(Element data) {

    }

}

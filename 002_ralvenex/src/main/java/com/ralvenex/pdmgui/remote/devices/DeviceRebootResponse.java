/*
 * Holds the reply to a reboot request; its empty parseXml takes no fields from the data element.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class DeviceRebootResponse extends AbstractResponse {

    public DeviceRebootResponse(Element body) {
        super(body);
    }

    @Override
    public void parseXml(Element data) {

    }

}

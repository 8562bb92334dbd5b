/*
 * Holds the reply to a device description update; parseXml is empty, so no fields are read from
 * the data element.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

/**
 * Response class for DeviceSetDescriptionRequest.
 */
public class DeviceSetDescriptionResponse extends AbstractResponse {

    public DeviceSetDescriptionResponse(Element body) {
        super(body);
    }

    @Override
    public void parseXml(Element data) {

    }
}

/*
 * Holds the reply to a reboot cancellation; parseXml reads nothing from the data element, so no
 * fields are kept.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class DeviceRebootCancelResponse extends AbstractResponse {

    public DeviceRebootCancelResponse(Element body) {
        super(body);
    }

    @Override
    public void parseXml(Element data) {
    }

}

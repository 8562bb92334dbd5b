/*
 * Parses a device subscription reply: it reads a maximum device count and an operation string,
 * then passes the same data on to the device list parsing in the parent class.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.util.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeviceSubscriptionResponse extends DeviceListResponse {
    private String operation;
    private int maxDevices;

    public DeviceSubscriptionResponse(Element body) {
        super(body);
    }

    @Override
    public void parseXml(Element data) {
        operation = "";

        NodeList maxDevicesNodes = data.getElementsByTagName("maxdevices");
        // Uses the first maxdevices element anywhere below data.
        try {
            maxDevices = Integer.parseInt(DomUtils.getNodeValue(maxDevicesNodes.item(0)));
        } catch (NumberFormatException e) {
            // -1 marks a count that could not be read as an integer.
            maxDevices = -1;
        }

        NodeList operationNodes = data.getElementsByTagName("operation");
        if (operationNodes.getLength() > 0) {
            operation = DomUtils.getNodeValue(operationNodes.item(0));
        }

        super.parseXml(data);
    }

    /**
     * Returns the operation read by this class, not any value the parent keeps.
     */
    @Override
    public String getOperation() {
        return operation;
    }
}

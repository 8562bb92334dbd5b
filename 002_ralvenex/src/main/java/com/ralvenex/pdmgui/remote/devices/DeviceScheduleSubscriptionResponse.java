/*
 * Parses a schedule subscription reply: it reads the operation text, then reuses the schedule list
 * parsing to fill the jobs list.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.util.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Response to a schedule subscription request.
 */
public class DeviceScheduleSubscriptionResponse extends DeviceScheduleListResponse {

    private String operation;

    public DeviceScheduleSubscriptionResponse(Element body) {
        super(body);
    }

    @Override
    public void parseXml(Element data) {
        // Reset first, so a reply without an operation element yields an empty string, not null or
        // a stale value.
        operation = "";

        NodeList operationNodes = data.getElementsByTagName("operation");
        if (operationNodes.getLength() > 0) {
            operation = DomUtils.getNodeValue(operationNodes.item(0));
        }

        // Runs after operation is read; the parent then builds a fresh jobs list from the same
        // data.
        super.parseXml(data);
    }

    public String getOperation() {
        return operation;
    }
}

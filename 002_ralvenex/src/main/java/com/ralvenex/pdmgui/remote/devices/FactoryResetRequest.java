/*
 * Writes a factory reset for one device as a data element holding a portable element with deviceid
 * and devicetype children, sent under the DEVICE_RESET activity. setDevice must be called before
 * the XML is built, because dataToXml reads the map.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Resets one device to its factory settings.
 */
public class FactoryResetRequest extends AbstractRequest {
    private HashMap<String, String> device;  //< Device id and type of the device to reset.

    public void setDevice(HashMap<String, String> device) {
        this.device = device;
    }

    @Override
    protected void dataToXml(Node data) {
        Document doc = data.getOwnerDocument();
        Element etData = doc.createElement("data");
        Element etPortable = doc.createElement("portable");
        // Child order follows this array, not the map's order, and any other entries in the map
        // are ignored.
        for (String key : new String[] {"deviceid", "devicetype"}) {
            Element element = doc.createElement(key);
            element.appendChild(doc.createTextNode(device.get(key)));
            etPortable.appendChild(element);
        }
        etData.appendChild(etPortable);
        data.appendChild(etData);
    }

    @Override
    protected ActivityConstants getActivityId() {
        return ActivityConstants.DEVICE_RESET;
    }
}

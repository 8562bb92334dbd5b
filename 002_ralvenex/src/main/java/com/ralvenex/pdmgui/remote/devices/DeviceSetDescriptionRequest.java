package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DeviceSetDescriptionRequest extends AbstractRequest {

    private Vector<HashMap<String, String>> devices;  //< Device id and type for the device being updated.
    private String description;

    /**
     * The same description is applied to every listed device.
     */
    public DeviceSetDescriptionRequest(Vector<HashMap<String, String>> devices, String description) {
        this.devices = devices;
        this.description = description;
    }

    @Override
    protected void dataToXml(Node data) {
        Document doc = data.getOwnerDocument();

        // create "portable" element for et_data
        Element etPortable = doc.createElement("portable");
        
        // All devices share one "portable" element holding alternating deviceid/devicedescription
        // pairs. The receiver therefore relies on this order to pair them.
        for (HashMap<String, String> hm : devices) {
            // create "deviceid" element for et_data
            Element etDeviceId = doc.createElement("deviceid");
            etDeviceId.appendChild(doc.createTextNode(hm.get("deviceid")));

            // create "devicedescription" element for et_data
            Element etDescription = doc.createElement("devicedescription");
            // description must be non-null for the text node.
            etDescription.appendChild(doc.createTextNode(description));

            // Add all structured elements to "etPortable".
            etPortable.appendChild(etDeviceId);
            etPortable.appendChild(etDescription);
        }

        // Add to the xml structure.
        Element etData = doc.createElement("data");
        etData.appendChild(etPortable);
        data.appendChild(etData);
    }

    @Override
    protected ActivityConstants getActivityId() {
        return ActivityConstants.DEVICE_DESCRIPTION;
    }
}

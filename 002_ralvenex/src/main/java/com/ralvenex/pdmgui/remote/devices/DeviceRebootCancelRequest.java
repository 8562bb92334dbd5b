package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serialises a cancel request for the listed devices: one "event" value and an "id" per device,
 * all under a single "data" element.
 */
public class DeviceRebootCancelRequest extends AbstractRequest {
    private Vector<HashMap<String, String>> devices;  //< Device Id and type for the device being cancelled.
    /**
     * Written into "event" as its decimal text. No setter is shown, so it keeps whatever value it
     * held when serialised.
     */
    private int eventType;  //< Cancellation type
    
    public void setDevices(Vector<HashMap<String, String>> devices) {
        this.devices = devices;
    }

    @Override
    protected void dataToXml(Node data) {
        Document doc = data.getOwnerDocument();

        // create "data" element for et_data
        Element etData = doc.createElement ("data");

        // create "event" element for et_data
        Element etEventType = doc.createElement ("event");
        etEventType.appendChild(doc.createTextNode(Integer.toString(eventType)));
        etData.appendChild(etEventType);

        // Create devices element for et_data.
        Element etDevices = doc.createElement("devices");
        
        // setDevices must be called before serialisation. Only the "deviceid" entry of each map is
        // used, and duplicate ids are sent as duplicate "id" elements.
        for (HashMap<String, String> hm : devices) {
            // Create id element for devices element in et_data.
            Element etId = doc.createElement("id");
            etId.appendChild(doc.createTextNode(hm.get("deviceid")));
            etDevices.appendChild(etId);
        }
        etData.appendChild(etDevices);
        data.appendChild(etData);
    }

    @Override
    protected ActivityConstants getActivityId() {
        return ActivityConstants.DEVICE_REBOOT_CANCEL;
    }
}

package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DeviceRebootRequest is to reboot the portables.
 * Optionally a state and a timestamp can be given.
 *
 */
public class DeviceRebootRequest extends AbstractRequest {
    private Vector<HashMap<String, String>> devices;  //< Device id and type for the device being updated.
    /**
     * 0 means "not given": no "state" element is written for it.
     */
    private int stateType = 0;  //< Reboot state.
    /**
     * 0 means "not given": no "timestamp" element is written for it.
     */
    private long timestamp = 0;  //< Timestamp.
    
    public void setDevices(Vector<HashMap<String, String>> devices) {
        this.devices = devices;
    }

    public void setStateType(int stateType) {
        this.stateType = stateType;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    protected void dataToXml(Node data) {
        Document doc = data.getOwnerDocument();

        // create "data" element for et_data
        Element etData = doc.createElement ("data");

        // create "state" element for et_data
        if (stateType != 0) {
            Element etUpgradeState = doc.createElement ("state");
            etUpgradeState.appendChild(doc.createTextNode(Integer.toString(stateType)));
            etData.appendChild(etUpgradeState);
        }

        // create "timestamp" element if required
        if (timestamp != 0) {
            Element etTimestamp = doc.createElement ("timestamp");
            etTimestamp.appendChild(doc.createTextNode(Long.toString(timestamp)));
            etData.appendChild(etTimestamp);
        }

        // Create devices element for et_data.
        Element etDevices = doc.createElement("devices");
        
        // setDevices must be called first. Each map contributes only its "deviceid", and the
        // "devices" element is still written, empty, if the vector is empty.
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
        return ActivityConstants.DEVICE_REBOOT;
    }
}

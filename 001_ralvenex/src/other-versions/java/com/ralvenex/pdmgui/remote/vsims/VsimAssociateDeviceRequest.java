/*
 * Builds a request that ties a vsim to a device: the vsim id goes out as callno, alongside
 * deviceid and devicetype, all as direct children of data. The three setters fill the fields that
 * dataToXml reads, so they are called before serialization.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VsimAssociateDeviceRequest extends AbstractRequest {

    private String vsimId;
    private String deviceId;
    private String deviceType;

    @Override
    protected void dataToXml(Node node) {
        Document doc = node.getOwnerDocument();
        Element data = doc.createElement("data");
        Element callNo = doc.createElement("callno");
        Element deviceId = doc.createElement("deviceid");
        Element deviceType = doc.createElement("devicetype");
        // The value passed to setVsimId is sent under the callno tag; deviceId and deviceType here
        // are locals shadowing the fields, hence the this prefix.
        callNo.appendChild(doc.createTextNode(vsimId));
        deviceId.appendChild(doc.createTextNode(this.deviceId));
        deviceType.appendChild(doc.createTextNode(this.deviceType));
        data.appendChild(callNo);
        data.appendChild(deviceId);
        data.appendChild(deviceType);
        node.appendChild(data);
    }

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.VSIM_ASSOCIATE;
	}

    public void setDeviceId(String string) {
        this.deviceId = string;
    }

    public void setVsimId(String string) {
        this.vsimId = string;
    }

    public void setDeviceType(String string) {
        this.deviceType = string;
    }

}

/*
 * Builds a request to copy one vsim to another: setters store the source and target ids and a
 * single device type, and dataToXml nests sourcecallno, targetcallno and devicetype under a
 * portable element inside data.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VsimCopyRequest extends AbstractRequest {

    private String sourceVsimId;
    private String targetVsimId;
    /**
     * One device type serves both vsims, unlike the contact copy request, which carries a type for
     * each side.
     */
    private String deviceType;

    @Override
    protected void dataToXml(Node node) {
        Document doc = node.getOwnerDocument();
        Element data = doc.createElement("data");
        Element portable = doc.createElement("portable");
        Element sourceCallNo = doc.createElement("sourcecallno");
        Element targetCallNo = doc.createElement("targetcallno");
        Element deviceType = doc.createElement("devicetype");
        // All three fields are read without null checks, so each setter is expected to run before
        // serialization.
        sourceCallNo.appendChild(doc.createTextNode(this.sourceVsimId));
        targetCallNo.appendChild(doc.createTextNode(this.targetVsimId));
        deviceType.appendChild(doc.createTextNode(this.deviceType));
        portable.appendChild(sourceCallNo);
        portable.appendChild(targetCallNo);
        portable.appendChild(deviceType);
        data.appendChild(portable);
        node.appendChild(data);
    }

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.VSIM_COPY;
	}

    public void setSourceVsimId(String string) {
        this.sourceVsimId = string;
    }

    public void setTargetVsimId(String string) {
        this.targetVsimId = string;
    }

    public void setDeviceType(String string) {
        this.deviceType = string;
    }

}

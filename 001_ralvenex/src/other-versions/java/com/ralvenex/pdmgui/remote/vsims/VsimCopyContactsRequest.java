/*
 * Builds a request to copy contacts from one vsim to another. The four values are fixed at
 * construction and never change; dataToXml writes a source element and a target element, each
 * holding its own callno and devicetype, inside data.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VsimCopyContactsRequest extends AbstractRequest {

    private final String targetVsimId;
    private final String targetDeviceType;
    private final String sourceVsimId;
    private final String sourceDeviceType;

    /**
     * Arguments come target first, then source, the reverse of the order the elements are written,
     * so callers must not swap the pairs.
     */
    public VsimCopyContactsRequest(String targetVsimId, String targetDeviceType, String sourceVsimId, String sourceDeviceType) {
    	this.targetVsimId = targetVsimId;
    	this.targetDeviceType = targetDeviceType;
    	this.sourceVsimId = sourceVsimId;
    	this.sourceDeviceType = sourceDeviceType;
	}

	@Override
    protected void dataToXml(Node node) {
        Document doc = node.getOwnerDocument();
        Element data = doc.createElement("data");
        Element source = doc.createElement("source");
        Element target = doc.createElement("target");
        // Source and target each get their own callno and devicetype elements, because a DOM node
        // has only one parent and appending a reused element would move it.
        Element sourceCallNo = doc.createElement("callno");
        Element sourceDeviceType = doc.createElement("devicetype");
        sourceCallNo.appendChild(doc.createTextNode(this.sourceVsimId));
        sourceDeviceType.appendChild(doc.createTextNode(this.sourceDeviceType));
        Element targetCallNo = doc.createElement("callno");
        Element targetDeviceType = doc.createElement("devicetype");
        targetCallNo.appendChild(doc.createTextNode(this.targetVsimId));
        targetDeviceType.appendChild(doc.createTextNode(this.targetDeviceType));
        source.appendChild(sourceCallNo);
        source.appendChild(sourceDeviceType);
        target.appendChild(targetCallNo);
        target.appendChild(targetDeviceType);
        data.appendChild(source);
        data.appendChild(target);
        node.appendChild(data);
    }

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.VSIM_COPY_CONTACTS;
	}

}

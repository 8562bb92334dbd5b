/*
 * Builds the DEVICE_ASSIGN request for one device: setters store the device id, device type and
 * call number, and dataToXml writes them as three child elements of a portable element inside
 * data. The body reads the fields when it is built, so values set afterward are not included.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DeviceAssignVsimIdRequest extends AbstractRequest {
	
	private String deviceId;
	private String deviceType;
	private String callNo;

	protected void dataToXml(Node body) {
		Document doc = body.getOwnerDocument();
		Element assetidElement = doc.createElement("deviceid");
		assetidElement.appendChild(doc.createTextNode(this.deviceId));
		Element assettypeElement = doc.createElement("devicetype");
		assettypeElement.appendChild(doc.createTextNode(this.deviceType));
		// The call number goes under the tag callno, after deviceid and devicetype, e.g. callno
		// with text 42.
		Element callnoElement = doc.createElement("callno");
		callnoElement.appendChild(doc.createTextNode(this.callNo));
				
		Element portableEL = doc.createElement("portable");
		portableEL.appendChild(assetidElement);
		portableEL.appendChild(assettypeElement);
		portableEL.appendChild(callnoElement);
				
		Element dataElement = doc.createElement("data");
		dataElement.appendChild(portableEL);
		body.appendChild(dataElement);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.DEVICE_ASSIGN;
	}
	
	public void setDeviceId(String deviceId){
		this.deviceId = deviceId;
	}
	
	public void setDeviceType(String deviceType){
		this.deviceType = deviceType;
	}
	
	public void setCallNo(String callNo){
		this.callNo = callNo;
	}
}

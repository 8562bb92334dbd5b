/*
 * Builds a DEVICE_CANCEL_UPGRADE request for a batch of devices. setDevices and setDownloadType
 * supply the input. dataToXml writes the download type first, then a portablelist with one
 * portable per device holding its deviceid and devicetype.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DeviceUpgradeCancelRequest extends AbstractRequest {
	
	private Vector<HashMap<String,String>> devices;
	/**
	 * Stays 0 when setDownloadType is never called, so the body then carries a downloadtype of 0.
	 */
	private int downloadType;
	
	public void setDevices(final Vector<HashMap<String,String>> devices){
		this.devices = devices;
	}

	protected void dataToXml(Node body) {
		Document doc = body.getOwnerDocument();
		
		Element portableList = doc.createElement("portablelist");
		Element data = doc.createElement("data");
		Element downloadType = doc.createElement("downloadtype");
		
		// The local Element has the same name as the field, so this. is needed to read the number;
		// e.g. 3 is written as the text 3.
		downloadType.appendChild(doc.createTextNode(Integer.toString(this.downloadType)));
		data.appendChild(downloadType);
		
		for(HashMap<String,String> device : devices){
			Element deviceid = doc.createElement("deviceid");
			Element devicetype = doc.createElement("devicetype");
			Element portableEL = doc.createElement("portable");
						
			deviceid.appendChild(doc.createTextNode(device.get("deviceid")));
			devicetype.appendChild(doc.createTextNode(device.get("devicetype")));
			portableEL.appendChild(deviceid);
			portableEL.appendChild(devicetype);
			portableList.appendChild(portableEL);
		}
		data.appendChild(portableList);
		
		body.appendChild(data);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.DEVICE_CANCEL_UPGRADE;
	}
	
	public void setDownloadType(final int downloadType){
		this.downloadType = downloadType;
	}
	
}

/*
 * Builds the request that registers one device, sent as DEVICE_ADD. The three setters store the
 * id, type and parameter version; dataToXml reads those fields when it runs and nests them inside
 * a portable element under data, so values set after the body is built are not included.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DeviceAddRequest extends AbstractRequest {
	
	private String deviceId;
	private String deviceType;
	private String parameterVersion;

	/**
	 * Child order is fixed as deviceid, devicetype, parameterversion; e.g. id D1, type T2 and
	 * version 3 give data, then portable, then those three elements with texts D1, T2 and 3.
	 */
	protected void dataToXml(Node body) {
		Document doc = body.getOwnerDocument();
		Element assetidElement = doc.createElement("deviceid");
		assetidElement.appendChild(doc.createTextNode(this.deviceId));
		Element assettypeElement = doc.createElement("devicetype");
		assettypeElement.appendChild(doc.createTextNode(this.deviceType));
		Element paramVerElement = doc.createElement("parameterversion");
		paramVerElement.appendChild(doc.createTextNode(this.parameterVersion));
				
		Element portableEL = doc.createElement("portable");
		portableEL.appendChild(assetidElement);
		portableEL.appendChild(assettypeElement);
		portableEL.appendChild(paramVerElement);
				
		Element dataElement = doc.createElement("data");
		dataElement.appendChild(portableEL);
		body.appendChild(dataElement);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.DEVICE_ADD;
	}
	
	public void setDeviceId(String deviceId){
		this.deviceId = deviceId;
	}
	
	public void setDeviceType(String deviceType){
		this.deviceType = deviceType;
	}
	
	public void setParameterVersion(String parameterVersion){
		this.parameterVersion = parameterVersion;
	}
}

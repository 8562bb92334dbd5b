/*
 * Requests the parameters of one device. It extends the parameter-get request type but writes a
 * device-scoped body, a data element holding portable and then deviceid, and uses the
 * DEVICE_GET_PARAMETERS activity id.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.keyvalue.ParameterGetRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DeviceGetParametersRequest extends ParameterGetRequest{

	private final String deviceId;

	public DeviceGetParametersRequest(String deviceId){
		this.deviceId = deviceId;
	}

	/**
	 * The deviceid element is created before portable and attached once both exist; the result is
	 * data, then portable, then deviceid.
	 */
	protected void dataToXml(Node body) {
		Document document= body.getOwnerDocument();
		Element data = document.createElement("data");
		Element deviceidElement = document.createElement("deviceid");
		deviceidElement.appendChild(document.createTextNode(this.deviceId));
		Element portable = document.createElement("portable");

		portable.appendChild(deviceidElement);
		data.appendChild(portable);
		body.appendChild(data);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.DEVICE_GET_PARAMETERS;
	}

}

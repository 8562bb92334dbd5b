/*
 * Requests the certificates of one device. It extends the certificate-get request type but builds
 * its own body, a data element holding a portable element with the device id, and uses its own
 * DEVICE_GET_CERTIFICATES activity id.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.keyvalue.CertificateGetRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DeviceGetCertificatesRequest extends CertificateGetRequest {

	private final String deviceId;

	public DeviceGetCertificatesRequest(String deviceId){
		this.deviceId = deviceId;
	}

	/**
	 * The nesting is data, then portable, then deviceid; e.g. id D1 ends up as the only text in
	 * the body.
	 */
	protected void dataToXml(Node body) {
		Document document= body.getOwnerDocument();
		Element data = document.createElement("data");
		Element portable = document.createElement("portable");
		Element deviceIdElement = document.createElement("deviceid");
		deviceIdElement.appendChild(document.createTextNode(this.deviceId));

		portable.appendChild(deviceIdElement);
		data.appendChild(portable);
		body.appendChild(data);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.DEVICE_GET_CERTIFICATES;
	}

}

/*
 * Builds the request that deletes one certificate from a device. The constructor fixes the device
 * id and the certificate id. dataToXml writes them as data/portable/deviceid and certid, with the
 * certificate id as a decimal string, so 42 becomes "42".
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DeviceDeleteCertificateRequest extends AbstractRequest {
	private final String deviceId;
	private int certificateId;
	
	public DeviceDeleteCertificateRequest(String deviceId, int certificateId) {
		this.deviceId = deviceId;
		this.certificateId = certificateId;
	}
	
	@Override
	protected void dataToXml(Node root) {
		Document doc = root.getOwnerDocument();
	
		// create data-section with the device and certificate ids
		Element data = doc.createElement("data");
		Element portable = doc.createElement("portable");
		
		Element deviceid = doc.createElement("deviceid");
		Element certId = doc.createElement("certid");
		
		deviceid.appendChild(doc.createTextNode(deviceId));
		// Integer.toString gives plain decimal, so a negative id is sent with a leading minus
		// sign.
		certId.appendChild(doc.createTextNode(Integer.toString(certificateId)));
		
		portable.appendChild(deviceid);
		portable.appendChild(certId);
		
		
		data.appendChild(portable);
	
		root.appendChild(data);
	}
	
	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.DEVICE_DELETE_CERTIFICATE;
	}
}

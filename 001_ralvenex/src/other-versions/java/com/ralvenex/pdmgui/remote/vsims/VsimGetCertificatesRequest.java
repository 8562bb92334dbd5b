/*
 * Builds a certificate request for a single vsim, identified by the call number and device type
 * given to the constructor; dataToXml wraps them as callno and devicetype in a portable element
 * inside data.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.keyvalue.CertificateGetRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VsimGetCertificatesRequest extends CertificateGetRequest {
	
	private final String vsimId;
	private final String deviceType;

	/**
	 * Both values are final, so a new request is needed for each vsim; they are read unchecked
	 * when the body is built.
	 */
	public VsimGetCertificatesRequest(String vsimId, String deviceType) {
		this.vsimId = vsimId;
		this.deviceType = deviceType;
	}

	@Override
	protected void dataToXml(Node node) {
		Document doc = node.getOwnerDocument();
		Element data = doc.createElement("data");
		Element portable = doc.createElement("portable");
    	Element callNo = doc.createElement("callno");
    	Element deviceType = doc.createElement("devicetype");
    	callNo.appendChild(doc.createTextNode(this.vsimId));
    	deviceType.appendChild(doc.createTextNode(this.deviceType));
    	portable.appendChild(callNo);
    	portable.appendChild(deviceType);
    	data.appendChild(portable);
    	node.appendChild(data);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.VSIM_GET_CERTIFICATES;
	}

}

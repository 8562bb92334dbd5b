/*
 * Builds the request that uploads one certificate for a device type. addBaseLine stores the device
 * type and the raw certificate bytes. dataToXml later writes them as data/baseline with a
 * devicetype element and a certificate/certdata element holding the bytes in Base64. Because
 * dataToXml reads the stored record, addBaseLine must be called before the request is serialised.
 */
package com.ralvenex.pdmgui.remote.baselines;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BaselineSaveCertificateRequest extends AbstractRequest {
	public class BaselineCertificate {
		public String deviceType;
		public byte[] certificateData;
	}
	
	/**
	 * Holds the single certificate to send. A second addBaseLine call replaces it rather than
	 * adding another one.
	 */
	private BaselineCertificate baselineCertificate;

	
	@Override
	protected void dataToXml(Node root) {
		Document doc = root.getOwnerDocument();
	
		// create data-section with a single baseline
		Element data = doc.createElement("data");
		Element baseline = doc.createElement("baseline");

		// device type
		Element deviceType = doc.createElement("devicetype");
		deviceType.appendChild(doc.createTextNode(baselineCertificate.deviceType));
		baseline.appendChild(deviceType);

		// certificate
		Element certificate = doc.createElement("certificate");
		
		Element certificateData = doc.createElement("certdata");
		// The raw bytes are Base64-encoded so that binary certificate data can travel as XML text.
		certificateData.appendChild(doc.createTextNode(Base64.encodeBytes(baselineCertificate.certificateData, 8)));
		
		certificate.appendChild(certificateData);
		
		baseline.appendChild(certificate);	
		
		data.appendChild(baseline);
		
		root.appendChild(data);
	}

	public void addBaseLine(String deviceType, byte[] certificateData)
	{
		baselineCertificate = new BaselineCertificate();
		baselineCertificate.deviceType = deviceType;
		baselineCertificate.certificateData = certificateData;
	}
	
	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.BASELINE_SAVE_CERTIFICATE;
	}
}

/*
 * Reads the reply to a certificate upload. parseXml follows data/baseline and keeps the device
 * type plus the certificate's id and certdata, all as strings. If data or baseline is missing,
 * parseXml returns early and every getter gives null. If only certificate is missing, the id and
 * the data stay null.
 */
package com.ralvenex.pdmgui.remote.baselines;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BaselineSaveCertificateResponse extends AbstractResponse
{
	private String deviceType;
	private String certificateId;
	/**
	 * Holds the certdata text as received; it is not Base64-decoded here.
	 */
	private String publicCertData;

	public BaselineSaveCertificateResponse(Element root)
	{
		super(root);
	}
	
	@Override
	public void parseXml(Element root) {
		Node data = DomUtils.getFirstChildElementByName(root, "data");
		
		if (data == null)
			return;
		
		Node baseline = DomUtils.getFirstChildElementByName(data, "baseline");
		
		if (baseline != null) {
			Node deviceType = DomUtils.getFirstChildElementByName(baseline, "devicetype");
			this.deviceType = DomUtils.getNodeValue(deviceType);
			
			Node certificate = DomUtils.getFirstChildElementByName(baseline, "certificate");
			if (certificate != null) {
				Node certificateId = DomUtils.getFirstChildElementByName(certificate, "id");
				this.certificateId = DomUtils.getNodeValue(certificateId);
				Node publicCertData = DomUtils.getFirstChildElementByName(certificate, "certdata");
				this.publicCertData = DomUtils.getNodeValue(publicCertData);
			}
		}
	}

	public String getDeviceType()
	{
		return deviceType;
	}
	
	public String getCertificateId()
	{
		return certificateId;
	}
	
	public String getPublicCertData()
	{
		return publicCertData;
	}
}

/*
 * Parses the V2 certificate list for one device into CertInfo entries, each holding the numeric
 * id, the certificate text and its type. parseXml walks data/portable, records deviceid, then
 * reads each certificates/certificate child in document order into a Vector. The Vector is created
 * at the start of every parse, so after parsing it is empty rather than null when any level is
 * missing.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.model.certificates.Certificate;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DeviceGetCertificatesResponseV2 extends AbstractResponse {
	public class CertInfo
	{
		public int id;
		public String certData;
		public Certificate.eCertType type;
	}
	
	private String deviceId;
	private Vector<CertInfo> certificates;
	
	public Vector<CertInfo> getCertificates()
	{
		return certificates;
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public DeviceGetCertificatesResponseV2(Element root) {
		super(root);
	}
	
	@Override
	public void parseXml(Element root) {
		certificates = new Vector<CertInfo>();
		
		Node data = DomUtils.getFirstChildElementByName(root, "data");
		if (data == null) {
			return;
		}
		
		Node portable = DomUtils.getFirstChildElementByName(data, "portable");
		if (portable != null)
		{
			Node device = DomUtils.getFirstChildElementByName(portable, "deviceid");
			deviceId = DomUtils.getNodeValue(device);
			Node certs = DomUtils.getFirstChildElementByName(portable, "certificates");
			
			if (certs != null)
			{
				for (Node certificate : DomUtils.getChildElementsByName(certs, "certificate"))
				{
					
					Node certId = DomUtils.getFirstChildElementByName(certificate, "id");
					Node certTypeId = DomUtils.getFirstChildElementByName(certificate, "certtype");
					// The certificate text here sits in certValue, not in certdata as in the
					// baseline replies.
					Node certData = DomUtils.getFirstChildElementByName(certificate, "certValue");
					
					CertInfo info = new CertInfo();
					// Integer.parseInt throws NumberFormatException on a non-numeric id, and the
					// exception leaves parseXml with the list only partly filled.
					info.id = Integer.parseInt(DomUtils.getNodeValue(certId));
					info.certData = DomUtils.getNodeValue(certData);
					
					/* certificate type 1: trustedCert, 2: applicationCert */
					if (DomUtils.getNodeValue(certTypeId).equals("1")) 
					{
						info.type = Certificate.eCertType.trustedCert;	
					}
					else if (DomUtils.getNodeValue(certTypeId).equals("2")) 
					{
						info.type = Certificate.eCertType.applicationCert;
					}
					
					// A certtype other than "1" or "2" leaves type null, and the entry is still
					// added.
					certificates.add(info);
				}
			}
		}
		
	}

}

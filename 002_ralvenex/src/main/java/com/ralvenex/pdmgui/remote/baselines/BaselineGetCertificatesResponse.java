/*
 * Parses the reply to a get-certificates request into a set of baseline records, each pairing a
 * device type with a map from certificate id to certificate data. parseXml walks data, then
 * baselines, then each baseline, and fills the set that getCertificates returns. The set is
 * created at the start of every parse, so after parsing it is empty rather than null when data or
 * baselines is missing.
 */
package com.ralvenex.pdmgui.remote.baselines;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BaselineGetCertificatesResponse extends AbstractResponse {
	/**
	 * One baseline's device type and its certificates keyed by id. If an id repeats within one
	 * baseline, only the last certdata for it is kept.
	 */
	public class BaselineCertificate
	{
		public String deviceType;
		public HashMap<String, String> certificates = new HashMap<String, String>();
	}
	
	
	private Set<BaselineCertificate> baselineCertificates;
	
	
	public BaselineGetCertificatesResponse(Element root) {
		super(root);
	}
	
	@Override
	public void parseXml(Element root) {
		baselineCertificates = new HashSet<BaselineCertificate>();
		
		Node data = DomUtils.getFirstChildElementByName(root, "data");
		if (data == null) {
			return;
		}
		
		Node baselines = DomUtils.getFirstChildElementByName(data, "baselines");
		
		
		if (baselines != null) {
			for (Node baseline : DomUtils.getChildElementsByName(baselines, "baseline")) {
				BaselineCertificate baselineCertificate = new BaselineCertificate();
				
				Node deviceType = DomUtils.getFirstChildElementByName(baseline, "devicetype");
				baselineCertificate.deviceType = DomUtils.getNodeValue(deviceType);

				Node certificates = DomUtils.getFirstChildElementByName(baseline, "certificates");
				if (certificates != null) {
					for(Node certificate : DomUtils.getChildElementsByName(certificates, "certificate")) {
						Node certificateId = DomUtils.getFirstChildElementByName(certificate, "id");
						Node certData = DomUtils.getFirstChildElementByName(certificate, "certdata");
						baselineCertificate.certificates.put(DomUtils.getNodeValue(certificateId), DomUtils.getNodeValue(certData));
					}
					
					// Only baselines that contain a certificates element are added, so one with
					// just a devicetype does not appear in the set.
					baselineCertificates.add(baselineCertificate);
				}				
				
			}
		}
	}

	public Set<BaselineCertificate> getCertificates () {
		return baselineCertificates;
	}
}

/*
 * Holds one certificate of a device type, with its id, its public data and a display name read
 * once from the subject of the PKCS7 data at construction. Clearing the data later leaves the id
 * and name in place.
 */
package com.ralvenex.pdmgui.model.baselines;

import com.ralvenex.pdmgui.model.certificates.CertificateParser;

public class BaselineCertificate {

	private final String deviceType;
	private final String certificateId;
	private final String displayName;
	private String certificatePublicData;


	public BaselineCertificate(final String certType, final String certId, final String certPublicData) {

		deviceType = certType;
		certificateId = certId;
		certificatePublicData = certPublicData;
		CertificateParser parser = new CertificateParser();
		// Data that fails to parse gives an empty display name.
		if (!parser.parsePKCS7(certificatePublicData)) {
			displayName = "";
		} else {
			displayName = parser.getSubjectName();
		}
	}


	public void clearCertificate() {
		certificatePublicData = null;
	}


	public String getDeviceType() {
		return deviceType;
	}


	public String getCertificateId() {
		return certificateId;
	}


	public String getCertificatePublicData() {
		return certificatePublicData;
	}


	public String getCertificateDisplayName() {
		return displayName;
	}


	/**
	 * Both null and empty data count as no data.
	 */
	public boolean hasData() {
		return ((certificatePublicData != null) && (!certificatePublicData.isEmpty()));
	}

}

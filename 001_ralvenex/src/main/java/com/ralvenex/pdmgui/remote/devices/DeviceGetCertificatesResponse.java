/*
 * Reply to a device certificate request; all parsing and accessors come from the certificate-get
 * response type it extends.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.remote.keyvalue.CertificateGetResponse;

import org.w3c.dom.Element;

public class DeviceGetCertificatesResponse extends CertificateGetResponse {

	public DeviceGetCertificatesResponse(Element response) {
		super(response);
	}

}

/*
 * Certificates returned for a vsim, parsed entirely by the inherited certificate-get response.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.remote.keyvalue.CertificateGetResponse;

import org.w3c.dom.Element;

public class VsimGetCertificatesResponse extends CertificateGetResponse {

	public VsimGetCertificatesResponse(Element data) {
		super(data);
	}
}

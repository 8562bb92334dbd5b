/*
 * Builds a save-certificate request that nests a "portable" element holding the vsim id, the
 * symbolic name and the certificate as text under a "data" element appended to the request root.
 * All three values come from the constructor, so the object is fully set up once built.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VsimSaveCertificateRequest extends AbstractRequest {

	private final long vsimId;
	private final String symbolicName;
	/**
	 * Stored by reference, not copied, so changes the caller makes to the array before dataToXml
	 * runs end up in the encoded output.
	 */
	private byte[] certificate;
	
	public VsimSaveCertificateRequest(long vsimId, String symbolicName, byte[] certificate) {
		this.vsimId = vsimId;
		this.symbolicName = symbolicName;
		this.certificate  = certificate;
	}

	@Override
	protected void dataToXml(Node requestRoot) {
		Document requestDoc = requestRoot.getOwnerDocument();
		
		Element parentNode = requestDoc.createElement("data");
		Element portable   = requestDoc.createElement("portable");
		Element id         = requestDoc.createElement("id");
		Element name       = requestDoc.createElement("symbolic_name");
		Element cert       = requestDoc.createElement("certdata");

		id.appendChild(requestDoc.createTextNode(String.valueOf(vsimId)));
		name.appendChild(requestDoc.createTextNode(symbolicName));
		
		
		// The raw certificate bytes are turned into Base64 text so binary data can sit in an XML
		// text node; 8 is passed as the helper's options argument.
		cert.appendChild(requestDoc.createTextNode(Base64.encodeBytes(certificate, 8)));
		
		portable.appendChild(id);
		portable.appendChild(name);
		portable.appendChild(cert);
		
		parentNode.appendChild(portable);
		requestRoot.appendChild(parentNode);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.VSIM_SAVE_CERTIFICATE;
	}

}

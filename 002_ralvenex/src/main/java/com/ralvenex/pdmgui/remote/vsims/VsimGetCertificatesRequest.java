/*
 * Requests the certificates of one vsim. It extends CertificateGetRequest but writes its own data
 * element, data/portable/id, carrying the vsim id fixed at construction, and it reports the
 * VSIM_GET_CERTIFICATES activity.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.keyvalue.CertificateGetRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VsimGetCertificatesRequest extends CertificateGetRequest {

	private final long vsimId;

	public VsimGetCertificatesRequest(long vsimId) {
		this.vsimId = vsimId;
	}

	@Override
	protected void dataToXml( Node activityNode ) {
		Document doc = activityNode.getOwnerDocument();

		Element dataTag = doc.createElement("data");

		Element portableTag1 = doc.createElement("portable");

		Element id1 = doc.createElement("id");
		// The id is written in decimal, so a vsim id of 42 becomes the text "42".
		id1.appendChild( doc.createTextNode( Long.toString(vsimId) ) );
		portableTag1.appendChild( id1 );

		dataTag.appendChild( portableTag1 );

		activityNode.appendChild( dataTag );
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.VSIM_GET_CERTIFICATES;
	}
}

/*
 * Builds the request for the BASELINE_GET_CERTIFICATES activity. As in the cancel request,
 * dataToXml only appends an empty data element, so no id or filter is sent.
 */
package com.ralvenex.pdmgui.remote.baselines;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BaselineGetCertificatesRequest extends AbstractRequest {
	
	@Override
	protected void dataToXml(Node root) {
		Document doc = root.getOwnerDocument();
	
		// create data-section
		Element data = doc.createElement("data");
		
		root.appendChild(data);
	}
	
	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.BASELINE_GET_CERTIFICATES;
	}
}

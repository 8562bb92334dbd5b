/*
 * Builds an unlock request holding a single vsim id under "data"/"portable"/"id".
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Requests unlock for a certain vsim 
 */
public class VsimUnlockRequest extends AbstractRequest {

	/**
	 * Defaults to 0 when setVsim is not called, and unlike VsimSaveRequest it is always written,
	 * so the request would carry an id of "0".
	 */
	private long vsim;
	
	@Override
	protected void dataToXml(Node requestRoot) {
		
		Document requestDoc = requestRoot.getOwnerDocument();

		Element portable = requestDoc.createElement("portable");
		Element id = requestDoc.createElement("id");
		
		id.appendChild(requestDoc.createTextNode(String.valueOf(vsim)));
		portable.appendChild(id);
		
		Element data = requestDoc.createElement("data");
		data.appendChild(portable);
		
		requestRoot.appendChild(data);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.VSIM_UNLOCK;
	}

	public void setVsim(long vsim) {
		this.vsim = vsim;
	}

}

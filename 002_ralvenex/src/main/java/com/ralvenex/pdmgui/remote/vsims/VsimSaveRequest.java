/*
 * Serialises a single vsim id into a "data"/"portable"/"id" element for the save activity.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Saves an existing or new VSIM activation in PDM. 
 */
public class VsimSaveRequest extends AbstractRequest {

	private long vsimId;
	
	@Override
	protected void dataToXml(Node requestRoot) {
		
		Document requestDoc = requestRoot.getOwnerDocument();
		
		Element parentNode = requestDoc.createElement("data");
		
		Element portable = requestDoc.createElement("portable");
		Element id       = requestDoc.createElement("id");

		// Zero, the default when setVsimId is never called, leaves the id element empty:
		// setVsimId(42) gives an id of 42, while no call gives an empty id.
		if ( vsimId != 0 ) {
			id.appendChild(requestDoc.createTextNode(String.valueOf(vsimId)));
		}
		
		portable.appendChild(id);
		parentNode.appendChild(portable);
		requestRoot.appendChild(parentNode);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.VSIM_SAVE;
	}

	public void setVsimId(long vsimId) {
		this.vsimId = vsimId;
	}

}

/*
 * Builds a baseline-run request for one device: the constructor stores the device id, and
 * dataToXml writes that id as the only field inside a data element, tagged BASELINE_RUN.
 */
package com.ralvenex.pdmgui.remote.baselines;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BaselineRunRequest extends AbstractRequest{

	private String deviceId;
	
	public BaselineRunRequest(String deviceId){
		this.deviceId = deviceId;
	}
	
	/**
	 * Appends data with one deviceid child holding the stored id, e.g. id A7 gives data, then
	 * deviceid with text A7.
	 */
	protected void dataToXml(Node body) {
		Document doc = body.getOwnerDocument();
		Element data = doc.createElement("data");
		Element assetid = doc.createElement("deviceid");
		assetid.appendChild(doc.createTextNode(this.deviceId));
		data.appendChild(assetid);
		
		body.appendChild(data);
	}
	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.BASELINE_RUN;
	}

}

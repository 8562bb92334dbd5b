/*
 * Builds a DEVICE_DELETE request for several devices at once: setDevices supplies the list, and
 * dataToXml emits one portable element per entry, in list order, inside a single portablelist
 * under data.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DeviceDeleteRequest extends AbstractRequest {
	
	private Vector<HashMap<String,String>> devices;
	
	/**
	 * Must be called before the body is built; dataToXml iterates this list, so a null list throws
	 * a NullPointerException.
	 */
	public void setDevices(Vector<HashMap<String,String>> devices){
		this.devices = devices;
	}

	protected void dataToXml(Node body) {
		Document document= body.getOwnerDocument();
		Element portableList = document.createElement("portablelist");
		
		for(HashMap<String,String> device : devices){
			Element assetidElement = document.createElement("deviceid");
			// Only the deviceid key of each map is read, and any other keys are ignored; an empty
			// list still yields an empty portablelist.
			assetidElement.appendChild(document.createTextNode(device.get("deviceid")));
					
			Element portableEL = document.createElement("portable");
			portableEL.appendChild(assetidElement);
			portableList.appendChild(portableEL);
		}
		Element dataElement = document.createElement("data");
		dataElement.appendChild(portableList);
		body.appendChild(dataElement);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.DEVICE_DELETE;
	}
	
}

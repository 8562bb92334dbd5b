/*
 * Builds the request that cancels a lock on a list of devices. The data element holds an event
 * element with eventType and a devices element with one id per device, taken from each map's
 * deviceid entry. setDevices must be called before serialising, because dataToXml iterates the
 * list it stores.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DeviceLockCancelRequest extends AbstractRequest {
	
	private Vector<HashMap<String, String>> devices;
	private int eventType;

	public void setDevices(Vector<HashMap<String,String>> devices) {
		this.devices = devices;
	}
	
	@Override
	protected void dataToXml(Node root) {
		Document doc = root.getOwnerDocument();
	
        // create data-section
        Element data = doc.createElement("data");
        
        // add event type
        Element event = doc.createElement("event");
        event.appendChild(doc.createTextNode(Integer.toString(eventType)));
        data.appendChild(event);

		
		
		// create list of devices
		Element list = doc.createElement("devices");
		
		for (HashMap<String, String> device : devices) {
			Element myRemoveElement = doc.createElement("id");
			// Only the deviceid entry of each map is sent and other keys are ignored; the ids keep
			// the Vector's order.
			myRemoveElement.appendChild(doc.createTextNode(device.get("deviceid")));
			list.appendChild(myRemoveElement);
		}
		
		data.appendChild(list);
	
		root.appendChild(data);
	}
	
	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.DEVICE_LOCK_CANCEL;
	}
}

/*
 * Builds the device lock request. Setters collect the state type, timestamp, password, message and
 * device list. dataToXml writes each optional value only when it differs from its default of 0 or
 * empty, followed by a devices list of ids. setDevices resets password and text to empty, so it
 * must be called before setPassword and setText or their values are lost.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DeviceLockRequest extends AbstractRequest {
	
	private Vector<HashMap<String, String>> devices;
	private int stateType = 0;
	private long timestamp = 0;
	private String password;
	private String text;

	public void setDevices(Vector<HashMap<String,String>> devices) {
		this.devices = devices;
		this.password = new String("");
		this.text = new String("");
	}

	public void setStateType(int stateType) {
		this.stateType = stateType;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * The char array is copied into a new String, so clearing the array afterwards does not change
	 * what is sent.
	 */
	public void setPassword(char[] password) {
		this.password = new String(password);
	}

	public void setText(String text) {
		this.text = text;
	}


	
	
	@Override
	protected void dataToXml(Node root) {
		Document doc = root.getOwnerDocument();
	
		// create data-section
		Element data = doc.createElement("data");
		
		// add stateType
		if (stateType != 0) {
			// A stateType of 0 is treated as unset and left out. The timestamp below follows the
			// same rule, so a timestamp of 0 can never be sent.
			Element state = doc.createElement("state");
			state.appendChild(doc.createTextNode(Integer.toString(stateType)));
			data.appendChild(state);
		}
		
		// add timestamp
		if (timestamp != 0) {
			Element myTimestamp = doc.createElement("timestamp");
			myTimestamp.appendChild(doc.createTextNode(Long.toString(timestamp)));
			data.appendChild(myTimestamp);
		}
		
		// add password
		if (!"".equals(password)) {
			Element myPassword = doc.createElement("password");
			myPassword.appendChild(doc.createTextNode(password));
			data.appendChild(myPassword);
		}
		
		// add message
		if (!"".equals(text)) {
			Element myText = doc.createElement("text");
			myText.appendChild(doc.createTextNode(text));
			data.appendChild(myText);
		}
		
		// create list of devices
		Element list = doc.createElement("devices");
		
		for (HashMap<String, String> device : devices) {
			// Ids follow the Vector's order and come only from each map's deviceid entry.
			Element myRemoveElement = doc.createElement("id");
			myRemoveElement.appendChild(doc.createTextNode(device.get("deviceid")));
			list.appendChild(myRemoveElement);
		}
		
		data.appendChild(list);
	
		root.appendChild(data);
	}
	
	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.DEVICE_LOCK;
	}
}

/*
 * Parses a device subscription reply into an operation string and a list of device maps. Devices
 * are read only when at least one operation element exists; otherwise both the operation and the
 * list stay empty.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeviceSubscriptionResponse extends AbstractResponse {

	private String operation;
	private Vector<HashMap<String, String>> devices;

	public DeviceSubscriptionResponse(Element response) {
		super(response);
	}

	@Override
	public void parseXml(Element xml) {
		operation = ""; //default
		devices = new Vector<HashMap<String, String>>();
		NodeList operationNL = xml.getElementsByTagName("operation");
		if( operationNL.getLength() > 0){
			Node operationN = operationNL.item(0);
			operation = DomUtils.getNodeValue(operationN);
			// The child nodes of each p element, text nodes included, become one map from node
			// name to value, and later duplicates overwrite earlier ones.
			NodeList portableListNL = xml.getElementsByTagName("p");
			for(int i = 0; i < portableListNL.getLength();i++){
				NodeList portableNL = portableListNL.item(i).getChildNodes();
				HashMap<String,String> device = new HashMap<String,String>();
				
				for(int j = 0; j < portableNL.getLength(); j++){
					device.put(
							portableNL.item(j).getNodeName(), 
							DomUtils.getNodeValue(portableNL.item(j)));
				}
				devices.add(device);
			}
		}
	}

	public String getOperation() {
		return operation;
	}
	
	public Vector<HashMap<String, String>> getDeviceList(){
		return devices;
	}

}

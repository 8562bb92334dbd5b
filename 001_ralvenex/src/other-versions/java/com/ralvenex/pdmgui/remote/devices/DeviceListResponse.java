/*
 * Parses a device list reply. parseXml reads the first maxdevices element as an integer and turns
 * the child nodes of each p element into a map from node name to value, which getDeviceList and
 * getMaxDevices then return.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeviceListResponse extends AbstractResponse {

	private String operation;
	private int maxDevices;
	private Vector<HashMap<String, String>> devices;

	public DeviceListResponse(Element response) {
		super(response);
	}

	@Override
	public void parseXml(Element xml) {
		devices = new Vector<HashMap<String, String>>();

		NodeList maxdevicesNL = xml.getElementsByTagName("maxdevices");


		// Text that is not an integer, e.g. abc, sets the limit to 0, while 25 gives 25.
		try {
			maxDevices =  Integer.parseInt(DomUtils.getNodeValue(maxdevicesNL.item(0)));
		} catch (NumberFormatException nfe){
			maxDevices  = 0; 
		}

		NodeList portableListNL = xml.getElementsByTagName("p");
		for(int i = 0; i < portableListNL.getLength();i++){
			NodeList portableNL = portableListNL.item(i).getChildNodes();
			HashMap<String,String> device = new HashMap<String,String>();
			
			// getChildNodes returns text nodes as well as elements, and a later child with the
			// same name overwrites an earlier one in the map.
			for(int j = 0; j < portableNL.getLength(); j++){
				device.put(portableNL.item(j).getNodeName(), 
						DomUtils.getNodeValue(portableNL.item(j)));
			}
			devices.add(device);
		}
	}

	public String getOperation() {
		return operation;
	}
	
	public Vector<HashMap<String, String>> getDeviceList(){
		return devices;
	}
	
	public int getMaxDevices(){
		return maxDevices;
	}
}

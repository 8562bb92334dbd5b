/*
 * Builds a DEVICE_ENABLE request that switches a batch of devices on or off together. The
 * constructor fixes the device list and a single flag; dataToXml writes one enable element for the
 * whole batch, followed by a portablelist with one portable per device.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DeviceEnableRequest extends AbstractRequest {
	
	private final List<Map<String, String>> devices;
	private final boolean enable;

	public DeviceEnableRequest(List<Map<String, String>> devices, boolean enable){
		this.devices = devices;
		this.enable = enable;
	}
	
	@Override
	protected void dataToXml(Node body) {
		Document xml= body.getOwnerDocument();

		// data (1)
		Element data = xml.createElement("data");

		// portablelist (1)
		Element portableList = xml.createElement("portablelist");

		// enable (1)
		Element enableElement = xml.createElement("enable");
		// The flag is written as the lower-case text true or false.
		enableElement.appendChild(xml.createTextNode(enable? "true":"false"));

		// portable (1...n)
		for (Map<String,String> device : devices) {
			Element portableElement = xml.createElement("portable");

			// deviceid (1)
			Element deviceidElement = xml.createElement("deviceid");
			// Only the deviceid entry of each map is written; any other keys are ignored.
			deviceidElement.appendChild(
					xml.createTextNode(device.get("deviceid")));
			
			portableElement.appendChild(deviceidElement);
			portableList.appendChild(portableElement);
		}

		// Although it is appended after the loop, enable is the first child of data and comes
		// before portablelist.
		data.appendChild(enableElement);
		data.appendChild(portableList);
		
		body.appendChild(data);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.DEVICE_ENABLE;
	}

}

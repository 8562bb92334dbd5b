/*
 * Builds a DEVICE_SAVE_PARAMETERS request for one device. The constructor fixes the device id and
 * a map from parameter names to values. dataToXml writes the id inside portable and, beside it
 * under data, a parameters element with one parameter per map entry.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DeviceSaveParametersRequest extends AbstractRequest {

	final private String deviceId;
	final private Map<String, String> parameters;

	
	public DeviceSaveParametersRequest(String deviceId,Map<String, String> parameters){
		this.deviceId = deviceId;
		this.parameters = parameters;
	}

	protected void dataToXml(Node body) {
		Document doc = body.getOwnerDocument();
		Element data = doc.createElement("data");
		Element portable = doc.createElement("portable");
		Element deviceidEL = doc.createElement("deviceid");
		Element parametersEL = doc.createElement("parameters");
		
		deviceidEL.appendChild(doc.createTextNode(this.deviceId));
		
		// Each entry becomes symbolic_name and then value; e.g. volume mapped to 5 gives a
		// parameter holding symbolic_name volume and value 5. Entries follow the map's own
		// iteration order, and an empty map yields an empty parameters element.
		for(String parameterId : parameters.keySet()){
			Element parameterEL = doc.createElement("parameter");
			Element parameterIdEL = doc.createElement("symbolic_name");
			Element valueEL = doc.createElement("value");
			
			parameterIdEL.appendChild(doc.createTextNode(parameterId));
			valueEL.appendChild(doc.createTextNode(parameters.get(parameterId)));
			
			parameterEL.appendChild(parameterIdEL);
			parameterEL.appendChild(valueEL);
			
			parametersEL.appendChild(parameterEL);
		}
		

		portable.appendChild(deviceidEL);
		data.appendChild(portable);
		data.appendChild(parametersEL);
		body.appendChild(data);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.DEVICE_SAVE_PARAMETERS;
	}
		
}

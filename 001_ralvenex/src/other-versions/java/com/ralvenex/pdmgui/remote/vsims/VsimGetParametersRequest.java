/*
 * Builds a request for a vsim's parameters, optionally narrowed to named ones. The constructor
 * fixes the vsim and device type and starts an empty name list, which setSpecificParameters
 * replaces and addSpecificParameters extends. dataToXml writes an editparameter operation plus a
 * portable element holding devicetype, callno and one parameter per name.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.keyvalue.ParameterGetRequest;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VsimGetParametersRequest extends ParameterGetRequest {

	private static final String EDITPARAMETER = "editparameter";
	public static final String DEVICE_TYPE = "devicetype";
	public static final String CALL_NO = "callno";
	public static final String PARAMETERS = "parameters";
	public static final String PARAMETER = "parameter";
	private String vsimId;
	private String deviceType;
	private ArrayList<String> specificParameters;
	
	public VsimGetParametersRequest(String vsimId, String deviceType) {
		this.vsimId = vsimId;
		this.deviceType = deviceType;
		specificParameters = new ArrayList<String>();
	}

	@Override
	protected void dataToXml(Node node) {
		Document doc = node.getOwnerDocument();
		Element data = doc.createElement("data");
		Element portable = doc.createElement("portable");
		Element operation = doc.createElement("operation");
		Element deviceType = doc.createElement(DEVICE_TYPE);
		Element callNo = doc.createElement(CALL_NO);
		Element parameters = doc.createElement(PARAMETERS);
		operation.appendChild(doc.createTextNode(EDITPARAMETER));
		deviceType.appendChild(doc.createTextNode(this.deviceType));
		callNo.appendChild(doc.createTextNode(vsimId));
		portable.appendChild(deviceType);
		portable.appendChild(callNo);
		// parameters
		Element parameter;
		// With no names the parameters element is still sent, only empty; names a and b give two
		// parameter children in list order.
		for(String parm : specificParameters) {
			parameter = doc.createElement(PARAMETER);
			parameter.appendChild(doc.createTextNode(parm));
			parameters.appendChild(parameter);
		}
		portable.appendChild(parameters);
		data.appendChild(operation);
		data.appendChild(portable);
		node.appendChild(data);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.VSIM_GET_PARAMETERS;
	}
	
	public void setSpecificParameters(String[] names) {
		// Replaces the list outright, so names added earlier are dropped, and unlike
		// addSpecificParameters it does not skip duplicates.
		specificParameters = new ArrayList<String>(names.length);
		for (String name:names) {
			specificParameters.add(name);
		}
	}
	
	public void addSpecificParameters(String name) {
		// The contains check keeps names added this way free of repeats, at the cost of a linear
		// scan per call.
		if (!specificParameters.contains(name)) {
			specificParameters.add(name);
		}
	}
}

/*
 * Request for a single definition selected by device type and parameter version, built directly on
 * AbstractRequest and tagged DEFINITION_GET. dataToXml writes the two values into a data element
 * under the node it receives.
 */
package com.ralvenex.pdmgui.remote.filehandling.definitions;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DefinitionGetRequest extends AbstractRequest {

	private String deviceType;

	private String parameterVersion;

	/**
	 * Produces <data><devicetype>…</devicetype><parameterversion>…</parameterversion></data>. The
	 * field values are read at this point, so the setters must run first to be included.
	 */
	@Override
	protected void dataToXml(Node parent) {
		Document document = parent.getOwnerDocument();
		Element dataNode = document.createElement("data");

		Element deviceTypeNode = document.createElement("devicetype");
		Element parameterVersionNode = document.createElement("parameterversion");
		
		deviceTypeNode.appendChild(document.createTextNode(deviceType));
		parameterVersionNode.appendChild(document.createTextNode(parameterVersion));
		
		dataNode.appendChild(deviceTypeNode);
		dataNode.appendChild(parameterVersionNode);
		parent.appendChild(dataNode);
	}

	public void setDeviceType(String deviceType){
		this.deviceType = deviceType;
	}

	public void setParameterVersion(String parameterVersion){
		this.parameterVersion = parameterVersion;
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.DEFINITION_GET;
	}

}

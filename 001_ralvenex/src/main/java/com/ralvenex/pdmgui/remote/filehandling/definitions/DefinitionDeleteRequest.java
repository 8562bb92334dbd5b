/*
 * Builds a delete request for a definition identified by device type and parameter version, and
 * reports the DEFINITION_DELETE activity id. dataToXml adds a data element holding both values to
 * the node it is given. FileDeleteRequest provides the rest of the request.
 */
package com.ralvenex.pdmgui.remote.filehandling.definitions;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.filehandling.FileDeleteRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DefinitionDeleteRequest extends FileDeleteRequest {

	private String deviceType;
	private String parameterVersion;

	/**
	 * Appends <data><devicetype/><parameterversion/></data> under parent, with device type first
	 * because of the append order. The fields are read only when this runs, so both setters must
	 * be called before serialization for their values to appear.
	 */
	@Override
	protected void dataToXml(Node parent) {
		Document document = parent.getOwnerDocument();
		Element dataNode = document.createElement("data");

		Element deviceTypeNode = document.createElement("devicetype");
		deviceTypeNode.appendChild(document.createTextNode(deviceType));
		Element parameterVersionNode = document.createElement("parameterversion");
		parameterVersionNode.appendChild(document.createTextNode(parameterVersion));
		
		dataNode.appendChild(deviceTypeNode);
		dataNode.appendChild(parameterVersionNode);
		parent.appendChild(dataNode);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.DEFINITION_DELETE;
	}

	public void setDeviceType(String deviceType){
		this.deviceType = deviceType;
	}

	public void setParameterVersion(String parameterVersion){
		this.parameterVersion = parameterVersion;
	}

}

package com.ralvenex.pdmgui.remote.filehandling.definitions;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Request to PDM to export definition files.
 * 
 * Expects data: - devicetype - parameterversion
 * 
 * 
 */
public class DefinitionGetRequest extends AbstractRequest {

	/** Type of the device. */
	private String deviceType;

	/** Parameter version of the device type. */
	private String parameterVersion;
	
	/**
	 * Constructor.
	 * 
	 * @param deviceType the device type
	 * @param parameterVersion the parameter version
	 */
	public DefinitionGetRequest(final String deviceType, final String parameterVersion) {
		// Both values are written as text nodes later, so neither should be null.
		this.deviceType = deviceType;
		this.parameterVersion = parameterVersion;
	}
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralvenex.pdmgui.remote.AbstractRequest#dataToXml()
	 */
	@Override
	protected void dataToXml(final Node requestNode) {
		final Document document = requestNode.getOwnerDocument();

		// Produces data/devicetype then data/parameterversion, in that order.
		final Element dataNode = document.createElement("data");
		final Element deviceTypeNode = document.createElement("devicetype");
		final Element parameterVersionNode = document.createElement("parameterversion");
		
		deviceTypeNode.appendChild(document.createTextNode(deviceType));
		parameterVersionNode.appendChild(document.createTextNode(parameterVersion));

		dataNode.appendChild(deviceTypeNode);
		dataNode.appendChild(parameterVersionNode);

		requestNode.appendChild(dataNode);
	}


	/* (non-Javadoc)
	 * @see com.ralvenex.pdmgui.remote.AbstractRequest#getActivityId()
	 */
	@Override
	protected ActivityConstants getActivityId() {
		// This activity id decides how the request is dispatched.
		return ActivityConstants.DEFINITION_GET;
	}
}

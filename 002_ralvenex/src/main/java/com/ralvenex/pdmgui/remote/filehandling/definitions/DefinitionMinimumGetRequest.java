/*
 * Builds the request that asks for the minimum definition data of one device type. dataToXml
 * appends a data element holding a single devicetype child to the given request node, and
 * getActivityId names the activity as DEFINITION_MINIMUM_GET.
 */
package com.ralvenex.pdmgui.remote.filehandling.definitions;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Request to PDM for minimum definition data.
 * 
 * Expects data: - devicetype
 * 
 * 
 */
public class DefinitionMinimumGetRequest extends AbstractRequest {

	/** Type of device. */
	private String deviceType;
	
	/**
	 * Constructor.
	 * 
	 * @param deviceType
	 *            device type
	 */
	public DefinitionMinimumGetRequest(final String deviceType) {
		this.deviceType = deviceType;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralvenex.pdmgui.remote.AbstractRequest#dataToXml()
	 */
	@Override
	protected void dataToXml(final Node requestNode) {
		// Elements are created through the request node's own document, because DOM refuses to
		// append nodes made by a different document.
		final Document document = requestNode.getOwnerDocument();

		final Element dataNode = document.createElement("data");
		final Element deviceTypeNode = document.createElement("devicetype");
		
		deviceTypeNode.appendChild(document.createTextNode(deviceType));

		dataNode.appendChild(deviceTypeNode);

		// The data element is attached only after its child has been filled in.
		requestNode.appendChild(dataNode);
	}


	/* (non-Javadoc)
	 * @see com.ralvenex.pdmgui.remote.AbstractRequest#getActivityId()
	 */
	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.DEFINITION_MINIMUM_GET;
	}
}

/*
 * Builds the request body for the SETTINGS_GET activity. dataToXml appends a data element holding
 * empty userid and password elements under the supplied node. That node must belong to a document,
 * because its owner document creates the new elements.
 */
package com.ralvenex.pdmgui.remote.settings;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SettingsListRequest extends AbstractRequest {
	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.SETTINGS_GET;
	}

	@Override
	protected void dataToXml(Node node) {
		Document doc = node.getOwnerDocument();

		Element dataElem = doc.createElement("data");
		Element useridElem = doc.createElement("userid");
		Element passwdElem = doc.createElement("password");

		dataElem.appendChild(useridElem);
		dataElem.appendChild(passwdElem);
		node.appendChild(dataElem);
	}
}

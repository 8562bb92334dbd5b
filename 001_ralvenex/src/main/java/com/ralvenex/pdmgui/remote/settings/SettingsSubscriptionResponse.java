/*
 * Extends the settings list parse with an operation string. parseXml takes the text of the first
 * operation element found anywhere under the data element, or "" if there is none, and then lets
 * the parent fill the settings map.
 */
package com.ralvenex.pdmgui.remote.settings;

import com.ralvenex.util.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SettingsSubscriptionResponse extends SettingsListResponse {
	private String _operation;

	public SettingsSubscriptionResponse(Element responseElement) {
		super(responseElement);
	}

	@Override
	public void parseXml(Element xmlDataElem) {
		_operation = "";

		NodeList operationNodes = xmlDataElem.getElementsByTagName("operation");
		if (operationNodes.getLength() > 0)
			_operation = DomUtils.getNodeValue(operationNodes.item(0));

		super.parseXml(xmlDataElem);
	}

	public String getOperation() {
		return _operation;
	}
}

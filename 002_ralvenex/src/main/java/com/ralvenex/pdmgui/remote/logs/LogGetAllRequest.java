/*
 * Builds a LOG_GET_ALL request for one device: dataToXml appends data/logs/deviceid holding the id
 * passed to the constructor.
 */
package com.ralvenex.pdmgui.remote.logs;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Get all logs
 */
public class LogGetAllRequest extends AbstractRequest {

	private String deviceId;

	public LogGetAllRequest(String deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	protected void dataToXml(Node node) {
		Document document = node.getOwnerDocument();
		Element data = document.createElement("data");
		Element logs = document.createElement("logs");
		Element deviceid = document.createElement("deviceid");

		// createTextNode treats the id as plain text, so a character such as < is escaped when the
		// document is serialized instead of being read as markup.
		deviceid.appendChild(document.createTextNode(deviceId));

		logs.appendChild(deviceid);
		data.appendChild(logs);
		node.appendChild(data);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.LOG_GET_ALL;
	}
}

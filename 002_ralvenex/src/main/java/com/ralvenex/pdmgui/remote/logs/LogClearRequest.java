/*
 * Builds a LOG_CLEAR request that lists log ids. Callers add ids with addLog, and dataToXml then
 * writes each one as a data/logs/log/id element under the given node.
 */
package com.ralvenex.pdmgui.remote.logs;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LogClearRequest extends AbstractRequest {
	private Set<String> logIds;

	public LogClearRequest() {
		logIds = new HashSet<String>();
	}

	@Override
	protected void dataToXml(Node node) {
		Document document = node.getOwnerDocument();

		Element data = document.createElement("data");
		Element logs = document.createElement("logs");

		// The ids are held in a HashSet, which drops duplicates and leaves their order in the XML
		// unspecified; if no ids were added, an empty logs element is still written.
		for (String id : logIds) {
			Element log = document.createElement("log");

			Element idNode = document.createElement("id");
			idNode.appendChild(document.createTextNode(id));

			log.appendChild(idNode);
			logs.appendChild(log);
		}

		data.appendChild(logs);
		node.appendChild(data);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.LOG_CLEAR;
	}

	public void addLog(String logId) {
		logIds.add(logId);
	}

}

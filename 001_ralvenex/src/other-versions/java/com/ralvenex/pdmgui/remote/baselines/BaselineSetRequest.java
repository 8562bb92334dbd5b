/*
 * Builds the BASELINE_SET request from the set of baseline maps passed to setBaseLines. Each map
 * becomes a baseline element whose children are named after the map keys and hold the mapped
 * values, all inside a baselines element under data.
 */
package com.ralvenex.pdmgui.remote.baselines;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BaselineSetRequest extends AbstractRequest{

	private Set<Map<String, String>> baselines;

	public void setBaseLines(Set<Map<String, String>> baselines){
		this.baselines= baselines;
	}

	protected void dataToXml(Node body) {
		Document document= body.getOwnerDocument();
		Element data = document.createElement("data");
		Element baselinesElement = document.createElement("baselines");

		for (Map<String,String> baseline : baselines) {
			Element baselineElement = document.createElement("baseline");
			for (String key : baseline.keySet()) {
				// Each key becomes a tag name and must be a valid XML name, or createElement
				// throws; e.g. name mapped to b1 yields a name element holding b1.
				Element baselineTE = document.createElement(key);
				baselineTE.appendChild(document.createTextNode(baseline.get(key)));
				baselineElement.appendChild(baselineTE);
			}
			baselinesElement.appendChild(baselineElement);
		}
		data.appendChild(baselinesElement);
		body.appendChild(data);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.BASELINE_SET;
	}

}

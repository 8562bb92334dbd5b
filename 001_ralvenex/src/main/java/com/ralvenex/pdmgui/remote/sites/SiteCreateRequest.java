/*
 * Holds a site id, description and prefix set through the setters. For the SITE_CREATE activity,
 * dataToXml writes them as siteid, sitedescription and prefix text elements inside one data
 * element under the given node.
 */
package com.ralvenex.pdmgui.remote.sites;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SiteCreateRequest extends AbstractRequest {
	private String _siteId;
	private String _description;
	private String _prefix;

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.SITE_CREATE;
	}

	public void setSiteId(String siteId) {
		_siteId = siteId;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public void setPrefix(String prefix) {
		_prefix = prefix;
	}

	@Override
	protected void dataToXml(Node node) {
		Document doc = node.getOwnerDocument();

		Element dataElem = doc.createElement("data");
		Element siteIdElem = doc.createElement("siteid");
		Element descElem = doc.createElement("sitedescription");
		Element prefixElem = doc.createElement("prefix");

		siteIdElem.appendChild(doc.createTextNode(_siteId));
		descElem.appendChild(doc.createTextNode(_description));
		prefixElem.appendChild(doc.createTextNode(_prefix));

		// Appending in this order fixes the children's order in the sent document. The fields are
		// read only now, so every setter must run before the request is serialized.
		dataElem.appendChild(siteIdElem);
		dataElem.appendChild(descElem);
		dataElem.appendChild(prefixElem);

		node.appendChild(dataElem);
	}
}

/*
 * Sends the SITE_DELETE activity with one siteid element inside a data element appended to the
 * supplied node. The siteid element holds the id given to setSiteId.
 */
package com.ralvenex.pdmgui.remote.sites;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SiteDeleteRequest extends AbstractRequest {
	private String _siteId;

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.SITE_DELETE;
	}

	public void setSiteId(String siteId) {
		_siteId = siteId;
	}

	@Override
	protected void dataToXml(Node node) {
		Document doc = node.getOwnerDocument();

		Element dataElem = doc.createElement("data");
		Element siteNameElem = doc.createElement("siteid");

		// The id is read when dataToXml runs, so setSiteId must be called before the request is
		// turned into XML.
		siteNameElem.appendChild(doc.createTextNode(_siteId));

		dataElem.appendChild(siteNameElem);

		node.appendChild(dataElem);
	}
}

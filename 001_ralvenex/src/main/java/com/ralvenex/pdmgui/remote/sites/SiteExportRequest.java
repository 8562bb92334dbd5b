/*
 * Asks for the SITE_EXPORT activity for one site. dataToXml puts a siteid element, holding the
 * text passed to setSiteId, inside a data element under the given node. The field is read only
 * then, so the id must be set first.
 */
package com.ralvenex.pdmgui.remote.sites;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SiteExportRequest extends AbstractRequest {
	private String _siteId;

	public void setSiteId(String siteId) {
		_siteId = siteId;
	}

	@Override
	protected void dataToXml(Node node) {
		Document doc = node.getOwnerDocument();

		Element dataElem = doc.createElement("data");
		Element siteIdElem = doc.createElement("siteid");

		siteIdElem.appendChild(doc.createTextNode(_siteId));

		dataElem.appendChild(siteIdElem);
		node.appendChild(dataElem);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.SITE_EXPORT;
	}
}

/*
 * Requests the SITE_LIST activity with an empty data element, so the body carries no parameters.
 * The node passed in must belong to a document.
 */
package com.ralvenex.pdmgui.remote.sites;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SiteListRequest extends AbstractRequest {
	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.SITE_LIST;
	}

	@Override
	protected void dataToXml(Node node) {
		Document doc = node.getOwnerDocument();
		node.appendChild(doc.createElement("data"));
	}
}

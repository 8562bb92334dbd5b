/*
 * Requests the list of templates. The payload is only an empty data element appended to the root,
 * and the activity is TEMPLATE_LIST, so the request carries no filter.
 */
package com.ralvenex.pdmgui.remote.templates;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TemplateListRequest extends AbstractRequest {

	public TemplateListRequest() {
		super();
	}

	protected void dataToXml(Node root) {
		Document doc = root.getOwnerDocument();

		final Element data = doc.createElement("data");
		root.appendChild(data);
	}

	protected ActivityConstants getActivityId() {
		return ActivityConstants.TEMPLATE_LIST;
	}
}

/*
 * Builds a template delete request. Its payload is a data element holding one templateid element,
 * filled from setTemplateName, and the activity is TEMPLATE_DELETE.
 */
package com.ralvenex.pdmgui.remote.templates;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TemplateDeleteRequest extends AbstractRequest {

	private String templateName;

	public TemplateDeleteRequest() {
		super();
	}

	protected void dataToXml(Node root) {
		Document doc = root.getOwnerDocument();

		// The stored name is written as the templateid text, which gives the shape
		// root/data/templateid.
		final Element template = doc.createElement("templateid");
		template.appendChild(doc.createTextNode(templateName));

		final Element data = doc.createElement("data");
		data.appendChild(template);
		root.appendChild(data);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.TEMPLATE_DELETE;
	}

	public void setTemplateName(String name) {
		this.templateName = name;
	}
}

/*
 * Asks for one template's parameters. The payload has the same data/templateid shape as the delete
 * request and is filled from setTemplateName. The activity is TEMPLATE_GET.
 */
package com.ralvenex.pdmgui.remote.templates;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TemplateGetParametersRequest extends AbstractRequest {

	private String templateName;

	public TemplateGetParametersRequest() {
		super();
	}

	@Override
	protected void dataToXml(Node root) {
		Document doc = root.getOwnerDocument();

		// The name is read at the moment dataToXml runs, so setTemplateName has to be called
		// before then.
		final Element template = doc.createElement("templateid");
		template.appendChild(doc.createTextNode(templateName));

		final Element data = doc.createElement("data");
		data.appendChild(template);
		root.appendChild(data);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.TEMPLATE_GET;
	}

	/**
	 * Set the template name
	 * 
	 * @param name
	 */
	public void setTemplateName(String name) {
		this.templateName = name;
	}
}

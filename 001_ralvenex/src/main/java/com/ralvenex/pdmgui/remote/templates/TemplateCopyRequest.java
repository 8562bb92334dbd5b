/*
 * Builds the request for copying a template. The two setters store the source and target ids, and
 * dataToXml appends data/template/sourceid and targetid under the given root node. getActivityId
 * marks the request as TEMPLATE_COPY. The rename request reuses this whole payload and changes
 * only the activity.
 */
package com.ralvenex.pdmgui.remote.templates;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TemplateCopyRequest extends AbstractRequest {

	private String sourceTemplateId;
	private String targetTemplateId;

	/**
	 * The text nodes take whatever the id fields hold when this runs, so both setters must be
	 * called first. Every node is created through the root's owner document so it can be appended
	 * to that root.
	 */
	@Override
	protected void dataToXml(Node root) {
		Document doc = root.getOwnerDocument();

		final Element dataElement = doc.createElement("data");
		final Element templateElement = doc.createElement("template");
		final Element sourceElement = doc.createElement("sourceid");
		sourceElement.appendChild(doc.createTextNode(sourceTemplateId));
		final Element targetElement = doc.createElement("targetid");
		targetElement.appendChild(doc.createTextNode(targetTemplateId));
		templateElement.appendChild(sourceElement);
		templateElement.appendChild(targetElement);
		dataElement.appendChild(templateElement);
		root.appendChild(dataElement);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.TEMPLATE_COPY;
	}

	public void setSourceId(String sourceTemplateId) {
		this.sourceTemplateId = sourceTemplateId;
	}

	public void setTargetId(String targetTemplateId) {
		this.targetTemplateId = targetTemplateId;
	}
}

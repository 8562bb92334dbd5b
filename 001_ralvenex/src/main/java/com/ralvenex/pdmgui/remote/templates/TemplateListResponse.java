/*
 * Parses a template list reply into a Vector of Template records. Each record holds the device
 * type, parameter version and template id read from the children of one entry. parseXml resets the
 * vector on every call, and getTemplateList returns it. The subscription response reuses this
 * parsing after it has read its operation.
 */
package com.ralvenex.pdmgui.remote.templates;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TemplateListResponse extends AbstractResponse {

	private Vector<Template> templates;

	/**
	 * Plain holder filled only inside parseXml; a field stays null when its entry has no matching
	 * child element.
	 */
	public class Template {
		public String deviceType;
		public String parameterVersion;
		public String templateId;
	}

	public TemplateListResponse(Element root) {
		super(root);
	}

	@Override
	public void parseXml(Element root) {
		templates = new Vector<Template>();
		if (root.getElementsByTagName("templates").getLength() > 0) {
			final NodeList templatesList = root
					.getElementsByTagName("templates");
			// Parsing happens only when exactly one templates element exists anywhere below root.
			// For example, a second nested templates element gives a count of 2 and leaves the
			// list empty.
			if (templatesList.getLength() == 1) {
				final NodeList templateListForReal = templatesList.item(0)
						.getChildNodes();
				// Every element child becomes an entry; text nodes such as whitespace between
				// elements are skipped.
				for (int i = 0; i < templateListForReal.getLength(); ++i) {
					if (templateListForReal.item(i).getNodeType() != Node.ELEMENT_NODE)
						continue;
					Template template = new Template();
					final NodeList templatesFields = templateListForReal.item(i)
							.getChildNodes();
					// Child names are compared ignoring case, so DeviceType matches devicetype.
					// Text nodes and unknown names match no branch, and a repeated child
					// overwrites the earlier value.
					for (int k = 0; k < templatesFields.getLength(); ++k) {
						if (templatesFields.item(k).getNodeName()
								.equalsIgnoreCase("devicetype"))
							template.deviceType = DomUtils
									.getNodeValue(templatesFields.item(k));
						else if (templatesFields.item(k).getNodeName()
								.equalsIgnoreCase("parameterversion"))
							template.parameterVersion = DomUtils
									.getNodeValue(templatesFields.item(k));
						else if (templatesFields.item(k).getNodeName()
								.equalsIgnoreCase("templateid"))
							template.templateId = DomUtils
									.getNodeValue(templatesFields.item(k));
					}
					templates.add(template);
				}
			}
		}
	}

	/**
	 * Get the templates.
	 * 
	 * @return Vector with the configured templates.
	 */
	public Vector<Template> getTemplateList() {
		return templates;
	}
}

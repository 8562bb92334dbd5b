/*
 * Turns a template parameter reply into a map from each parameter's symbolic_name to its value.
 * parseXml builds a new map on every call, and getParameters hands out that same map.
 */
package com.ralvenex.pdmgui.remote.templates;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TemplateGetParametersResponse extends AbstractResponse {

	private Map<String, String> parameters;

	public TemplateGetParametersResponse(Element root) {
		super(root);
	}

	@Override
	public void parseXml(Element root) {
		parameters = new HashMap<String, String>();
		// With no parameters element the map stays empty rather than null. Only the first
		// parameters element found anywhere below root is read.
		if (root.getElementsByTagName("parameters").getLength() > 0) {
			final NodeList parametersList = ((Element) root
					.getElementsByTagName("parameters").item(0))
					.getElementsByTagName("parameter");
			for (int i = 0; i < parametersList.getLength(); ++i) {
				Node node = parametersList.item(i);
				// Each parameter needs both a symbolic_name and a value child, because item(0) of
				// a missing child is null. If a symbolic_name repeats, the later value replaces
				// the earlier one.
				final String key = ((Element) node).getElementsByTagName(
						"symbolic_name").item(0).getTextContent();
				final String value = ((Element) node).getElementsByTagName(
						"value").item(0).getTextContent();
				parameters.put(key, value);
			}
		}
	}

	/**
	 * Get the template parameters.
	 * 
	 * @return Map of template parameter names and parameter values.
	 */
	public Map<String, String> getParameters() {
		return parameters;
	}
}

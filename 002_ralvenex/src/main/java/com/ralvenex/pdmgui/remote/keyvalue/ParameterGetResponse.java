/*
 * Reads symbolic_name and value pairs from the first container element of a response into a map
 * that getParameters returns. Subclasses can change the container's tag name by overriding
 * getParametersTagName.
 */
package com.ralvenex.pdmgui.remote.keyvalue;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class ParameterGetResponse extends AbstractResponse {

	private Map<String, String> parameters;

	public ParameterGetResponse(Element src) {
		super(src);
	}

	protected String getParametersTagName() {
		return "parameters";
	}

	@Override
	public void parseXml(Element src) {
		// A new map is built on each parse, so a response with no container gives an empty map
		// rather than null, and a repeated symbolic_name keeps its last value.
		parameters = new HashMap<String, String>();

		if (src.getElementsByTagName(getParametersTagName()).getLength() > 0) {
			NodeList parameterList = ((Element) src
					.getElementsByTagName(getParametersTagName()).item(0))
					.getElementsByTagName("parameter");
			for (int i = 0; i < parameterList.getLength(); i++) {
				Node node = parameterList.item(i);
				String symbolicName = ((Element) node)
						.getElementsByTagName("symbolic_name").item(0)
						.getTextContent();
				String value = ((Element) node)
						.getElementsByTagName("value").item(0).getTextContent();

				parameters.put(symbolicName, value);
			}
		}
	}

	public Map<String, String> getParameters() {
		return parameters;
	}
}

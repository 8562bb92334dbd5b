/*
 * Parses a reply into a name-to-value map. parseXml reads the first settings element and stores
 * the text of each setting's name and value children, and getSettings returns that map.
 */
package com.ralvenex.pdmgui.remote.settings;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SettingsListResponse extends AbstractResponse {
	private Map<String, String> _settings;

	public SettingsListResponse(Element responseElement) {
		super(responseElement);
	}

	@Override
	public void parseXml(Element xmlDataElem) {
		// A new map is made on every parse, so a body without a settings element gives an empty
		// map.
		_settings = new HashMap<String, String>();

		if (xmlDataElem.getElementsByTagName("settings").getLength() > 0) {
			NodeList settingsNodes = ((Element) xmlDataElem.getElementsByTagName(
					"settings").item(0)).getElementsByTagName("setting");

			for (int i = 0; i < settingsNodes.getLength(); ++i) {
				Node node = settingsNodes.item(i);
				// Every setting needs name and value children, because a missing one makes item(0)
				// null and this call throws. A repeated name keeps the last value put.
				String name = ((Element)node).getElementsByTagName("name").item(0).getTextContent();
				String value = ((Element)node).getElementsByTagName("value").item(0).getTextContent();

				_settings.put(name, value);
			}
		}
	}

	public Map<String, String> getSettings() {
		return _settings;
	}
}

/*
 * Collects name/value pairs through addSetting and, for the SETTINGS_SAVE activity, writes them in
 * insertion order as one settings list inside a data element.
 */
package com.ralvenex.pdmgui.remote.settings;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SettingsSaveRequest extends AbstractRequest {
	/**
	 * Non-static inner holder for one pair, filled only by addSetting.
	 */
	public class Setting {
		public String name;
		public String value;
	};

	private ArrayList<Setting> _settings = new ArrayList<Setting>();

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.SETTINGS_SAVE;
	}

	public void addSetting(String name, String value) {
		Setting setting = new Setting();
		setting.name = name;
		setting.value = value;
		_settings.add(setting);
	}

	@Override
	protected void dataToXml(Node node) {
		Document doc = node.getOwnerDocument();

		Element dataElem = doc.createElement("data");
		Element settingsElem = doc.createElement("settings");

		// Duplicate names are kept and written in the order added, and with no settings an empty
		// settings element is still sent. For example, addSetting("a","1") gives
		// data/settings/setting with name a and value 1.
		for (Setting setting : _settings) {
			Element settingElem = doc.createElement("setting");
			Element nameElem = doc.createElement("name");
			Element valueElem = doc.createElement("value");

			nameElem.appendChild(doc.createTextNode(setting.name));
			valueElem.appendChild(doc.createTextNode(setting.value));

			settingElem.appendChild(nameElem);
			settingElem.appendChild(valueElem);

			settingsElem.appendChild(settingElem);
		}

		dataElem.appendChild(settingsElem);
		node.appendChild(dataElem);
	}
}

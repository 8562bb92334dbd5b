/*
 * Site-independent save reply: parseXml is empty, so nothing in the data element is read or stored
 * here.
 */
package com.ralvenex.pdmgui.remote.settings;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class SettingsSaveResponse extends AbstractResponse {
	public SettingsSaveResponse(Element responseElement) {
		super(responseElement);
	}

	@Override
	public void parseXml(Element xmlDataElem) {
	}
}

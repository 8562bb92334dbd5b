/*
 * Import request for a language file. The file bytes and remote name go to FileImportRequest, and
 * the device type is stored through the inherited setter. The language is kept here, and
 * addRequestData writes it as a language element under the given parent.
 */
package com.ralvenex.pdmgui.remote.filehandling.languages;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.filehandling.FileImportRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LanguageImportRequest extends FileImportRequest {

	private String language;

	public LanguageImportRequest(byte[] data, String remoteFileName, String deviceType, String language){
		super(data, remoteFileName);
		this.language = language;
		this.setDeviceType(deviceType);
	}

	@Override
	protected void addRequestData(Element parent) {
		Document document = parent.getOwnerDocument();
		Element languageNode = document.createElement("language");
		languageNode.appendChild(document.createTextNode(language));
		parent.appendChild(languageNode);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.LANGUAGE_IMPORT;
	}

}

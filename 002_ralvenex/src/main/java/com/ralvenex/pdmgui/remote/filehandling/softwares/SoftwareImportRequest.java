/*
 * File import request for software images. File data and version name go to FileImportRequest,
 * while the software version, parameter version and type name are kept here and written by
 * addRequestData as child elements of the parent.
 */
package com.ralvenex.pdmgui.remote.filehandling.softwares;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.model.software.SoftwareType;
import com.ralvenex.pdmgui.remote.FileData;
import com.ralvenex.pdmgui.remote.filehandling.FileImportRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SoftwareImportRequest extends FileImportRequest {
	private String softwareVersion;
	private String parameterVersion;
	private String softwareType;

	public SoftwareImportRequest(FileData fileData, String versionName, String software, String parameters, SoftwareType type) {
		super(fileData, versionName);
		softwareVersion = software;
		parameterVersion = parameters;
		// The type is stored in its toString form, which becomes the text of the type element.
		softwareType = type.toString();
	}

	@Override
	protected void addRequestData(Element xmlParent) {
		Document doc = xmlParent.getOwnerDocument();
		// The version element is written unconditionally, whereas parameterversion and type are
		// skipped when null or empty.
		Element versionElem = doc.createElement("version");
		versionElem.appendChild(doc.createTextNode(softwareVersion));
		xmlParent.appendChild(versionElem);
		if (parameterVersion != null && parameterVersion.length() > 0) {
			Element parameterversion = doc.createElement("parameterversion");
			parameterversion.appendChild(doc.createTextNode(parameterVersion));
			xmlParent.appendChild(parameterversion);
		}
		if (softwareType != null && softwareType.length() > 0) {
			Element softwareTypeElem = doc.createElement("type");
			softwareTypeElem.appendChild(doc.createTextNode(softwareType));
			xmlParent.appendChild(softwareTypeElem);
		}
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.SOFTWARE_IMPORT;
	}
}

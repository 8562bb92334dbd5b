/*
 * File import request for generic files. The stream, size, revision time and name go to
 * FileImportRequest, and addRequestData adds optional version and type elements to the parent
 * element.
 */
package com.ralvenex.pdmgui.remote.filehandling.generic;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.filehandling.FileImportRequest;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GenericFileImportRequest extends FileImportRequest {
	private String fileVersion;
	private String fileType;

	public GenericFileImportRequest(final InputStream fileData, long size,
			long revisionTime, String fileName) {
		super(fileData, size, revisionTime, fileName);
	}

	@Override
	protected void addRequestData(Element xmlParent) {
		Document doc = xmlParent.getOwnerDocument();
		// Version and type are appended only when non-null and non-empty, so an empty string
		// leaves the element out just as null does.
		if (fileVersion != null && fileVersion.length() > 0) {
			Element versionElem = doc.createElement("version");
			versionElem.appendChild(doc.createTextNode(fileVersion));
			xmlParent.appendChild(versionElem);
		}
		if (fileType != null && fileType.length() > 0) {
			Element fileTypeElem = doc.createElement("type");
			fileTypeElem.appendChild(doc.createTextNode(fileType));
			xmlParent.appendChild(fileTypeElem);
		}
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.GENERIC_FILE_IMPORT;
	}
}

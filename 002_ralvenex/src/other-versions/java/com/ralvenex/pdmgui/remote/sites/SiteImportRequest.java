/*
 * Builds a SITE_IMPORT file-import request; addRequestData appends a siteid element holding the
 * site id given to the constructor, and file handling stays with FileImportRequest.
 */
package com.ralvenex.pdmgui.remote.sites;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.filehandling.FileImportRequest;

import java.io.File;

import org.w3c.dom.Element;

/**
 * request to import site xml document
 */
public class SiteImportRequest extends FileImportRequest {

	private String siteId;

	public SiteImportRequest(String siteId, File importFile) {
		super(importFile);
		this.siteId = siteId;
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.SITE_IMPORT;
	}

	@Override
	protected void addRequestData(Element elem) {
		Element site = elem.getOwnerDocument().createElement("siteid");
		// setTextContent stores the id as text, so any markup characters in it are escaped rather
		// than parsed.
		site.setTextContent(siteId);
		elem.appendChild(site);
	}

}

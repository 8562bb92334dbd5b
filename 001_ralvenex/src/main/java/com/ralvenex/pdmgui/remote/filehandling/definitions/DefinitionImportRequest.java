/*
 * Import request for a definition file: the bytes and remote file name go to FileImportRequest,
 * and this class adds only the DEFINITION_IMPORT activity id.
 */
package com.ralvenex.pdmgui.remote.filehandling.definitions;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.filehandling.FileImportRequest;

import org.w3c.dom.Element;

public class DefinitionImportRequest extends FileImportRequest {

	public DefinitionImportRequest(byte[] data, String remoteFileName) {
		super(data, remoteFileName);
	}

	/**
	 * Left empty because a definition import sends nothing beyond what the base request writes.
	 */
	@Override
	protected void addRequestData(Element parent) {
		//no additional data needed for definition import
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.DEFINITION_IMPORT;
	}

}

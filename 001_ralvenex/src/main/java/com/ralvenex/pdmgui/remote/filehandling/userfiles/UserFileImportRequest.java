package com.ralvenex.pdmgui.remote.filehandling.userfiles;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.filehandling.FileImportRequest;

import java.io.File;

import org.w3c.dom.Element;

/**
 * Request for importing a user file into PDM to be distributed to devices
 * 
 */
public class UserFileImportRequest extends FileImportRequest {

	/**
	 * Create a new {@code UserFileImportRequest} from given {@code File}
	 * 
	 * @param userfile
	 *            the user file
	 */
	public UserFileImportRequest(File userfile) {
		// Reads the file's data and name through FileImportRequest.
		super(userfile);
	}

	/**
	 * Create a new {@code UserFileImportRequest} from given byte[user
	 * file data] and original file name
	 * 
	 * @param userfile
	 *            the user file's data
	 * @param filename
	 *            the original file name
	 */
	public UserFileImportRequest(byte[] userfile, String filename) {
		// Used when the data is already in memory. The given name is sent as the file's name.
		super(userfile, filename);
	}

	/**
	 * Get activity id for user file import request
	 */
	@Override
	protected ActivityConstants getActivityId() {
		// Selects the user file import activity. All other request content comes from
		// FileImportRequest.
		return ActivityConstants.USERFILE_IMPORT;
	}

	/*
	 * Nothing to do here (no other data needed for the request)
	 */
	@Override
	protected void addRequestData(Element data) {
		// Nothing to do here (no other data needed for the request)
	}
}

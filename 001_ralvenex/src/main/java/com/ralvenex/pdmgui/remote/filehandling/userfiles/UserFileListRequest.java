package com.ralvenex.pdmgui.remote.filehandling.userfiles;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.filehandling.FileListRequest;

/**
 * Request for getting a list of all user files 
 * that are stored in the PDM repository
 * 
 */
public class UserFileListRequest extends FileListRequest {
	/**
	 * Get activity id for user file list request
	 */
	@Override
	protected ActivityConstants getActivityId() {
		// Only the activity id differs from FileListRequest; the request body is inherited.
		return ActivityConstants.USERFILE_LIST;
	}
}

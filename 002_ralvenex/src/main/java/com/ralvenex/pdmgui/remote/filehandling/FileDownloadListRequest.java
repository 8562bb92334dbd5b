package com.ralvenex.pdmgui.remote.filehandling;

import com.ralvenex.pdmgui.constants.ActivityConstants;

/**
 * Lists the file downloads to devices.
 */
public class FileDownloadListRequest extends FileListRequest {

	/**
	 * The empty data element is inherited; only the activity differs.
	 */
	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.FILEDOWNLOAD_LIST;
	}

}

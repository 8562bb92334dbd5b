/*
 * A list request for software that supplies only the software-list activity id.
 */
package com.ralvenex.pdmgui.remote.filehandling.softwares;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.filehandling.FileListRequest;

public class SoftwareListRequest extends FileListRequest {

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.SOFTWARE_LIST;
	}

}

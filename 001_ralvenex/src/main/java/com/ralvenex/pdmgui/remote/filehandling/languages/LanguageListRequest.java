/*
 * List request for languages that adds nothing to FileListRequest except the LANGUAGE_LIST
 * activity id.
 */
package com.ralvenex.pdmgui.remote.filehandling.languages;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.filehandling.FileListRequest;

public class LanguageListRequest extends FileListRequest {
 
	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.LANGUAGE_LIST;
	}

}

/*
 * List request for definitions that adds nothing to FileListRequest except the DEFINITION_LIST
 * activity id.
 */
package com.ralvenex.pdmgui.remote.filehandling.definitions;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.filehandling.FileListRequest;

public class DefinitionListRequest extends FileListRequest {

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.DEFINITION_LIST;
	}

}

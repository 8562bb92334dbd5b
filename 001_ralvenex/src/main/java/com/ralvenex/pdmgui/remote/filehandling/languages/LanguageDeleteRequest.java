/*
 * Delete request for a language file that adds nothing to FileDeleteRequest except the
 * LANGUAGE_DELETE activity id.
 */
package com.ralvenex.pdmgui.remote.filehandling.languages;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.filehandling.FileDeleteRequest;

public class LanguageDeleteRequest extends FileDeleteRequest {

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.LANGUAGE_DELETE;
	}
}

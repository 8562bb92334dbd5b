/*
 * A delete request for phone books that supplies only the phone-book-delete activity id.
 */
package com.ralvenex.pdmgui.remote.filehandling.phonebooks;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.filehandling.FileDeleteRequest;

public class PhoneBookDeleteRequest extends FileDeleteRequest {

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.PHONEBOOK_DELETE;
	}

}

/*
 * A list request for parameter conversions that supplies only the conversion-list activity id and
 * inherits the rest from FileListRequest.
 */
package com.ralvenex.pdmgui.remote.filehandling.parameterconversions;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.filehandling.FileListRequest;

public class ConversionListRequest extends FileListRequest {

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.CONVERSION_LIST;
	}

}

/*
 * An import request that sends raw conversion data under the conversion-import activity. It gives
 * the base class an empty filename and adds no extra elements to the file node.
 */
package com.ralvenex.pdmgui.remote.filehandling.parameterconversions;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.filehandling.FileImportRequest;

import org.w3c.dom.Element;

public class ConversionImportRequest extends FileImportRequest {

	public ConversionImportRequest(byte[] data) {
		super(data,"");
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.CONVERSION_IMPORT;
	}

	@Override
	protected void addRequestData(Element fileNode) {
		// do not add any data
	}

}

/*
 * An import request for a phone book file under the phone-book-import activity. It hands the data
 * and filename to FileImportRequest and records the device type through the inherited setter. It
 * adds no extra elements under the file node.
 */
package com.ralvenex.pdmgui.remote.filehandling.phonebooks;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.filehandling.FileImportRequest;

import org.w3c.dom.Element;

public class PhoneBookImportRequest extends FileImportRequest {

	public PhoneBookImportRequest(byte[] data,String devicetype,String filename) {
		super(data,filename);
		this.setDeviceType(devicetype);
	}
	
	@Override
	protected void addRequestData(Element fileNode) {
		// do not add any data
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.PHONEBOOK_IMPORT;
	}

}

/*
 * Parses a vsim contacts reply with ParameterGetResponse, overriding only getParametersTagName to
 * return "contacts".
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.remote.keyvalue.ParameterGetResponse;

import org.w3c.dom.Element;

public class VsimGetContactsResponse extends ParameterGetResponse {

	public VsimGetContactsResponse( Element activityElement ) {
		super( activityElement );
	}

	@Override
	protected String getParametersTagName() {
		return "contacts";
	}

}

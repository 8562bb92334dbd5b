/*
 * Reply to a device parameter request; parsing and accessors come from the parameter-get response
 * type.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.remote.keyvalue.ParameterGetResponse;

import org.w3c.dom.Element;

public class DeviceGetParametersResponse extends ParameterGetResponse {

	public DeviceGetParametersResponse(Element response) {
		super(response);
	}

}

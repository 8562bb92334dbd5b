/*
 * Reply to a device parameter save; all behaviour comes from the parameter-save response type.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.remote.keyvalue.ParameterSaveResponse;

import org.w3c.dom.Element;

public class DeviceSaveParametersResponse extends ParameterSaveResponse {

	public DeviceSaveParametersResponse(Element response) {
		super(response);
	}

}

/*
 * Wraps the reply to a device-delete request; parseXml reads nothing, so it adds no fields beyond
 * the base response.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class DeviceDeleteResponse extends AbstractResponse {

	public DeviceDeleteResponse(Element response){
		super(response);
	}
	
	@Override
	public void parseXml(Element xml) {
	}

}

/*
 * Server reply to removing an application from devices. parseXml reads no fields, so only base
 * response data is available.
 */
package com.ralvenex.pdmgui.remote.apps;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class AppDeviceDeleteResponse extends AbstractResponse
{
	public AppDeviceDeleteResponse(Element data)
	{
		super(data);
	}
	
	@Override
	public void parseXml(Element data)
	{
		
	}
}

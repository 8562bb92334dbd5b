/*
 * Server reply to an application import. parseXml is empty, so callers get only the fields the
 * base response parses.
 */
package com.ralvenex.pdmgui.remote.apps;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class AppImportResponse extends AbstractResponse
{
	/**
	 *
	 * @param data response element
	 */
	public AppImportResponse(Element data)
	{
		super(data);
	}
    
	@Override
	public void parseXml(Element data)
	{

	}
}

/*
 * Wraps a parameters save reply element. parseXml is empty, so this class reads no fields of its
 * own from the XML.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class VsimSaveParametersResponse extends AbstractResponse
{
	public VsimSaveParametersResponse(Element root)
	{
		super(root);
    }
	
	@Override
	public void parseXml(Element root)
    {
    }
}

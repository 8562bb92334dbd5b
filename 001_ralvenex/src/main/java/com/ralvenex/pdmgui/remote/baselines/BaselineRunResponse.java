/*
 * Wraps the reply to a baseline-run request; parseXml reads nothing, so it adds no fields beyond
 * the base response.
 */
package com.ralvenex.pdmgui.remote.baselines;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class BaselineRunResponse extends AbstractResponse{

	public BaselineRunResponse(Element response){
		super(response);
	}
	
	@Override
	public void parseXml(Element xml) {}

}

/*
 * Wraps the reply to a baseline-set request; parseXml reads nothing, so only the base response
 * state is available.
 */
package com.ralvenex.pdmgui.remote.baselines;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class BaselineSetResponse extends AbstractResponse{

	public BaselineSetResponse(Element response) {
		super(response);
	}

	@Override
	public void parseXml(Element xml) {
	}

}

/*
 * Reply to a baseline cancel. parseXml reads nothing, so the object holds no fields of its own.
 */
package com.ralvenex.pdmgui.remote.baselines;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class BaselineCancelResponse extends AbstractResponse {

	
	public BaselineCancelResponse(Element root) {
		super(root);
	}
	
	@Override
	public void parseXml(Element data) {
	}
}

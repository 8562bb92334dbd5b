/*
 * Response to a vsim delete; parseXml ignores the element it is given and stores nothing.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class VsimDeleteResponse extends AbstractResponse {

	public VsimDeleteResponse(Element parentNode) {
		super(parentNode);
	}

	@Override
	public void parseXml(Element doc) {
	}

}

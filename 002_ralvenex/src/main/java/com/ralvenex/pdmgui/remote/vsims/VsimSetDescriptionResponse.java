/*
 * Reply to a description change; parseXml extracts no fields of its own.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class VsimSetDescriptionResponse extends AbstractResponse {

	public VsimSetDescriptionResponse(Element root) {
		super(root);
	}

	@Override
	public void parseXml(Element root) {
		// Nothing to do here.
	}

}

/*
 * Reply to an unlock request; parseXml reads no fields from the root.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class VsimUnlockResponse extends AbstractResponse {

	public VsimUnlockResponse(Element root) {
		super(root);
	}

	@Override
	public void parseXml(Element root) {
		// Nothing to do here.
	}

}

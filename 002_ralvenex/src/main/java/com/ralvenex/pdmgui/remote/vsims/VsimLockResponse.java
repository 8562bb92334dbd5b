/*
 * Accepts a vsim lock reply without reading anything from it, since its parseXml body is empty.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class VsimLockResponse extends AbstractResponse {

	public VsimLockResponse( Element activityElement ) {
		super( activityElement );
	}

	@Override
	public void parseXml( Element activityElement ) {
	}
}

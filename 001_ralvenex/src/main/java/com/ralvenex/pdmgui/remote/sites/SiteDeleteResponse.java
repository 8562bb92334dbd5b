/*
 * Site deletion reply: parseXml is empty, so nothing from the data element is read or stored.
 */
package com.ralvenex.pdmgui.remote.sites;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class SiteDeleteResponse extends AbstractResponse {
	public SiteDeleteResponse(Element responseElement) {
		super(responseElement);
	}

	@Override
	public void parseXml(Element xmlDataElem) {
	}
}

/*
 * Site open reply: parseXml is empty, so nothing from the data element is read or stored.
 */
package com.ralvenex.pdmgui.remote.sites;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class SiteOpenResponse extends AbstractResponse {
	public SiteOpenResponse(Element responseElement) {
		super(responseElement);
	}

	@Override
	public void parseXml(Element xmlDataElem) {
	}
}

package com.ralvenex.pdmgui.remote.sites;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

/**
 * The SITE_CREATE reply carries no data to read.
 */
public class SiteCreateResponse extends AbstractResponse {
	public SiteCreateResponse(Element responseElement) {
		super(responseElement);
	}

	@Override
	public void parseXml(Element xmlDataElem) {
	}
}

/*
 * LogResponse subtype whose parseXml only delegates, so its log parsing matches LogResponse
 * exactly.
 */
package com.ralvenex.pdmgui.remote.logs;

import org.w3c.dom.Element;

public class LogListErrorsResponse extends LogResponse {
	public LogListErrorsResponse(Element src) {
		super(src);
	}

	@Override
	public void parseXml(Element src) {
		super.parseXml(src);
	}
}

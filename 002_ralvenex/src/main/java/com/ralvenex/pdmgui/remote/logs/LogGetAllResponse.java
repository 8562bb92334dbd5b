/*
 * Log response subtype whose parseXml only delegates to LogResponse, adding no fields.
 */
package com.ralvenex.pdmgui.remote.logs;

import org.w3c.dom.Element;

public class LogGetAllResponse extends LogResponse {
	public LogGetAllResponse(Element src) {
		super(src);
	}

	@Override
	public void parseXml(Element src) {
		super.parseXml(src);
	}
}

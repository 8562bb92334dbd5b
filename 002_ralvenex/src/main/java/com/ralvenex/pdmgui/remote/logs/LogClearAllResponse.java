/*
 * Log clear-all response whose parseXml reads nothing, leaving any content to AbstractResponse.
 */
package com.ralvenex.pdmgui.remote.logs;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class LogClearAllResponse extends AbstractResponse {
	public LogClearAllResponse(Element src) {
		super(src);
	}

	@Override
	public void parseXml(Element src) {
		// Nothing to parse.
	}
}

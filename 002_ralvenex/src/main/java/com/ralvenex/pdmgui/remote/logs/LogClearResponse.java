/*
 * Log clear response whose parseXml reads nothing, so only AbstractResponse state is available.
 */
package com.ralvenex.pdmgui.remote.logs;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class LogClearResponse extends AbstractResponse {
	public LogClearResponse(Element src) {
		super(src);
	}

	@Override
	public void parseXml(Element src) {
		// Nothing to parse.
	}
}

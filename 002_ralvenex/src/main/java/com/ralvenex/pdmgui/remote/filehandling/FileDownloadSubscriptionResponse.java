package com.ralvenex.pdmgui.remote.filehandling;

import org.w3c.dom.Element;

/**
 * Pushed when downloads change; it carries the changed downloads in the list's shape.
 */
public class FileDownloadSubscriptionResponse extends FileDownloadListResponse {

	/**
	 * Parsing is inherited unchanged, so pushed changes read like list items.
	 */
	public FileDownloadSubscriptionResponse(final Element responseXmlElement) {
		super(responseXmlElement);
	}

}

/*
 * Export response that reads nothing from the data element; its empty parseData leaves everything
 * to the FileExportResponse base.
 */
package com.ralvenex.pdmgui.remote.filehandling.userfiles;

import com.ralvenex.pdmgui.remote.filehandling.FileExportResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UserFileExportResponse extends FileExportResponse {
	public UserFileExportResponse(Element src) {
		super(src);
	}

	@Override
	protected void parseData(Node node) {
		// do nothing
	}
}

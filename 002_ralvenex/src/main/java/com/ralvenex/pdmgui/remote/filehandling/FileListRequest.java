package com.ralvenex.pdmgui.remote.filehandling;

import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Node;

/**
 * Base of the requests that list the files of one kind; the list takes no arguments, so the data
 * element is empty and subclasses only name the activity.
 */
public abstract class FileListRequest extends AbstractRequest {

	@Override
	protected void dataToXml(Node xmlParent) {
		// An empty <data/> element is still sent rather than left out.
		xmlParent.appendChild(xmlParent.getOwnerDocument().createElement("data"));
	}

}

package com.ralvenex.pdmgui.remote.filehandling;

import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the requests that delete one file, named by its file name; subclasses name the activity
 * and may write other data instead.
 */
public abstract class FileDeleteRequest extends AbstractRequest {

	private String fileName;

	/**
	 * Writes <data><filename>name</filename></data>; setFileName must be called first.
	 */
	@Override
	protected void dataToXml(Node xmlParent) {
		Document doc = xmlParent.getOwnerDocument();
		Element data = doc.createElement("data");
		Element fileNameElem = doc.createElement("filename");
		fileNameElem.appendChild(doc.createTextNode(fileName));
		data.appendChild(fileNameElem);
		xmlParent.appendChild(data);
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

}

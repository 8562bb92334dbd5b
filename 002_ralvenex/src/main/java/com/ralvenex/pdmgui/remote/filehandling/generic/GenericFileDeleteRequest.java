/*
 * Builds the XML payload of a generic file delete request. Callers fill a vector of FileInfo
 * entries and an operation string, and dataToXml writes both under a data element in the parent's
 * document. The operation comes first, then each entry becomes a fileInfo element with deviceid,
 * owner and name children, in that order.
 */
package com.ralvenex.pdmgui.remote.filehandling.generic;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GenericFileDeleteRequest extends AbstractRequest {
	
	/**
	 * Static nested holder for one file to delete. Only name is set through the constructor;
	 * deviceId and Owner are assigned directly.
	 */
	public static class FileInfo
	{
		public String deviceId;
		public String Owner;
		public String name;
		
		public FileInfo(final String name) {
			this.name = name;
		}
	};

	private String operation;
	private Vector<FileInfo> files;

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.GENERIC_FILE_DELETE;
	}

	@Override
	protected void dataToXml(Node xmlParent) {
		Document doc = xmlParent.getOwnerDocument();

		Element data = doc.createElement("data");
		Element operationElem = doc.createElement("operation");
		// A null operation still yields an operation element, just with no text, so the element is
		// always present in the output.
		if (operation != null)
			operationElem.appendChild(doc.createTextNode(operation));
		data.appendChild(operationElem);
		Element fileInfoList = doc.createElement("fileInfoList");
		for (FileInfo fileInfo : files) {
			Element file = doc.createElement("fileInfo");
			Element deviceIdElem = doc.createElement("deviceid");
			if (fileInfo.deviceId != null)
				deviceIdElem.appendChild(doc.createTextNode(fileInfo.deviceId));
			Element ownerElem = doc.createElement("owner");
			if (fileInfo.Owner != null)
				ownerElem.appendChild(doc.createTextNode(fileInfo.Owner));
			Element name = doc.createElement("name");
			if (fileInfo.name != null)
				name.appendChild(doc.createTextNode(fileInfo.name));
			file.appendChild(deviceIdElem);
			file.appendChild(ownerElem);
			file.appendChild(name);
			fileInfoList.appendChild(file);
		}
		data.appendChild(fileInfoList);
		xmlParent.appendChild(data);
	}
	
	public void setFiles(Vector<FileInfo> files) {
		this.files = files;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getOperation() {
		return operation;
	}

}

/*
 * Parses a generic file list reply into a vector of FileInfo records. parseXml finds the data
 * child, then fileInfoList inside it, and turns each fileInfo child into one record that getFiles
 * returns. Each parse starts from a fresh vector, so calling it again replaces earlier results.
 */
package com.ralvenex.pdmgui.remote.filehandling.generic;

import com.ralvenex.pdmgui.remote.filehandling.FileListResponse;
import com.ralvenex.util.DomUtils;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GenericFileListResponse extends FileListResponse {

	public class FileInfo {
		public String deviceId;
		public String name;
		public String owner;
		public String presName;
		public String version;
	}

	private Vector<FileInfo> files;

	public GenericFileListResponse(Element xmlElement) {
		super(xmlElement);
	}

	@Override
	public void parseXml(Element xmlElement) {
		files = new Vector<GenericFileListResponse.FileInfo>();
		Node data = DomUtils.getFirstChildElementByName(xmlElement, "data");
		// A reply without a data element is rejected with IllegalArgumentException rather than
		// yielding an empty list.
		if (data == null)
			throw new IllegalArgumentException("Data element is missing");
		Node fileInfoList = DomUtils.getFirstChildElementByName(data,
				"fileInfoList");
		Node[] fileInfo = DomUtils.getChildElementsByName(fileInfoList,
				"fileInfo");
		for (int i = 0; i < fileInfo.length; i++) {
			NodeList fileInfoElements = fileInfo[i].getChildNodes();
			FileInfo file = new FileInfo();
			// Child names are matched exactly and case-sensitively. Unknown children are ignored,
			// and a field whose element is absent stays null. If a name repeats, the last
			// occurrence wins.
			for (int j = 0; j < fileInfoElements.getLength(); j++) {
				if ("deviceid".equals(fileInfoElements.item(j).getNodeName()))
					file.deviceId = DomUtils.getNodeValue(fileInfoElements
							.item(j));
				else if ("name".equals(fileInfoElements.item(j).getNodeName()))
					file.name = DomUtils
							.getNodeValue(fileInfoElements.item(j));
				else if ("owner".equals(fileInfoElements.item(j).getNodeName()))
					file.owner = DomUtils
							.getNodeValue(fileInfoElements.item(j));
				else if ("presname".equals(fileInfoElements.item(j).getNodeName()))
					file.presName = DomUtils.getNodeValue(fileInfoElements
							.item(j));
				else if ("version".equals(fileInfoElements.item(j).getNodeName()))
					file.version = DomUtils.getNodeValue(fileInfoElements
							.item(j));
			}
			files.add(file);
		}
	}

	public Vector<FileInfo> getFiles() {
		return files;
	}
}

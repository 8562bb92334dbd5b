package com.ralvenex.pdmgui.remote.filehandling.userfiles;

import com.ralvenex.pdmgui.remote.filehandling.FileListResponse;
import com.ralvenex.util.DomUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Response to a {@link UserFileListRequest}
 * holding a list of all user files
 * that are stored in the PDM repository
 * 
 */
public class UserFileListResponse extends FileListResponse {
	private ArrayList<String> files;

	/**
	 * Parses and stores response data
	 * 
	 * @param response
	 *            a PDM {@code list_files} response
	 */
	public UserFileListResponse(Element response) {
		super(response);
	}

	/**
	 * Parses response data
	 * 
	 * @param response
	 *            the response data to parse
	 */
	@Override
	public void parseXml(Element response) {
		// The list is replaced on every parse and is empty when no files element is present.
		this.files = new ArrayList<String>();
		if (response.getElementsByTagName("files").getLength() > 0) {
			// Every file element in the subtree is read, not only those directly under files.
			NodeList list_files = response.getElementsByTagName("file");
			for (int i = 0; i < list_files.getLength(); i++) {
				NodeList child_nodes = list_files.item(i).getChildNodes();
				// A file element with no filename child still adds an entry, as an empty string.
				String filename = "";
				for (int j = 0; j < child_nodes.getLength(); j++) {
					if (child_nodes.item(j).getNodeName()
							.equalsIgnoreCase("filename")) {
						filename = DomUtils.getNodeValue(child_nodes.item(j));
					}
				}
				this.files.add(filename);
			}
		}
	}

	/**
	 * @return an {@code ArrayList<String>} of file names which are stored in
	 *         the PDM repository
	 */
	public ArrayList<String> getUserFileList() {
		// Returns the internal list itself, so changes made by callers also change this response.
		return this.files;
	}
}

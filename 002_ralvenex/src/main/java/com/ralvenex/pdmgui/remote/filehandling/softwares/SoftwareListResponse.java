/*
 * Parses a software list reply into Software records. parseXml collects every firmware element
 * below the reply and reads version, device type, file name, parameter version and type from each
 * one's children. getSoftwareList returns the vector built by the last parse.
 */
package com.ralvenex.pdmgui.remote.filehandling.softwares;

import com.ralvenex.pdmgui.remote.filehandling.FileListResponse;
import com.ralvenex.util.DomUtils;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SoftwareListResponse extends FileListResponse {

	public class Software {
		public String version;
		public String deviceType;
		public String filename;
		public String parameterVersion;
		public String softwareType;
	}

	private Vector<Software> softwares;

	public SoftwareListResponse(Element xmlElement) {
		super(xmlElement);
	}

	@Override
	public void parseXml(Element xmlElement) {
		softwares = new Vector<Software>();
		
		// Without any firmwares element the method returns early, leaving an empty vector rather
		// than null.
		NodeList fws = xmlElement.getElementsByTagName("firmwares");
		if (fws.getLength() <= 0)
			return;
		// getElementsByTagName matches firmware elements at any depth, not only those inside
		// firmwares, and returns them in document order.
		NodeList softwareList = xmlElement.getElementsByTagName("firmware");

		// all software versions in list
		for (int i = 0; i < softwareList.getLength(); i++) {
			// a software version definition
			NodeList softwarePart = softwareList.item(i).getChildNodes();
			Software software = new Software();
			// version, device type, filename, parameter version and type
			for (int j = 0; j < softwarePart.getLength(); j++) {
				// Child names are compared ignoring case, so VERSION and version both match.
				// Unmatched children, including whitespace text nodes, fall through all branches.
				if (softwarePart.item(j).getNodeName()
						.equalsIgnoreCase("version")) {
					software.version = DomUtils.getNodeValue(softwarePart.item(j));
				} else if (softwarePart.item(j).getNodeName()
						.equalsIgnoreCase("devicetype")) {
					software.deviceType = DomUtils.getNodeValue(softwarePart.item(j));
				} else if (softwarePart.item(j).getNodeName()
						.equalsIgnoreCase("filename")) {
					software.filename = DomUtils.getNodeValue(softwarePart.item(j));
				} else if (softwarePart.item(j).getNodeName()
						.equalsIgnoreCase("parameterversion")) {
					software.parameterVersion = DomUtils.getNodeValue(softwarePart.item(j));
				} else if (softwarePart.item(j).getNodeName()
						.equalsIgnoreCase("type")) {
					software.softwareType = DomUtils.getNodeValue(softwarePart.item(j));
				}
			}
			softwares.add(software);
		}
	}

	/**
	 * Get all software definitions that are in server response
	 * 
	 * @return Vector<Software>
	 */
	public Vector<Software> getSoftwareList() {
		return softwares;
	}
}

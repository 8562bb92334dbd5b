/*
 * Parses a software list response into a vector of records holding device type, version, filename
 * and parameter version. The values come from the child elements of each firmware element, and
 * only when a firmwares element exists.
 */
package com.ralvenex.pdmgui.remote.filehandling.softwares;

import com.ralvenex.pdmgui.remote.filehandling.FileListResponse;
import com.ralvenex.util.DomUtils;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SoftwareListResponse extends FileListResponse {

	public class Software {
		public String deviceType; 
		public String version;
		public String filename;
		public String parameterVersion;
	}

	private Vector<Software> softwares;

	public SoftwareListResponse(Element xmlResponse) {
		super(xmlResponse);
	}

	@Override
	public void parseXml(Element xmlResponse) {
		// The vector is recreated on each parse, so a repeated call replaces the earlier list.
		this.softwares = new Vector<Software>();

		NodeList nl_software = xmlResponse.getElementsByTagName("firmwares");
		// Without a firmwares element the list stays empty. When one exists, firmware elements are
		// collected from anywhere in the response.
		if (nl_software.getLength() >0) {
			NodeList nl_firm = ((Element) xmlResponse).getElementsByTagName("firmware");
			for (int i = 0; i < nl_firm.getLength(); i++) {
				NodeList list = nl_firm.item(i).getChildNodes();
				Software s = new Software();
				// Child names are matched case-insensitively and unknown children are skipped.
				// Absent fields stay null, and a repeated child overwrites the earlier value.
				for (int k=0;k<list.getLength();k++) {
					if (list.item(k).getNodeName().equalsIgnoreCase("version")) {
						s.version = DomUtils.getNodeValue(list.item(k));
					} else if (list.item(k).getNodeName().equalsIgnoreCase("devicetype")) {
						s.deviceType = DomUtils.getNodeValue(list.item(k));
					} else if (list.item(k).getNodeName().equalsIgnoreCase("filename")) {
						s.filename = DomUtils.getNodeValue(list.item(k));
					} else if (list.item(k).getNodeName().equalsIgnoreCase("parameterversion")) {
						s.parameterVersion = DomUtils.getNodeValue(list.item(k));
					}
				}
				// Each firmware element yields a record, even one with no recognised children.
				this.softwares.add(s);
			}
		}
	}
	
	public Vector<Software> getSoftwareList() {
		return this.softwares;
	}
}

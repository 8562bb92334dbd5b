/*
 * Builds the XML payload of a generic file list request. dataToXml writes a data element holding
 * an optional suffix, an optional owner and an optional portablelist of device ids; each appears
 * only when its field is non-null. Devices are supplied with setDevices, and every entry becomes a
 * portable element wrapping one deviceid.
 */
package com.ralvenex.pdmgui.remote.filehandling.generic;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GenericFileListRequest extends AbstractRequest {

	private String owner;
	private String fileSuffix;
	private Vector<String> devices;

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.GENERIC_FILE_LIST;
	}

	@Override
	protected void dataToXml(Node xmlParent) {
		Document doc = xmlParent.getOwnerDocument();

		Element data = doc.createElement("data");
		if (fileSuffix != null) {
			Element suffix = doc.createElement("suffix");
			suffix.appendChild(doc.createTextNode(fileSuffix));
			data.appendChild(suffix);
		}
		if (owner != null) {
			Element OwnerElem = doc.createElement("owner");
			OwnerElem.appendChild(doc.createTextNode(owner));
			data.appendChild(OwnerElem);
		}
		// With devices null, no portablelist appears. An empty vector still writes an empty
		// portablelist element, so the two cases differ in the output.
		if (devices != null) {
			Element portableList = doc.createElement("portablelist");
			for (String device : devices) {
				Element portable = doc.createElement("portable");
				Element deviceId = doc.createElement("deviceid");
				deviceId.appendChild(doc.createTextNode(device));
				portable.appendChild(deviceId);
				portableList.appendChild(portable);
			}
			data.appendChild(portableList);
		}
		xmlParent.appendChild(data);
	}

	private void setFileOwner(String owner) {
		this.owner = owner;
	}

	private void setFileSuffix(String fileSuffix) {
		this.fileSuffix = fileSuffix;
	}

	public void setDevices(Vector<String> devices) {
		this.devices = devices;
	}

}

package com.ralvenex.pdmgui.remote.templates;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs a template on a set of devices and vsims.
 */
public class TemplateRunRequest extends AbstractRequest {

	private String templateName;
	/**
	 * Both lists start empty, so data without setters gives empty devices and vsims elements
	 * rather than failing.
	 */
	private Vector<HashMap<String, String>> devices = new Vector<HashMap<String, String>>();
	private Vector<HashMap<String, String>> vsims = new Vector<HashMap<String, String>>();

	@Override
	protected void dataToXml(Node root) {
		Document doc = root.getOwnerDocument();

		final Element dataElement = doc.createElement("data");
		final Element template = doc.createElement("templateid");
		template.appendChild(doc.createTextNode(templateName));

		// devices
		final Element devicesElement = doc.createElement("devices");
		// Each device map is read only for its deviceid key; other keys are ignored.
		for (HashMap<String, String> device : devices) {
			final Element id = doc.createElement("deviceid");
			id.appendChild(doc.createTextNode(device.get("deviceid")));
			final Element deviceElement = doc.createElement("device");
			deviceElement.appendChild(id);
			devicesElement.appendChild(deviceElement);
		}

		final Element vsimsElement = doc.createElement("vsims");
		// Each vsim map gives callno and devicetype, written in that order inside one vsim
		// element.
		for (HashMap<String, String> vsim : vsims) {
			final Element callNo = doc.createElement("callno");
			callNo.appendChild(doc.createTextNode(vsim.get("callno")));
			final Element deviceType = doc.createElement("devicetype");
			deviceType.appendChild(doc.createTextNode(vsim
					.get("devicetype")));
			final Element vsimElement = doc.createElement("vsim");
			vsimElement.appendChild(callNo);
			vsimElement.appendChild(deviceType);
			vsimsElement.appendChild(vsimElement);
		}

		// The children are appended in the order templateid, devices, vsims, whatever order they
		// were built in.
		dataElement.appendChild(template);
		dataElement.appendChild(devicesElement);
		dataElement.appendChild(vsimsElement);
		root.appendChild(dataElement);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.TEMPLATE_RUN;
	}

	/**
	 * Set the template name.
	 * 
	 * @param name
	 */
	public void setTemplateName(String name) {
		this.templateName = name;
	}

	/**
	 * Set the devices to be run with this template.
	 * 
	 * @param devs
	 *            vector of maps holding the "deviceid" of each device.
	 */
	public void setDevices(Vector<HashMap<String, String>> devs) {
		// The given vector is stored as is, so changes made by the caller before sending still
		// show up.
		this.devices = devs;
	}

	/**
	 * Set the vsims to be run with this template.
	 * 
	 * @param vs
	 *            vector of maps holding "callno" and "devicetype" of each vsim.
	 */
	public void setVsims(Vector<HashMap<String, String>> vs) {
		this.vsims = vs;
	}
}

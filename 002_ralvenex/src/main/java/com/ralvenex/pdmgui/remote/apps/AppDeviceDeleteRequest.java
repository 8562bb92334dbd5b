/*
 * Builds the XML payload for removing one application from a set of devices. setApp and setDevices
 * supply the inputs, then dataToXml writes a data element holding an app element (packagename,
 * presentationname, version) and a devices element with one id per device.
 */
package com.ralvenex.pdmgui.remote.apps;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.model.apps.App;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AppDeviceDeleteRequest extends AbstractRequest
{
	private App app;
	private Device[] devices;

	public AppDeviceDeleteRequest()
	{
	}
	
	@Override
	protected ActivityConstants getActivityId()
	{
		return ActivityConstants.APP_DEVICE_DELETE;
	}

	@Override
	protected void dataToXml(Node parent)
	{
		Document doc = parent.getOwnerDocument();
		
		Element d = doc.createElement("data");
		Element node;

		Element appElement = doc.createElement("app");
		node = doc.createElement("packagename");
		// A null field still produces its element, just left empty, so the server always receives
		// all three app children.
		if(this.app.getPackageName() != null)
		{
			node.appendChild(doc.createTextNode(this.app.getPackageName()));
		}
		appElement.appendChild(node);

		node = doc.createElement("presentationname");
		if(this.app.getPresentationName() != null)
		{
			node.appendChild(doc.createTextNode(this.app.getPresentationName()));
		}
		appElement.appendChild(node);

		node = doc.createElement("version");
		if(this.app.getVersion() != null)
		{
			node.appendChild(doc.createTextNode(this.app.getVersion()));
		}
		appElement.appendChild(node);

		d.appendChild(appElement);

		Element devices = doc.createElement("devices");

		// Each device adds one id element, and an empty array gives an empty devices element. Both
		// app and devices must be set first, since they are dereferenced without checks.
		for(Device device : this.devices)
		{
			node = doc.createElement("id");
			node.appendChild(doc.createTextNode(device.getDeviceId()));
			devices.appendChild(node);
		}

		d.appendChild(devices);

		parent.appendChild(d);
	}

	public void setDevices(Device[] devices)
	{
		this.devices = devices;
	}
	
	public void setApp(App app)
	{
		this.app = app;
	}
}

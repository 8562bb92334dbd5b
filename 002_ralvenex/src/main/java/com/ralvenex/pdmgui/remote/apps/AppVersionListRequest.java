/*
 * Builds the payload asking which version of an application each device holds. The constructor
 * stores package name, version and type, and dataToXml writes each of them as a child of a data
 * element.
 */
package com.ralvenex.pdmgui.remote.apps;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * Requests the versions of an application installed on the devices
 *
 */
public class AppVersionListRequest extends AbstractRequest
{
	private String packageName;
	private String version;
	private String type;

	public AppVersionListRequest(String packageName, String version, String type)
	{
		this.packageName = packageName;
		this.version = version;
		this.type = type;
	}

	@Override
	protected ActivityConstants getActivityId()
	{
		return ActivityConstants.APP_VERSION_LIST;
	}

	@Override
	protected void dataToXml(Node parent)
	{
		Document doc = parent.getOwnerDocument();
		Element d = doc.createElement("data");
		Element node;
		
		// Each filter is written only when non-null, so a null argument leaves its element out
		// entirely. With all three null, an empty data element is sent.
		if(this.packageName != null)
		{
			node = doc.createElement("packagename");
			node.appendChild(doc.createTextNode(this.packageName));
			d.appendChild(node);
		}
		if(this.version != null)
		{
			node = doc.createElement("version");
			node.appendChild(doc.createTextNode(this.version));
			d.appendChild(node);
		}
		if(this.type != null)
		{
			node = doc.createElement("type");
			node.appendChild(doc.createTextNode(this.type));
			d.appendChild(node);
		}
		
		parent.appendChild(d);
	}
}

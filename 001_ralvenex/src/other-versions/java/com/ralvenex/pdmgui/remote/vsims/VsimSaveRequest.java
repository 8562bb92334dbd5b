/*
 * Builds a VSIM_SAVE request whose payload is a portable element holding callno and devicetype.
 * Either value may be left unset by skipping its setter. VsimRefreshRequest reuses this payload
 * under another activity.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VsimSaveRequest extends AbstractRequest
{
	private String vsimId;
	private String deviceType;
	
	@Override
	protected void dataToXml(Node node)
	{
		Document doc = node.getOwnerDocument();
		Element data = doc.createElement("data");
		Element portable = doc.createElement("portable");
		Element callno = doc.createElement("callno");
		Element devicetype = doc.createElement("devicetype");
		
		// A null id leaves callno as an empty element rather than adding a text node. The element
		// itself is still sent.
		if (vsimId != null)
		{
			callno.appendChild(doc.createTextNode(this.vsimId));
		}
		
		if (deviceType != null)
		{
			devicetype.appendChild(doc.createTextNode(this.deviceType));
		}
		
		// Both elements are appended whether or not they received text, so the payload always
		// contains both.
		portable.appendChild(callno);
		portable.appendChild(devicetype);
		
		data.appendChild(portable);
		
		node.appendChild(data);
	}
	
	@Override
	protected ActivityConstants getActivityId()
	{
		return ActivityConstants.VSIM_SAVE;
	}
	
	public void setVsimId(String callno)
	{
		this.vsimId = callno;
	}
	
	public void setDeviceType(String devicetype)
	{
		this.deviceType = devicetype;
	}
}

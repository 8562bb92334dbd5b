/*
 * Builds a VSIM_SAVE_CONTACTS request from values supplied through the setters and addContact.
 * dataToXml emits a data element with two parts. The portable block holds callno, devicetype, an
 * empty unitid and parameterversion. The contacts block holds one parameter element per added
 * contact, in insertion order. The fields are read only when dataToXml runs, so the setters and
 * addContact calls take effect if made before serialization.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VsimSaveContactsRequest extends AbstractRequest
{
	/**
	 * One queued contact, pairing a symbolic name with the value to send for it.
	 */
	public class ParameterValue
	{
		public String symbolicName;
		public String newValue;
	}
	
	/**
	 * Contacts accumulate across addContact calls and are never removed here. Two calls with the
	 * same name produce two separate parameter elements.
	 */
	private ArrayList<ParameterValue> values = new ArrayList<ParameterValue>();
	
	private String vsimId;
	private String deviceType;
	private String parameterVersion;

	@Override
	protected void dataToXml(Node node)
	{
		Document doc = node.getOwnerDocument();
		Element data = doc.createElement("data");
		Element parameterversion = doc.createElement("parameterversion");
		Element portable = doc.createElement("portable");
		Element devicetype = doc.createElement("devicetype");
		Element unitid = doc.createElement("unitid");
		Element callno = doc.createElement("callno");
		Element contacts = doc.createElement("contacts");
		
		devicetype.appendChild(doc.createTextNode(this.deviceType));
		callno.appendChild(doc.createTextNode(this.vsimId));
		// unitid is always present in the payload, but its text is always empty.
		unitid.appendChild(doc.createTextNode(""));
		parameterversion.appendChild(doc.createTextNode(this.parameterVersion));

		for (ParameterValue option : values)
	    {
	        Element parameter = doc.createElement("parameter");
	    	Element symbolicName = doc.createElement("symbolic_name");
	    	Element value = doc.createElement("value");
			
	        symbolicName.appendChild(doc.createTextNode(option.symbolicName));
	        value.appendChild(doc.createTextNode(option.newValue));

	        parameter.appendChild(symbolicName);
	        parameter.appendChild(value);
              
	        contacts.appendChild(parameter);
	    }

        // The clear attribute is set even when no contact was added. In that case the request
        // carries an empty contacts element with clear="yes".
        contacts.setAttribute("clear", "yes");
		
		// portable is attached to data before its children are appended. DOM allows this, and the
		// resulting tree is the same as one built bottom up. The children of data end up in the
		// order portable, then contacts.
		data.appendChild(portable);
		
		portable.appendChild(callno);
		portable.appendChild(devicetype);
		portable.appendChild(unitid);
		portable.appendChild(parameterversion);
		
		data.appendChild(contacts);
		
		node.appendChild(data);
	}
	
	public void setDeviceType(String devicetype)
	{
		this.deviceType = devicetype;
	}
	
	public void setVsimId(String callno)
	{
		this.vsimId = callno;
	}
	
	public void setParameterVersion(String parameterversion)
	{
		this.parameterVersion = parameterversion;
	}

	/**
	 * Appends one name and value pair to the end of the list that dataToXml later writes out.
	 */
	public void addContact(String symbolicName, String value)
	{
        ParameterValue newValue = new ParameterValue();
        newValue.symbolicName = symbolicName;
	    newValue.newValue = value;
	    
	    values.add(newValue);
	}
	
	@Override
	protected ActivityConstants getActivityId()
	{
		return ActivityConstants.VSIM_SAVE_CONTACTS;
	}
}

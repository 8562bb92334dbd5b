/*
 * Builds a save-contacts request: a "data" element holding a "portable" (vsim id and parameter
 * version) followed by a "contacts" element with one "parameter" per added contact. Callers set
 * the id and version and call addContact for each entry before the request is serialised, since
 * dataToXml only reads the current field values. The contacts element always carries the clear
 * flag, so the sent list stands as the whole contact list.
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
	private long vsimId;
	private String parameterVersion;

	/**
	 * Non-static inner class, so each instance keeps a reference to its enclosing request;
	 * instances are made only through addContact.
	 */
	public class ParameterValue 
	{
		public String symbolicName;
		public String newValue;
	}

	/**
	 * Keeps insertion order, which becomes the order of parameter elements; duplicate names are
	 * not merged.
	 */
	private ArrayList<ParameterValue> values = new ArrayList<ParameterValue>();

	@Override
	protected void dataToXml(Node requestRoot) 
	{
		Document requestDoc = requestRoot.getOwnerDocument();

		Element parentNode   = requestDoc.createElement("data");
		Element portable     = requestDoc.createElement("portable");
		Element id           = requestDoc.createElement("id");
		Element parameterVer = requestDoc.createElement("parameterversion");
		Element contacts     = requestDoc.createElement("contacts");

		id.appendChild(requestDoc.createTextNode(Long.toString(vsimId)));
		parameterVer.appendChild(requestDoc.createTextNode(parameterVersion));

		// With no contacts added, the loop emits nothing and the request carries an empty contacts
		// element that still has the clear flag.
		for (ParameterValue p : values) 
		{
			Element parameter          = requestDoc.createElement("parameter");
			Element parameterName      = requestDoc.createElement("symbolic_name");
			Element parameterNewValue  = requestDoc.createElement("value");

			parameterName.appendChild(requestDoc.createTextNode(p.symbolicName));
			parameterNewValue.appendChild(requestDoc.createTextNode(p.newValue));

			parameter.appendChild(parameterName);
			parameter.appendChild(parameterNewValue);

			contacts.appendChild(parameter);
		}

		// Tell PDM that we want to clear the contact list.
		contacts.setAttribute("clear", "yes");
		
		// Attaching portable before its children are added still yields the same tree, because DOM
		// nodes can be filled after insertion; the final order under data is portable, then
		// contacts.
		parentNode.appendChild(portable);
		portable.appendChild(id);
		portable.appendChild(parameterVer);
		
		parentNode.appendChild(contacts);
		requestRoot.appendChild(parentNode);
	}

	public void setVsimId(long vsimId) 
	{
		this.vsimId = vsimId;
	}

	public void setParameterVersion(String parameterVersion) 
	{
		this.parameterVersion = parameterVersion;
	}

	public void addContact(String symbolicName, String newValue) 
	{
		ParameterValue p = new ParameterValue();

		p.symbolicName = symbolicName;
		p.newValue     = newValue;

		values.add(p);
	}

	@Override
	protected ActivityConstants getActivityId() 
	{
		return ActivityConstants.VSIM_SAVE_CONTACTS;
	}
}

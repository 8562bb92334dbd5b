/*
 * Parses a version list reply into a map from device id to the application version installed on
 * that device.
 */
package com.ralvenex.pdmgui.remote.apps;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AppVersionListResponse extends AbstractResponse
{
	private HashMap<String, String> appDevices;

	public AppVersionListResponse(Element data)
	{
		super(data);
	}
	
	@Override
	public void parseXml(Element data)
	{
		// Only the first devices element is read, and one must exist. Otherwise item(0) returns
		// null and the chained call throws.
		NodeList devices = data.getElementsByTagName("devices").item(0).getChildNodes();
		appDevices = new HashMap<String, String>();
		for(int i = 0; i < devices.getLength(); i++)
		{
			NodeList deviceLevel = devices.item(i).getChildNodes();
			String device = "";
			String version = "";
			
			for(int j = 0; j < deviceLevel.getLength(); j++)
			{
				// Within one device entry, the id child gives the key and the v child gives the
				// value. For example, an entry with id d1 and v 2.0 stores d1 mapped to 2.0.
				if(deviceLevel.item(j).getNodeName().equals("id"))
				{
					device = DomUtils.getNodeValue(deviceLevel.item(j));
				}
				else if(deviceLevel.item(j).getNodeName().equals("v"))
				{
					version = DomUtils.getNodeValue(deviceLevel.item(j));
				}
			}
			
			// Entries with no id are dropped, while an entry with an id but no v maps to an empty
			// string. A repeated id keeps the last version read.
			if(device != null && !device.isEmpty())
			{
				appDevices.put(device, version);
			}
		}	
	}
	
	/**
	 * 
	 * @return map with devices and versions of the application.
	 */
	public HashMap<String, String> getAppDevices()
	{
		return appDevices;
	}
}

/*
 * Parses an application list reply into a vector of App entries. Each entry holds a flat map of
 * the names and values found under one app element.
 */
package com.ralvenex.pdmgui.remote.apps;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppListResponse extends AbstractResponse
{
    /**
     * This field is never assigned in this class, so getOperation returns null here unless a
     * subclass overrides it.
     */
    private String operation;

	public class App
    {
    	public HashMap<String, String> xmlData;
    }
    
    private Vector<App> apps;

	public AppListResponse(Element data)
	{
		super(data);
	}

	@Override
	public void parseXml(Element data)
	{
		Node node;
		// getElementsByTagName searches every descendant, so app elements at any depth each become
		// an entry. The vector is rebuilt on each call.
		NodeList list = data.getElementsByTagName("app");
		apps = new Vector<App>();
		for(int i = 0; i < list.getLength(); i++)
		{
			App app = new App();
			app.xmlData = new HashMap<String, String>();
			NodeList attributes = list.item(i).getChildNodes();
			for(int j = 0; j < attributes.getLength(); j++)
			{
				node = attributes.item(j);
				// Text and whitespace nodes between child elements are skipped, so only element
				// children add map entries.
				if(node.getNodeType() != Node.ELEMENT_NODE)
					continue;
				// Each child element's name maps to its text. Each attribute of that child is then
				// stored under the attribute's own name. A later key replaces an earlier one with
				// the same name, for example an attribute named like a sibling element.
				app.xmlData.put(node.getNodeName(), DomUtils.getNodeValue(node));

				for(int k = 0; k < node.getAttributes().getLength(); k++)
				{
					Node attr = node.getAttributes().item(k);
					app.xmlData.put(attr.getNodeName(), attr.getNodeValue());
				}
			}
			apps.add(app);
		}
	}
	
	/**
	 *
	 * @return the operation
	 */
    public String getOperation() {
        return operation;
    }

	/**
	 *
	 * @return list of available applications
	 */
	public Vector<App> getAppList()
	{
		return apps;
	}
}

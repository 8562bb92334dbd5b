/*
 * Parses a subscription reply into an operation string, a maximum count and one string map per p
 * element. The count and the list are read only when an operation element exists. Without one,
 * operation is empty, the list is empty, and parseXml leaves maxPortables unchanged.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VsimSubscriptionResponse extends AbstractResponse
{
	/**
	 * Holds the integer form of VSIM_SUBSCRIPTION, computed once when the class is initialized.
	 */
	public static final int ACTIVITY_ID = ActivityConstants.VSIM_SUBSCRIPTION.asInt();
	private String operation;
	private Vector<HashMap<String, String>> vsims;
	private int maxPortables;

	public VsimSubscriptionResponse(Element root)
	{
		super(root);
	}

	@Override
	public void parseXml(Element root)
	{
		// The reset comes first, so a reply with no operation element still gives an empty string
		// and an empty list rather than null.
		operation = "";
		vsims = new Vector<HashMap<String, String>>();
		NodeList nodes = root.getElementsByTagName("operation");

		if (nodes.getLength() > 0)
		{
			operation = DomUtils.getNodeValue(nodes.item(0));
			// Only the first maxportables element is read. parseInt throws NumberFormatException
			// on non-numeric text, which aborts parsing before any p element is read.
			maxPortables = Integer.parseInt(DomUtils.getNodeValue(root.getElementsByTagName("maxportables").item(0)));
			NodeList plist = root.getElementsByTagName("p");

			for (int i=0; i < plist.getLength(); i++)
			{
                NodeList children = plist.item(i).getChildNodes();
                HashMap<String, String> vsim = new HashMap<String, String>();

                for (int j=0; j < children.getLength(); j++)
                {
                    Node child = children.item(j);
                    // Each child's name maps to its value, and its attributes are added
                    // afterwards. Within one p element, the last occurrence of a key wins.
                    vsim.put(child.getNodeName(), DomUtils.getNodeValue(child));

                    for (int k=0; k < child.getAttributes().getLength(); k++)
                    {
                        Node attribute = child.getAttributes().item(k);
                        vsim.put(attribute.getNodeName(), attribute.getNodeValue());
                    }
                }
                vsims.add(vsim);
			}
		}
	}

	public String getOperation()
	{
		return this.operation;
	}
	
	public Vector<HashMap<String, String>> getVsimList()
	{
		return this.vsims;
	}
	
	public int getMaxPortables()
	{
		return this.maxPortables;
	}
}

/*
 * Parses a VSIM list reply into a maximum count and one string map per p element. parseXml first
 * reads the first maxportables element as an integer. It then flattens each p element's child
 * nodes, and each child's attributes, into a map keyed by node name. The getters return the parsed
 * values.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VsimListResponse extends AbstractResponse
{
	private String operation;
	private Vector<HashMap<String, String>> vsims;
	private int maxPortables;

	public VsimListResponse(Element root)
	{
		super(root);
	}

	@Override
	public void parseXml(Element root)
	{
		// Integer.parseInt throws NumberFormatException when the text is not a decimal integer,
		// which stops parsing before vsims is assigned.
		maxPortables = Integer.parseInt(DomUtils.getNodeValue(root.getElementsByTagName("maxportables").item(0)));
		vsims = new Vector<HashMap<String, String>>();
		NodeList plist = root.getElementsByTagName("p");

		if (plist.getLength() > 0)
		{
			for (int i=0; i < plist.getLength(); i++)
			{
                NodeList children = plist.item(i).getChildNodes();
                HashMap<String, String> vsim = new HashMap<String, String>();

                for (int j=0; j < children.getLength(); j++)
                {
                    Node child = children.item(j);
                    // Keys can collide, and a later put overwrites an earlier one. For example,
                    // children <a x="1"/><b x="2"/> leave x mapped to 2.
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

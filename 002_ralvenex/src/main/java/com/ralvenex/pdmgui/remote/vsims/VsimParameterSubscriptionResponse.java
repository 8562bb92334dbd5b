/*
 * Parses a reply into a list of numeric portable ids and a name-to-value map of parameters. Both
 * collections are rebuilt on each parseXml call, and the getters hand back those same live
 * objects, so callers see whatever the latest parse produced.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VsimParameterSubscriptionResponse extends AbstractResponse {

	private Vector<Long> vsims;
	private HashMap<String, String> parameters;
	
	public VsimParameterSubscriptionResponse(Element root) {
		super(root);
	}

	@Override
	public void parseXml(Element root) {
		
		// New collections on every parse, so a repeated call replaces earlier results instead of
		// adding to them.
		vsims = new Vector<Long>();
		parameters = new HashMap<String, String>();
		
		// getElementsByTagName matches at any depth below root, so every "portable" element in the
		// reply counts, not just direct children.
		NodeList portables = root.getElementsByTagName("portable");
		for (int i = 0; i < portables.getLength(); i++) {
			// The first child node of each portable must hold text that parses as a long; anything
			// else throws NumberFormatException.
			long id = Long.parseLong(DomUtils.getNodeValue(portables.item(i).getChildNodes().item(0)));
			vsims.add(Long.valueOf(id));
		}

		NodeList rawParamsList = root.getElementsByTagName("parameter");
		for (int i = 0; i < rawParamsList.getLength(); i++) {
			Node p = rawParamsList.item(i);
			NodeList paramNode = p.getChildNodes();
			
			// The first child is taken as the name and the second as the value; a repeated name
			// keeps only the last value, since HashMap.put overwrites.
			String nameNode = DomUtils.getNodeValue(paramNode.item(0));
			String valueNode = DomUtils.getNodeValue(paramNode.item(1));
			parameters.put(nameNode, valueNode);
		}
		
	}
	
	public Vector<Long> getVsims() {
		return vsims;
	}
	
	public HashMap<String, String> getParameters() {
		return parameters;
	}
}

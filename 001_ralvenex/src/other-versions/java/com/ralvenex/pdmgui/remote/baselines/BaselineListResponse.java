/*
 * Turns a baseline list reply into a set of field maps. parseXml copies each child element of
 * every baseline element, at any depth, into a map from tag name to text, and getBaselines returns
 * that set.
 */
package com.ralvenex.pdmgui.remote.baselines;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BaselineListResponse extends AbstractResponse {

	private Set<Map<String, String>> baselines;
	
	public BaselineListResponse(Element response){
		super(response);
	}

	@Override
	public void parseXml(Element response) {
		baselines = new HashSet<Map<String, String>>();
		NodeList baselineNodes = response.getElementsByTagName("baseline");
		for(int i=0; i < baselineNodes.getLength() ; i++){
			Node[] baselineFields = DomUtils.getChildElements(baselineNodes.item(i));
			Map<String, String> baseline = new HashMap<String, String>();
			for(Node baselineField : baselineFields){
				baseline.put(
						baselineField.getNodeName(), 
						DomUtils.getNodeValue(baselineField));
			}
			// Maps with equal contents are equal in a set, so two baselines with the same fields
			// collapse into one entry.
			baselines.add(baseline);
		}
	}

	public Set<Map<String, String>> getBaselines() {
		return baselines;
	}

}

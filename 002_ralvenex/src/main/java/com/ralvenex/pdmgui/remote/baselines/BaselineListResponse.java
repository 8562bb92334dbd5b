/*
 * Parses a baseline list reply into Baseline records, each holding child values by element name,
 * the app names and the certificate strings. parseXml collects every baseline element at any depth
 * under the root and visits each of its direct child nodes in turn. A certificates child is
 * unpacked into certificateData, and an apps child fills appData. Any child that is not
 * certificates is stored by node name in basicData, where a later child with the same name
 * replaces an earlier one.
 */
package com.ralvenex.pdmgui.remote.baselines;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BaselineListResponse extends AbstractResponse {

	
	/**
	 * Has the same fields as BaselineSetRequest.Baseline. parseXml creates all three collections
	 * for each baseline, so none of them is null after parsing.
	 */
	public class Baseline {
		public HashMap<String, String> basicData;
		public HashSet<String> appData;
		public List<String> certificateData;
	}
	
	private Set<Baseline> baselines;

	
	public BaselineListResponse(Element root)
	{
		super(root);
	}
	
	@Override
	public void parseXml(Element root) {
		// getElementsByTagName searches all descendants in document order, so baseline elements
		// nested under data and baselines are found without walking those levels.
		NodeList baseLineLists = root.getElementsByTagName("baseline");

        baselines = new HashSet<Baseline>();

        for(int z = 0; z < baseLineLists.getLength(); z++)
        {
        	Baseline bl = new Baseline();
        	bl.basicData = new HashMap<String, String>();
        	bl.appData = new HashSet<String>();
        	bl.certificateData = new ArrayList<String>();
        	

                Node baseline = baseLineLists.item(z);
                NodeList components = baseline.getChildNodes();

                for(int i = 0; i < components.getLength(); i++)
                {
                    Node component = components.item(i);
                    
                        if (component.getNodeName().equals("apps"))
        				{
        					Node[] apps = DomUtils.getChildElementsByName(component, "app");
        					
        					if (apps != null)
        					{
        						for (Node app : apps)
        							bl.appData.add(DomUtils.getNodeValue(app));
        					}
        				}
                        
                        if (component.getNodeName().equals("certificates")) {
        					Node[] certificates = DomUtils.getChildElementsByName(component, "certificate");

        					
        					if (certificates != null) {
        						for (Node certificate : certificates) {
        							bl.certificateData.add(DomUtils.getNodeValue(certificate));
        						}
        					}
        				} else {
        					bl.basicData.put(component.getNodeName(), DomUtils.getNodeValue(component));
        				}
                }
                
                // Baseline does not override equals, so the set keeps every parsed baseline, even
                // identical ones, and its iteration order is unspecified.
                baselines.add(bl);
            }

	}
	
	public Set<Baseline> getBaselines () {
		return baselines;
	}
}

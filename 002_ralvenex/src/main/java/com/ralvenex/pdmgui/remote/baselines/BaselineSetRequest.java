/*
 * Builds the request that sets one or more baselines. Callers fill the set through addBaseLine or
 * replace it with setBaseLines. dataToXml then writes data/baselines with one baseline element per
 * entry, each holding one element per basicData key, an optional apps list and an optional
 * certificates list. This layout matches what BaselineListResponse reads back.
 */
package com.ralvenex.pdmgui.remote.baselines;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BaselineSetRequest extends AbstractRequest {
	public class Baseline {
		public HashMap<String, String> basicData;
		public HashSet<String> appData;
		public List<String> certificateData;
	}
	
	/**
	 * Starts empty, so a request with no baselines still sends an empty baselines element.
	 */
	private Set<Baseline> baselines = new HashSet<Baseline>();

	
	@Override
	protected void dataToXml(Node root) {
		Document doc = root.getOwnerDocument();
	
		// create list of baselines
		Element data = doc.createElement("data");
		Element baselinesElement = doc.createElement("baselines");

		// add baselines
		for (Baseline baselineRequest : baselines) {
			// Baselines come out in HashSet order, which is unspecified, so the XML order need not
			// match the order in which they were added.
			Element baseline = doc.createElement("baseline");
			
			// add basic data
			for (String key : baselineRequest.basicData.keySet()) {
				// Each basicData key becomes an element name, so keys must be valid XML names or
				// createElement throws a DOMException. basicData itself must be non-null, and keys
				// follow HashMap order rather than insertion order.
				Element basicElement = doc.createElement(key);
				basicElement.appendChild(doc.createTextNode(baselineRequest.basicData.get(key)));
				baseline.appendChild(basicElement);
			}
			
			// add app list
			if (baselineRequest.appData != null) {
				// A null appData leaves out the apps element, while an empty set still writes an
				// empty one. The certificates list below follows the same rule.
				Element appsElement = doc.createElement("apps");
				
				for (String app : baselineRequest.appData) {
					Element appElement = doc.createElement("app");
					appElement.appendChild(doc.createTextNode(app));
					appsElement.appendChild(appElement);
				}
				
				baseline.appendChild(appsElement);
			}
			
			// add certificate list
			if (baselineRequest.certificateData != null) {
				Element certificatesElement = doc.createElement("certificates");
				
				for(String certificate : baselineRequest.certificateData) {
					Element certificateElement = doc.createElement("certificate");
					certificateElement.appendChild(doc.createTextNode(certificate));
					certificatesElement.appendChild(certificateElement);
				}
			
				baseline.appendChild(certificatesElement);				
			}
			
			baselinesElement.appendChild(baseline);
		}

		data.appendChild(baselinesElement);
		
		root.appendChild(data);
	}

	public void addBaseLine(HashMap<String, String> basicData, HashSet<String> appData, ArrayList<String> certificateData)
	{
		Baseline baseline = new Baseline();
	
		baseline.basicData = basicData;
		baseline.appData = appData;
		baseline.certificateData = certificateData;
		
		// Baseline uses identity equality, so adding the same data twice gives two entries. The
		// caller's collections are stored by reference, so later changes to them show up in the
		// XML.
		baselines.add(baseline);
	}
	
	public void setBaseLines(Set<Baseline> baseLines) {
		// Replaces the whole set and drops anything added before. Later addBaseLine calls add to
		// the caller's set.
		this.baselines = baseLines;
	}
	
	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.BASELINE_SET;
	}
}

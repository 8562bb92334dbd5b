/*
 * Builds a set-description request that applies one description to several vsims. It writes a
 * "description" element and then a "portables" list, with one portable per map in the vector, all
 * inside a "data" element. Only the "id" entry of each map is read; any other keys are ignored.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VsimSetDescriptionRequest extends AbstractRequest {

	/**
	 * Held by reference, so maps the caller adds or changes before dataToXml runs are included.
	 */
	private Vector<HashMap<String, String>> vsims;
	private String description;
	
	public VsimSetDescriptionRequest(Vector<HashMap<String, String>> vsims,
			String description) {
		this.vsims = vsims;
		this.description = description;
	}

	@Override
	protected void dataToXml(Node requestRoot) {
		
		Document requestDoc = requestRoot.getOwnerDocument();

		Element portables      = requestDoc.createElement("portables");
		Element descriptionTag = requestDoc.createElement("description");
		
		descriptionTag.appendChild(requestDoc.createTextNode(description));
		
		// An empty vector produces an empty portables element next to the description.
		for (HashMap<String, String> vsim : vsims) {

			Element portable = requestDoc.createElement("portable");
			Element id       = requestDoc.createElement("id");
			
			// The id is copied as the map's string as it stands, with no numeric check.
			id.appendChild(requestDoc.createTextNode(vsim.get("id")));
			
			portable.appendChild(id);
			portables.appendChild(portable);
		}
		
		Element parentNode = requestDoc.createElement("data");
		
		parentNode.appendChild(descriptionTag);
		parentNode.appendChild(portables);
				
		requestRoot.appendChild(parentNode);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.VSIM_DESCRIPTION;
	}

}

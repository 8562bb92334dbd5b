/*
 * Builds one request that deletes several vsims. setVsims supplies a list of string maps, and
 * dataToXml writes data/delete/portables with one portable/id element per map, using only each
 * map's "id" entry.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VsimDeleteRequest extends AbstractRequest {

	/**
	 * The list is not created here, so setVsims must be called before serialising; an empty list
	 * gives an empty portables element.
	 */
	private Vector< HashMap< String, String > > vsims;

	@Override
	protected void dataToXml( Node activityNode ) {
		Document doc = activityNode.getOwnerDocument();
		Element deleteTag = doc.createElement("delete");

		Element portablesTag = doc.createElement("portables");
		for( HashMap< String, String > vsim : vsims ){

			Element idTag = doc.createElement("id");
			idTag.appendChild( doc.createTextNode( vsim.get("id") ) );

			Element vsimTag = doc.createElement("portable");
			vsimTag.appendChild( idTag );
			portablesTag.appendChild( vsimTag );
		}

		deleteTag.appendChild( portablesTag );

		Element data = doc.createElement("data");
		data.appendChild( deleteTag );
		activityNode.appendChild( data );
	}

	@Override
	protected ActivityConstants getActivityId() {

		return ActivityConstants.VSIM_DELETE;
	}

	public void setVsims( Vector< HashMap< String, String > > vsims ) {
		this.vsims = vsims;
	}


}

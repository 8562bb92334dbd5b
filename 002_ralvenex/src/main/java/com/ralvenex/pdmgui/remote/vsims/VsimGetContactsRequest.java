/*
 * Requests the contacts of one vsim. It extends ParameterGetRequest, writes data/portable/id with
 * the vsim id given to the constructor, and reports the VSIM_GET_CONTACTS activity.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.keyvalue.ParameterGetRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VsimGetContactsRequest extends ParameterGetRequest {

	/**
	 * Set only by the constructor and written in decimal, so id 42 becomes the text "42".
	 */
	private long vsimId;

	public VsimGetContactsRequest( long id ) {

		this.vsimId = id;
	}

	@Override
	protected void dataToXml( Node activityNode ) {
		Document doc = activityNode.getOwnerDocument();
		Element data, portable, id;

		data = doc.createElement( "data" );
		portable = doc.createElement( "portable" );
		id = doc.createElement( "id" );
		id.appendChild( doc.createTextNode( Long.toString( this.vsimId ) ) );
		portable.appendChild( id );
		data.appendChild( portable );

		activityNode.appendChild( data );
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.VSIM_GET_CONTACTS;
	}

}

/*
 * Builds a request that copies contacts from one vsim to another. Both ids are fixed at
 * construction, and dataToXml writes them as data/source/id and data/target/id.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VsimCopyContactsRequest extends AbstractRequest {

	private final long targetVsimId;
	private final long sourceVsimId;

	/**
	 * The arguments come target first and source second, the reverse of the XML order, so new
	 * VsimCopyContactsRequest(7, 3) sends source id 3 and target id 7.
	 */
	public VsimCopyContactsRequest( long targetId, long sourceId ) {
		this.targetVsimId = targetId;
		this.sourceVsimId = sourceId;
	}

	@Override
	protected void dataToXml( Node activityNode ) {
		Document doc = activityNode.getOwnerDocument();
		Element data, sourceContact, targetContact, idSourceContact, idTargetContact;

		data = doc.createElement( "data" );
		sourceContact = doc.createElement( "source" );
		targetContact = doc.createElement( "target" );
		idSourceContact = doc.createElement( "id" );
		idSourceContact.appendChild( doc.createTextNode( Long.toString( sourceVsimId ) ) );
		idTargetContact = doc.createElement( "id" );
		idTargetContact.appendChild( doc.createTextNode( Long.toString( targetVsimId ) ) );
		sourceContact.appendChild( idSourceContact );
		targetContact.appendChild( idTargetContact );
		data.appendChild( sourceContact );
		data.appendChild( targetContact );

		activityNode.appendChild( data );
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.VSIM_COPY_CONTACTS;
	}

}

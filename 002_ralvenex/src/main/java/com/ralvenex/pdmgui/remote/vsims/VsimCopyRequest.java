/*
 * Builds a copy request for a vsim. The setters store a numeric source vsim id and a target
 * string, and dataToXml wraps them as sourcevsimid and targetcallno inside a portable element
 * under data.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VsimCopyRequest extends AbstractRequest {

	private long sourceVsimId;
	/**
	 * Holds the string passed to setTargetVsimId, which is written as given under the targetcallno
	 * tag.
	 */
	private String targetVsimId;

	public VsimCopyRequest() {
		super();
	}

	@Override
	protected void dataToXml( Node activityNode ) {
		Document doc = activityNode.getOwnerDocument();
		Element data, sourceId, targetId, portable;

		data = doc.createElement( "data" );
		portable = doc.createElement( "portable" );
		sourceId = doc.createElement( "sourcevsimid" );
		sourceId.appendChild( doc.createTextNode( Long.toString( sourceVsimId ) ) );
		targetId = doc.createElement( "targetcallno" );
		targetId.appendChild( doc.createTextNode( targetVsimId ) );
		portable.appendChild( sourceId );
		portable.appendChild( targetId );
		data.appendChild( portable );

		activityNode.appendChild( data );
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.VSIM_COPY;
	}

	public void setSourceVsimId( long vsimId ) {
		this.sourceVsimId = vsimId;
	}

	public void setTargetVsimId( String calloutId ) {
		this.targetVsimId = calloutId;
	}
}

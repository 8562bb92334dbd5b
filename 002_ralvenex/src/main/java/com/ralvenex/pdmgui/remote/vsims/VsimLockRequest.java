/*
 * Builds a request to lock one vsim. The setters store the vsim id and a timeout as longs, and
 * dataToXml writes both in decimal as id and timeout inside data/portable.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VsimLockRequest extends AbstractRequest {

	private long vsim;
	/**
	 * No unit is applied here; the number is sent as given and stays 0 if setTimeout is never
	 * called.
	 */
	private long timeout;

	@Override
	protected void dataToXml( Node activityNode ) {
		Document doc = activityNode.getOwnerDocument();
		Element data, portable, id, timeoutEl;

		data = doc.createElement( "data" );
		portable = doc.createElement( "portable" );
		id = doc.createElement( "id" );
		id.appendChild( doc.createTextNode( Long.toString( vsim ) ) );
		timeoutEl = doc.createElement( "timeout" );
		timeoutEl.appendChild( doc.createTextNode( Long.toString( timeout ) ) );
		portable.appendChild( id );
		portable.appendChild( timeoutEl );
		data.appendChild( portable );

		activityNode.appendChild( data );
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.VSIM_LOCK;
	}

	public void setVsim( long vsim ) {
		this.vsim = vsim;
	}

	public void setTimeout( long timeoutToUse ) {
		this.timeout = timeoutToUse;
	}

}

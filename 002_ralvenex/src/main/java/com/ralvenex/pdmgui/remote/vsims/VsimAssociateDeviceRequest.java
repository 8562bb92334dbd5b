/*
 * Builds a request that links one vsim to one device. The setters store the numeric vsim id and
 * the device id string, and dataToXml writes them as id and deviceid children of a data element
 * under the activity node.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VsimAssociateDeviceRequest extends AbstractRequest {

	/**
	 * Stays 0 if setVsimId is never called, and is then sent as "0".
	 */
	private long vsimId;
	private String deviceId;

	@Override
	protected void dataToXml( Node activityNode ) {
		Document doc = activityNode.getOwnerDocument();
		Element data = doc.createElement( "data" );

		Element id = doc.createElement( "id" );
		id.appendChild( doc.createTextNode( Long.toString( vsimId ) ) );

		Element device = doc.createElement( "deviceid" );
		device.appendChild( doc.createTextNode( deviceId ) );

		data.appendChild( id );
		data.appendChild( device );

		activityNode.appendChild( data );
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.VSIM_ASSOCIATE;
	}

	public void setDeviceId( String deviceId ) {
		this.deviceId = deviceId;
	}

	public void setVsimId( long id ) {
		this.vsimId = id;
	}
}

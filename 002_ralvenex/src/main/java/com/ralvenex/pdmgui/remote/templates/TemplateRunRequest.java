/*
 * Builds the request that runs a template on a set of devices and vsims. The setters store the
 * template name and two lists of string maps. dataToXml turns them into a data element with
 * templateid, devices and vsims children and appends it under the activity node. From each device
 * map only the "deviceid" entry is written, and from each vsim map only "id"; any other keys are
 * ignored.
 */
package com.ralvenex.pdmgui.remote.templates;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TemplateRunRequest extends AbstractRequest {

	/**
	 * Both lists start empty, so a request with no devices or vsims still writes empty devices and
	 * vsims elements.
	 */
	private Vector< HashMap< String, String > > devices;
	private Vector< HashMap< String, String > > vsims;
	private String templateName;

	public TemplateRunRequest(){
		devices = new Vector< HashMap< String, String > >();
		vsims = new Vector< HashMap< String, String > >();
	}

	@Override
	protected void dataToXml( Node activityNode ) {

		Document doc = activityNode.getOwnerDocument();

		Element data = doc.createElement("data");

		Element templateIdTag = doc.createElement("templateid");
		templateIdTag.appendChild( doc.createTextNode( this.templateName ) );

		Element devicesTag = doc.createElement("devices");
		for( HashMap< String, String > device : devices ){

			Element deviceIdTag = doc.createElement("deviceid");
			deviceIdTag.appendChild( doc.createTextNode( device.get("deviceid") ) );

			Element deviceTag = doc.createElement("device");
			deviceTag.appendChild( deviceIdTag );

			devicesTag.appendChild( deviceTag );
		}

		Element vsimsTag = doc.createElement("vsims");
		for( HashMap< String, String > vsim : vsims ){

			Element idTag = doc.createElement("id");
			idTag.appendChild( doc.createTextNode( vsim.get("id") ) );

			Element vsimTag = doc.createElement("vsim");
			vsimTag.appendChild( idTag );

			vsimsTag.appendChild( vsimTag );
		}

		// The children are attached only after all three are built, so these calls alone fix the
		// order: templateid, devices, vsims.
		data.appendChild( templateIdTag );
		data.appendChild( devicesTag );
		data.appendChild( vsimsTag );

		activityNode.appendChild( data );
	}

	@Override
	protected ActivityConstants getActivityId() {

		return ActivityConstants.TEMPLATE_RUN;
	}

	public void setTemplateName( String templateName ) {
		this.templateName = templateName;
	}

	/**
	 * The caller's list is kept by reference, not copied, so changes made to it later show up at
	 * the next serialisation.
	 */
	public void setDevices( Vector< HashMap< String, String > > devices ) {
		this.devices = devices;
	}

	public void setVsims( Vector< HashMap< String, String > > vsims ) {
		this.vsims = vsims;
	}

}

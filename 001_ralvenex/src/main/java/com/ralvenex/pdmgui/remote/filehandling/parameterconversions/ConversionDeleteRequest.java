/*
 * Builds a delete request for one parameter conversion. The conversion is identified by a device
 * type and a from/to parameter version pair. Those three values are written as child elements
 * under a data element, and the request is tagged with the conversion-delete activity.
 */
package com.ralvenex.pdmgui.remote.filehandling.parameterconversions;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.filehandling.FileDeleteRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class ConversionDeleteRequest extends FileDeleteRequest {

	/**
	 * The device type is sent as given, and both version numbers are written as decimal text.
	 */
	private String deviceType;
	private int parameterVersionFrom;
	private int parameterVersionTo;
	
	public ConversionDeleteRequest(String deviceType,int parameterVersionFrom,int parameterVersionTo) {
		super();
		this.deviceType = deviceType;
		this.parameterVersionFrom = parameterVersionFrom;
		this.parameterVersionTo = parameterVersionTo;
	}

	/**
	 * Every element is created from the request node's owner document, because DOM refuses nodes
	 * that another document created. The children are added in the order devicetype,
	 * parameterversionfrom, parameterversionto, so the versions 3 and 4 become the texts "3" and
	 * "4".
	 */
	@Override
	protected void dataToXml(Node xmlRequest) {
		Document doc = xmlRequest.getOwnerDocument();
		
		Element data = doc.createElement("data");
			
			
		Element dt = doc.createElement("devicetype");
		Text dt_value = doc.createTextNode(this.deviceType);
		dt.appendChild(dt_value);
		Element pvf = doc.createElement("parameterversionfrom");
		Text pvf_value = doc.createTextNode(Integer.toString(this.parameterVersionFrom));
		pvf.appendChild(pvf_value);
		Element pvt = doc.createElement("parameterversionto");
		Text pvt_value = doc.createTextNode(Integer.toString(this.parameterVersionTo));
		pvt.appendChild(pvt_value);
		
		data.appendChild(dt);
		data.appendChild(pvf);
		data.appendChild(pvt);
		xmlRequest.appendChild(data);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.CONVERSION_DELETE;
	}
}

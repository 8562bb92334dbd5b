/*
 * Builds a VSIM_SAVE_PARAMETERS request. It combines the parameter map held by the parameter-save
 * parent with the VSIM's call number, device type and parameter version. dataToXml overrides the
 * parent's payload and writes a portable element followed by a parameters element. The parameters
 * element holds one symbolic_name and value pair for each name returned by getParameters.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.keyvalue.ParameterSaveRequest;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VsimSaveParametersRequest extends ParameterSaveRequest
{
	private String vsimId;
	private String deviceType;
	private String parameterVersion;

	/**
	 * The map goes to the parent. The parameter version is not taken here and is set only through
	 * setParameterVersion.
	 */
	public VsimSaveParametersRequest(String vsimId, String deviceType, Map<String, String> parameters)
	{
		super(parameters);
		this.vsimId = vsimId;
		this.deviceType = deviceType;
	}

	@Override
	protected void dataToXml(Node node)
	{
		Document doc = node.getOwnerDocument();
		Element data = doc.createElement("data");
		Element portable = doc.createElement("portable");
		Element parameterversion = doc.createElement("parameterversion");
		Element devicetype = doc.createElement("devicetype");
		Element callno = doc.createElement("callno");
		Element parameters = doc.createElement("parameters");

		devicetype.appendChild(doc.createTextNode(this.deviceType));
		callno.appendChild(doc.createTextNode(this.vsimId));
		parameterversion.appendChild(doc.createTextNode(this.parameterVersion));

		// Order follows getParameters, and each value comes from getValue for that name. For
		// example, a map {volume=5} yields a parameter with symbolic_name "volume" and value "5".
		for (String parameter : getParameters())
		{
	        Element param = doc.createElement("parameter");
	        Element symbolicName = doc.createElement("symbolic_name");
	        Element value = doc.createElement("value");

	        symbolicName.appendChild(doc.createTextNode(parameter));
	        value.appendChild(doc.createTextNode(getValue(parameter)));

	        param.appendChild(symbolicName);
	        param.appendChild(value);
	        parameters.appendChild(param);
		}

		// Unlike the contacts request, this portable element has no unitid, and the parameters
		// element carries no attribute.
		portable.appendChild(callno);
		portable.appendChild(devicetype);
		portable.appendChild(parameterversion);
		data.appendChild(portable);
		data.appendChild(parameters);
		node.appendChild(data);
	}

	public void setDeviceType(String devicetype)
	{
		this.deviceType = devicetype;
	}
	
	public void setVsimId(String callno)
	{
		this.vsimId = callno;
	}
	
	public void setParameterVersion(String parameterversion)
	{
		this.parameterVersion = parameterversion;
	}

	@Override
	protected ActivityConstants getActivityId()
	{
		return ActivityConstants.VSIM_SAVE_PARAMETERS;
	}
}

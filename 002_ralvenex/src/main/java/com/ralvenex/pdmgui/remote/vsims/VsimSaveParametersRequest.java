/*
 * Builds a save-parameters request from the map passed to ParameterSaveRequest, adding a vsim id
 * and parameter version. Under "data" it writes a "portable" element (id, parameterversion) and a
 * "parameters" element with one entry per key, each carrying symbolic_name, value and action. The
 * version has to be set through setParameterVersion before serialising, because the constructor
 * does not take it.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.model.parameters.ParameterMapValue;
import com.ralvenex.pdmgui.remote.keyvalue.ParameterSaveRequest;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VsimSaveParametersRequest extends ParameterSaveRequest {

	/**
	 * Set by the constructor; setVsimId can change it later, and dataToXml reads whatever value is
	 * current.
	 */
	private long vsimId;
	private String parameterVersion;
	
	public VsimSaveParametersRequest(long vsimId, Map<String,ParameterMapValue> parameters) {
		super(parameters);
		this.vsimId = vsimId;
	}

	@Override
	protected void dataToXml(Node requestRoot) {
		Document requestDoc = requestRoot.getOwnerDocument();
		
		Element parentNode = requestDoc.createElement("data");
		Element portable   = requestDoc.createElement("portable");
		Element id         = requestDoc.createElement("id");
		Element parameterVer = requestDoc.createElement("parameterversion");
		Element parameters = requestDoc.createElement("parameters");

		id.appendChild(requestDoc.createTextNode(String.valueOf(vsimId)));
		parameterVer.appendChild(requestDoc.createTextNode(parameterVersion));

		// Keys come from the parent's getParameters and each one's ParameterMapValue from
		// getValue, so the emitted order follows what the parent returns.
		for (String key : getParameters()) {
			Element parameter          = requestDoc.createElement("parameter");
			Element parameterName      = requestDoc.createElement("symbolic_name");
			Element parameterNewValue  = requestDoc.createElement("value");
			Element action             = requestDoc.createElement("action");
			
			// The action text is written for every parameter, including those without a value.
			action.appendChild(requestDoc.createTextNode(getValue(key).GetActionAsString()));
			
			parameterName.appendChild(requestDoc.createTextNode(key));

			String value = getValue(key).GetValueAsString();
			// A null value leaves the value element empty rather than dropping it, so each
			// parameter keeps the same three children: name, value, action.
			if(value != null)
				parameterNewValue.appendChild(requestDoc.createTextNode(value));
			
			parameter.appendChild(parameterName);
			parameter.appendChild(parameterNewValue);
			parameter.appendChild(action);
			parameters.appendChild(parameter);
		}
		
		portable.appendChild(id);
		portable.appendChild(parameterVer);
		parentNode.appendChild(portable);
		parentNode.appendChild(parameters);		
		requestRoot.appendChild(parentNode);
	}

	public void setVsimId(long vsimId) {
		this.vsimId = vsimId;
	}

	public void setParameterVersion(String parameterVersion) {
		this.parameterVersion = parameterVersion;
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.VSIM_SAVE_PARAMETERS;
	}

}

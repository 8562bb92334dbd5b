/*
 * Base for save requests that stores a reference to the caller's map of parameter names to
 * ParameterMapValue. Subclasses read the names through getParameters and each value through
 * getValue.
 */
package com.ralvenex.pdmgui.remote.keyvalue;

import com.ralvenex.pdmgui.model.parameters.ParameterMapValue;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.Map;
import java.util.Set;

public abstract class ParameterSaveRequest extends AbstractRequest {
	Map<String, ParameterMapValue> parameters;

	public ParameterSaveRequest(Map<String, ParameterMapValue> parameters) {
		this.parameters = parameters;
	}

	protected Set<String> getParameters() {
		return parameters.keySet();
	}

	protected ParameterMapValue getValue(String key) {
		return parameters.get(key);
	}
}

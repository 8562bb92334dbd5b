/*
 * Parameters returned for a vsim, read entirely by the inherited parameter-get response parsing.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.remote.keyvalue.ParameterGetResponse;

import org.w3c.dom.Element;

public class VsimGetParametersResponse extends ParameterGetResponse {

	public VsimGetParametersResponse(Element parentNode) {
		super(parentNode);
	}
}

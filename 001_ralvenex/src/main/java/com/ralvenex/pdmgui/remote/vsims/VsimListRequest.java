/*
 * Builds the request for the VSIM_LIST activity. Its payload is a single empty data element,
 * appended to the node passed to dataToXml.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VsimListRequest extends AbstractRequest
{
	@Override
	protected void dataToXml(Node node)
	{
		Document doc = node.getOwnerDocument();
		Element data = doc.createElement("data");
			
		node.appendChild(data);
	}
	
	@Override
	protected ActivityConstants getActivityId()
	{
		return ActivityConstants.VSIM_LIST;
	}
}

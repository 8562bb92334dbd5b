/*
 * Requests the application list from the server. Its payload is an empty data element appended to
 * the parent node, and the activity id is APP_LIST.
 */
package com.ralvenex.pdmgui.remote.apps;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AppListRequest extends AbstractRequest
{
	/**
	 * Constructor
	 */
	public AppListRequest()
	{

	}

	@Override
	protected ActivityConstants getActivityId()
	{
		return ActivityConstants.APP_LIST;
	}

	@Override
	protected void dataToXml(Node parent)
	{
		Document doc = parent.getOwnerDocument();
		Element d = doc.createElement("data");
		parent.appendChild(d);
	}
}

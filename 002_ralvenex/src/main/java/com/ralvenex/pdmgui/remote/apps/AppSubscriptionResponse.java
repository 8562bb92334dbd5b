/*
 * Subscription reply that stores the text of the first operation element, or an empty string when
 * there is none. It then hands app list parsing to AppListResponse, so getAppList works the same
 * as it does for a plain list reply.
 */
package com.ralvenex.pdmgui.remote.apps;

import com.ralvenex.util.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AppSubscriptionResponse extends AppListResponse
{
    private String operation;
    
	public AppSubscriptionResponse(Element data)
	{
		super(data);
	}

	@Override
	public void parseXml(Element data)
	{
		operation = "";
    	NodeList operationList = data.getElementsByTagName("operation");
    	if(operationList.getLength() > 0)
    	{
    		operation = DomUtils.getNodeValue(operationList.item(0));
    	}
		super.parseXml(data);
	}
	
	@Override
    public String getOperation() {
        return operation;
    }
}

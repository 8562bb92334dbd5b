/*
 * Builds the request for the device compatible-type activity, whose payload is a single empty data
 * element.
 */
package com.ralvenex.pdmgui.remote;

import com.ralvenex.pdmgui.constants.ActivityConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CompatibleTypesRequest extends AbstractRequest
{
    @Override
    protected ActivityConstants getActivityId()
    {
        return ActivityConstants.DEVICE_COMPATIBLE_TYPE;
    }
    
    @Override
    protected void dataToXml( Node dataElement )
    {
        Document doc = dataElement.getOwnerDocument();
        // The element is created from the owner document of the node it joins, because DOM refuses
        // to append nodes that belong to another document.
        Element dataChild = doc.createElement( "data" );
        dataElement.appendChild( dataChild );
    }
}

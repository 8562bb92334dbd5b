/*
 * Represents the reply to an abort-job request, which carries no payload to read.
 */
package com.ralvenex.pdmgui.remote;

import org.w3c.dom.Element;

public class AbortJobResponse extends AbstractResponse
{
    public AbortJobResponse( final String responseString )
    {
        super( responseString );
    }
    
    @Override
    public void parseXml( Element parentElement )
    {
        // No data to parse
    }
}

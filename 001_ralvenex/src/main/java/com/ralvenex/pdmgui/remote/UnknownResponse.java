package com.ralvenex.pdmgui.remote;

import org.w3c.dom.Element;

/**
 * Response used when an unknown activity id is received.
 * 
 */
public class UnknownResponse extends AbstractResponse
{
	/**
	 * Constructor.
	 * @param xmlMessage XML data.
	 */
	public UnknownResponse( Element xmlMessage )
	{
		super( xmlMessage );
	}

	/**
	 * No fields are read, because there is no known layout for this message.
	 */
	@Override
	public void parseXml( Element xmlElement )
	{
		// nothing
	}
}

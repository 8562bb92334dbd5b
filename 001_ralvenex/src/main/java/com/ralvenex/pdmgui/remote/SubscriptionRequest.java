package com.ralvenex.pdmgui.remote;

import com.ralvenex.pdmgui.constants.ActivityConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Generic, triggered subscription request.
 * 
 */
public class SubscriptionRequest extends AbstractRequest
{
	/** The activity id to subscribe to. */
	private ActivityConstants activityId;

	/**
	 * Constructor.
	 * @param activityId The activity id to subscribe to.
	 */
	public SubscriptionRequest( ActivityConstants activityId )
	{
		// A null value here reaches getActivityId unchanged.
		this.activityId = activityId;
	}

	/**
	 * Defines the activity id to subscribe to.
	 * @param activityId The activity id to subscribe to.
	 */
	public void setActivityId( ActivityConstants activityId )
	{
		// This allows one request instance to be reused for a different subscription.
		this.activityId = activityId;
	}

	@Override
	protected void dataToXml( Node messageClientNode )
	{
		Document doc = messageClientNode.getOwnerDocument();

		// A subscription carries no parameters, only an empty data element, because the activity
		// id alone names the subscription.
		Element data = doc.createElement( "data" );
		messageClientNode.appendChild( data );
	}

	@Override
	protected ActivityConstants getActivityId()
	{
		return activityId;
	}
}

package com.ralvenex.pdmgui.remote;

/**
 * The listener interface for receiving message events.
 * This observer interface takes care of events broadcasted in the system.
 */
public interface MessageListener {
	
	/**
	 * New response received.
	 *
	 * @param response the response
	 */
	public void newResponse(AbstractResponse response);
	
	
	/**
	 * Request failed.
	 *
	 * @param response the response
	 */
	public void requestFailed(AbstractResponse response);
}

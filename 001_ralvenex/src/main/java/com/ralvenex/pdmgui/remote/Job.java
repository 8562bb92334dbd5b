/*
 * Bundles a text description, an AbstractRequest to send, and a MessageListener.
 */
package com.ralvenex.pdmgui.remote;

public interface Job {

	public String getDescription();
	
	public AbstractRequest getRequest();

	public MessageListener getListener();


	
}

package com.ralvenex.pdmgui.remote;

/**
 * Callbacks run on the connection's single dispatch thread, so slow work delays all other events.
 */
public interface ConnectionListener {
	/** 
	 * Indicate that the connection state has changed with the new state
	 * @param connected Connection is up or not
	 */
	public void connectionStateChanged(boolean connected);
	
	/** 
	 * Indicate that a new message has arrived.
	 * @param message the received message
	 */
	public void newData(Message message);
}

package com.ralvenex.pdmgui.remote;

/**
 * The listener interface for receiving messageBoxStatus events.
 */
public interface MessageBoxStatusListener {
	
	/**
	 * Status changed.
	 */
	public void statusChanged();
}

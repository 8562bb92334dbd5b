/*
 * Callback that LogBuffer's notifier thread runs after records or flags change; it receives no
 * details.
 */
package com.ralvenex.util.logging;

public interface LogBufferListener {
	
	public void bufferChanged();
	
}

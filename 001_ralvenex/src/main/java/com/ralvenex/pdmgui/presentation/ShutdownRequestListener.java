package com.ralvenex.pdmgui.presentation;

/**
 * Implemented by whatever can shut the application down on request.
 */
public interface ShutdownRequestListener {
    
    /**
     * Called when a shutdown is requested.
     */
    public void requestShutdown();
}

package com.ralvenex.pdmgui.presentation;

/**
 * Implemented by components able to select a vsim and run the given command.
 */
public interface SelectVsimRequestListener {
    
    /**
     * Called when a component requests a selection of a vsim in the GUI.
     */
    public void selectVsimRequest(String vsimId, String command);
}

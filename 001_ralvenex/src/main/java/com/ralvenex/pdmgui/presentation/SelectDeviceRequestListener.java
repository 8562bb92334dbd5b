package com.ralvenex.pdmgui.presentation;

/**
 * Implemented by components able to select a device when others request it.
 */
public interface SelectDeviceRequestListener {
    
    /**
     * Called when a component requests a selection of a device in the GUI.
     */
    public void selectDeviceRequest(String type, String identifier);
}

package com.ralvenex.pdmgui.presentation.apps;

import com.ralvenex.pdmgui.model.devices.Device;

import java.awt.Component;
import java.util.HashMap;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Custom renderer used by AppDevicesTable to display the version of an application
 * installed on a particular device.  If the application is not installed then nothing will be displayed.
 * 
 *
 */
public class AppVersionRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = -7836210865234085235L;

    /**
     * The map is shared by reference with the dialog; setInstalledAppDevices swaps it when a
     * refresh comes in.
     */
    private HashMap<String, String> installedAppDevices;
    
    /**
     * Builds an app version renderer with the apps/devices the app is installed on.
     * @param installedAppDevices a mapping of app device ids to app versions installed on those devices
     */
    public AppVersionRenderer(HashMap<String, String> installedAppDevices) {
        super();
        
        this.installedAppDevices = installedAppDevices;
    }
    
    /**
     * Sets installedAppDevices.
     * @param installedAppDevices a mapping of app device ids to app versions installed on those devices
     */
    public void setInstalledAppDevices(HashMap<String, String> installedAppDevices) {
        this.installedAppDevices = installedAppDevices;
    }
   
    @Override
    public Component getTableCellRendererComponent (JTable table, Object obj, 
            boolean isSelected, boolean hasFocus, int row, int column) {
        
        // The cell value must be a Device, because the version is looked up by its id in the map.
        Device device = (Device) obj;
        
        String version = installedAppDevices.get(device.getDeviceId());
        
        if(version != null) {
            setText(version);
        } else {
            // The text is cleared for devices without the app; the renderer instance is reused
            // across cells, so old text would otherwise stay.
            setText("");
        }
        
        return this;
    }
}

package com.ralvenex.pdmgui.presentation.apps;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.presentation.ImageRenderer;
import com.ralvenex.pdmgui.presentation.PdmMainTable;
import com.ralvenex.pdmgui.presentation.devices.DeviceIdRenderer;

import java.awt.Color;
import java.util.HashMap;

import javax.swing.ImageIcon;

/**
 * This table will show all the drop down devices for an app.
 * It shows them by their device ID, type and call no, if they
 * are online and if they are installed.
 * 
 */
public class AppDevicesTable extends PdmMainTable<Device> {

    private static final long serialVersionUID = 1L;
    private HashMap<String, String> installedAppDevices;

    /**
     * Default constructor. Creates the table model and renderers
     * @param appDeviceManager The <code>AppDeviceManager</code> which is the manager of the <code>Device</code> data.
     * @param installedAppDevices The a hash map of installed devices and versions.
     */
    public AppDevicesTable(PdmManager<Device> appDeviceManager, HashMap<String, String> installedAppDevices) {
        // The same map goes to the model and to the version renderer, so both read one set of
        // installed versions until setAppDevices replaces it.
        super(new AppDevicesTableModel(appDeviceManager, installedAppDevices), null);
        this.installedAppDevices = installedAppDevices;
        // The 30 pixel rows fit the status icons.
        setRowHeight(30);
        disableGrayWhite();
        setShowVerticalLines(false);
        setShowHorizontalLines(true);
        setGridColor(new Color(224,224,224)); // we are going for a very light grey
        setRowSelectionAllowed(false);
        buildTable(this.installedAppDevices);
    }
    
    /**
     * Justifies the table columns, adds renderers and sets comparators
     * @param installedAppDevices The devices that have the app, which the currently selected column represents.
     */
    private void buildTable(HashMap<String, String> installedAppDevices) {
        // Set renderers for all the columns
        DeviceIdRenderer deviceIdRenderer = new DeviceIdRenderer();
        getColumn(AppDevicesTableModel.DEVICE_ID).setCellRenderer(deviceIdRenderer);
        
        // Online devices show the connected icon
        ImageRenderer statusRenderer = new ImageRenderer();
        // The status icon is loaded from the classpath; if the resource is absent, getResource
        // returns null and the ImageIcon constructor throws.
        statusRenderer.add("Yes", new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/connected.gif")), "");
        statusRenderer.add("No", null, "");
        getColumn(AppDevicesTableModel.ONLINE).setCellRenderer(statusRenderer);
        
        // Renderer that shows supported devices and installed devices.
        AppVersionRenderer appVersionRenderer = new AppVersionRenderer(installedAppDevices);
        getColumn(AppDevicesTableModel.APP_VERSION).setCellRenderer(appVersionRenderer);
        
        // Update sort and selection filters
        getTableSorter().setSortable(getColumn(AppDevicesTableModel.SELECT).getModelIndex(), false);
        
        getTableSorter().sort();
      
        }

    /**
     * Set so that device list of installed devices keeps updated.
     * @param installedAppDevices The devices where a specific application is installed.
     */
    public void setAppDevices(HashMap<String, String> installedAppDevices) {
        AppVersionRenderer appVersionRenderer = (AppVersionRenderer)getColumn(AppDevicesTableModel.APP_VERSION).getCellRenderer();
        appVersionRenderer.setInstalledAppDevices(installedAppDevices);
        
        AppDevicesTableModel model = (AppDevicesTableModel)getModel();
        model.setAppDevices(installedAppDevices);
    }
}

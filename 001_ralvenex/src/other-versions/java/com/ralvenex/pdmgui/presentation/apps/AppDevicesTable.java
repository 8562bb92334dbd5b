/*
 * Shows devices in an AppDevicesTableModel built from the device manager and a map of device to
 * installed app version, with fixed row height, horizontal grid lines only and no row selection.
 * buildTable installs the renderers for the ID and online columns, makes the select column
 * unsortable and sorts once. setAppDevices hands a fresh version map to the model so the view
 * refreshes.
 */
package com.ralvenex.pdmgui.presentation.apps;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.presentation.ImageRenderer;
import com.ralvenex.pdmgui.presentation.PdmMainTable;
import com.ralvenex.pdmgui.presentation.devices.DeviceIdRenderer;

import java.awt.Color;
import java.util.HashMap;

import javax.swing.ImageIcon;

public class AppDevicesTable extends PdmMainTable<Device> {
	private static final long serialVersionUID = 1L;
	private HashMap<Device,String> installedAppDevices;
	
	// Create table from table model
	public AppDevicesTable(PdmManager<Device> manager,HashMap<Device,String> apps) {
		super(new AppDevicesTableModel(manager,apps),null);
		installedAppDevices = apps;
		
		this.setRowHeight(30);
		this.disableGrayWhite();
		this.setShowVerticalLines(false);
		this.setShowHorizontalLines(true);
		this.setGridColor(new Color(224,224,224));
		this.setRowSelectionAllowed(false);
		buildTable(installedAppDevices);
	}
	
	private void buildTable(HashMap<Device,String> apps) {
		
		final DeviceIdRenderer deviceIDRenderer = new DeviceIdRenderer();
		this.getColumn(AppDevicesTableModel.DEVICE_ID).setCellRenderer(deviceIDRenderer);
		
		final ImageRenderer onlineRenderer = new ImageRenderer();
		// The online column holds the strings "Yes" and "No" from the model, so the renderer keys
		// its icons on them, and "No" gets no icon.
		onlineRenderer.add("Yes", new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/connected.gif")), "");
		onlineRenderer.add("No", null, "");
		this.getColumn(AppDevicesTableModel.ONLINE).setCellRenderer(onlineRenderer);
	
		// Default sets
		this.getTableSorter().setSortable(this.getColumn(AppDevicesTableModel.SELECT).getModelIndex(), false);
		this.getTableSorter().sort();
	}
	
	public void setAppDevices(HashMap<Device,String> apps) {
		((AppDevicesTableModel)this.getModel()).setAppDevices(apps);
	}
}

/*
 * Builds the main Vsim table on top of PdmMainTable, backed by a VsimsTableModel over the given
 * Vsim manager. The constructor stores the device manager before buildTable runs, because
 * buildTable decides from it whether the device id column gets its own renderer. buildTable then
 * installs icon renderers for two yes/no columns and a status renderer for column 5. It also sets
 * comparators so that column 0 sorts with the natural comparator and column 5 sorts by status
 * text.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.NaturalComparator;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.presentation.ImageRenderer;
import com.ralvenex.pdmgui.presentation.PdmMainTable;

import java.util.Comparator;

import javax.swing.ImageIcon;

public class VsimTable extends PdmMainTable<Vsim> {

	private static final long serialVersionUID = 2412158389391444618L;
	private final PdmManager<Device> deviceManager;
	
	
    public VsimTable(PdmManager<Vsim> vsimManager) {
    	// Passing null managers skips the device id renderer in buildTable.
    	this(vsimManager, null, null);
    }
    
    
    public VsimTable(PdmManager<Vsim> vsimManager, DefinitionManager definitionManager, PdmManager<Device> deviceManager)
    {
    	super(new VsimsTableModel(vsimManager), definitionManager);
    	this.deviceManager = deviceManager;
    	buildTable();
    }    


	private void buildTable()
	{
        ImageRenderer imageRenderer = new ImageRenderer();		
		// "Yes" is drawn with the connected icon, and "No" is registered with a null icon.
		imageRenderer.add("Yes", new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/connected.gif")), "");
		imageRenderer.add("No", null, "");

		//show the yes/no columns as icons
		getColumn(getModel().getColumnName(4)).setCellRenderer(imageRenderer);
		getColumn(getModel().getColumnName(6)).setCellRenderer(imageRenderer);
		
		if (deviceManager != null){
			VsimDeviceIdRenderer devIdRenderer = new VsimDeviceIdRenderer(deviceManager);
			getColumn(getModel().getColumnName(3)).setCellRenderer(devIdRenderer);	
		}
		
		setColumnComparator(0, NaturalComparator.getNaturalComparator());

		//the status column holds the Vsim itself; render its status
		VsimStatusRenderer statusRenderer = new VsimStatusRenderer();
		getColumn(getModel().getColumnName(5)).setCellRenderer(statusRenderer);
		
		//sort the status column by the status text
		setColumnComparator(5, new Comparator<Object>(){
			// Pairs that are not both Vsims compare as equal; otherwise the order is alphabetical
			// by status string, not by enum declaration order.
			public int compare(Object obj1, Object obj2) {
				if (obj1 instanceof Vsim && obj2 instanceof Vsim) {
					Vsim vsim1 = (Vsim) obj1;
					Vsim vsim2 = (Vsim) obj2;
					return vsim1.getStatus().toString().compareTo(vsim2.getStatus().toString());
				} else
					return 0;
			}
		});
	}

}

package com.ralvenex.pdmgui.presentation.devices;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.NaturalComparator;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DownloadInformation;
import com.ralvenex.pdmgui.model.devices.DownloadStatus;
import com.ralvenex.pdmgui.presentation.ImageRenderer;
import com.ralvenex.pdmgui.presentation.PdmMainTable;

import java.util.Comparator;

import javax.swing.ImageIcon;

/**
 * Class used for presenting the known devices in a table widget.
 */
public class DeviceTable extends PdmMainTable<Device> {

    private static final long serialVersionUID = -1283851612763147556L;

    /**
     * Creates a device table, which displays the devices in the manager
     * 
     * @param manager the device manager, which information will be shown
     */
    public DeviceTable(PdmManager<Device> manager) {
        // The table is built without a definition manager.
        this(manager, null);
    }
    
    /**
     * Creates a device table, which displays the devices in the manager
     * 
     * @param manager the device manager, which information will be shown
     * @param definitionManager the definition manager used by the table
     */
    public DeviceTable(PdmManager<Device> manager, DefinitionManager definitionManager) {
        super(new DevicesTableModel(manager), definitionManager);
        buildTable();
    }
    
    /**
     * Builds the table setup
     */
    private void buildTable() {
        
        // device id column
        DeviceIdRenderer deviceIdRenderer = new DeviceIdRenderer();
        // Columns are found by the model's name at the given index; indices must match
        // DevicesTableModel's column order.
        getColumn(getModel().getColumnName(0))
            .setCellRenderer(deviceIdRenderer);
        
        // status column
        DeviceStatusRenderer statusRenderer = new DeviceStatusRenderer();
        getColumn(getModel().getColumnName(4))
            .setCellRenderer(statusRenderer);
        
        // The status column sorts by the numeric status code, with no active download counted as
        // IDLE.
        setColumnComparator(4, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                int retval = 0;
                
                // Non-Device values compare as equal.
                if ((o1 instanceof Device) && (o2 instanceof Device)) {
                    Device e1 = (Device) o1;
                    Device e2 = (Device) o2;

                    DownloadInformation dl1 = e1.getActiveDownload();
                    DownloadInformation dl2 = e2.getActiveDownload();

                    DownloadStatus ds1 = DownloadStatus.IDLE;
                    DownloadStatus ds2 = DownloadStatus.IDLE;

                    if (dl1 != null) {
                        ds1 = e1.getActiveDownload().getDownloadStatus();
                    }

                    if (dl2 != null) {
                        ds2 = e2.getActiveDownload().getDownloadStatus();
                    }

                    // getCode must hold a decimal integer, or parseInt throws
                    // NumberFormatException while sorting.
                    int nbr1 = Integer.parseInt(ds1.getCode());
                    int nbr2 = Integer.parseInt(ds2.getCode());

                    // Written out rather than as a subtraction, so it cannot overflow; for example
                    // codes 3 and 7 give -1.
                    if (nbr1 < nbr2) {
                        retval = -1;
                    } else if (nbr1 > nbr2) {
                        retval = 1;
                    }
                }
                return retval;
            }
        });
            
        // Column 6 sorts by NaturalComparator.
        setColumnComparator(6, NaturalComparator.getNaturalComparator());
        
        // online column
        ImageRenderer iconRenderer = new ImageRenderer();
        ImageIcon onlineIcon = new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/connected.gif"));        
        // A null icon leaves offline rows blank.
        ImageIcon offlineIcon = null;
        
        // Keys must match the exact "Yes"/"No" strings the model gives for the online column.
        iconRenderer.add("Yes", onlineIcon, "");
        iconRenderer.add("No", offlineIcon, "");
        getColumn(getModel().getColumnName(5)).setCellRenderer(iconRenderer);
    }
}

/*
 * Shows the devices held by a PdmManager in a sortable table, using a DevicesTableModel as its
 * model. The constructor passes the model to PdmMainTable and then calls buildTable. buildTable
 * collapses the IP address and serial number columns unless SYSPDM is set, and installs cell
 * renderers and column comparators, finding each column by its translated header name.
 * getSelectedCellAsString reads cell text through the model's string converter. getToolTipText
 * lays out the rendered cell and asks the sub-component under the mouse for its tooltip.
 */
package com.ralvenex.pdmgui.presentation.devices;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.NaturalComparator;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DownloadStatus;
import com.ralvenex.pdmgui.model.logs.LogManager;
import com.ralvenex.pdmgui.presentation.ImageRenderer;
import com.ralvenex.pdmgui.presentation.ParameterDefinitionTableModel;
import com.ralvenex.pdmgui.presentation.PdmMainTable;
import com.ralvenex.pdmgui.presentation.parameters.ParameterVersionRenderer;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.im.InputContext;
import java.text.Collator;
import java.util.Comparator;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Table containing all devices
 **/
public class DeviceTable extends PdmMainTable<Device> {

    private static final long serialVersionUID = -1283851612763147556L;

    /**
     * Passes a null DefinitionManager, which reaches both the superclass and the
     * ParameterVersionRenderer built in buildTable.
     */
    public DeviceTable(PdmManager<Device> deviceManager, LogManager logManager) {
		this(deviceManager, null, logManager);
	}

	public DeviceTable(PdmManager<Device> deviceManager, DefinitionManager definitionManager, LogManager logManager) {
		// buildTable looks columns up by the header strings from DevicesTableModel, so it can only
		// run once this model is installed.
		super(new DevicesTableModel(deviceManager), definitionManager);
		buildTable(definitionManager, logManager);
	}

	/**
	 * Returns text of selected cell
	 **/
	public String getSelectedCellAsString() {
        ParameterDefinitionTableModel model = (ParameterDefinitionTableModel) getModel();
        // Row and column go through view-to-model conversion, so sorting and hidden columns still
        // give the right cell; with no selection an empty string is returned.
        if (getSelectedRow() < 0) {
            return "";
        }
        // The converter reads the Device by model row and switches on the model column, so it
        // returns the same text whatever the view order.
        return model.getStringConverter().toString(model, convertRowIndexToModel(getSelectedRow()), convertColumnIndexToModel(getSelectedColumn()));
	}

	/**
	 * Completes the table
	 **/
	private void buildTable(DefinitionManager definitionManager, LogManager logManager) {

	    // Setting the minimum, maximum and preferred widths to zero hides these columns on screen
	    // while they stay in the model, so their values can still be read and copied.
	    if (!Config.isSet(SystemSetting.SYSPDM)) {
        	getColumn(DevicesTableModel.IP_ADDRESS).setMinWidth(0);
        	getColumn(DevicesTableModel.IP_ADDRESS).setMaxWidth(0);
        	getColumn(DevicesTableModel.IP_ADDRESS).setPreferredWidth(0);
        	getColumn(DevicesTableModel.SERIAL_NUMBER).setMinWidth(0);
        	getColumn(DevicesTableModel.SERIAL_NUMBER).setMaxWidth(0);
        	getColumn(DevicesTableModel.SERIAL_NUMBER).setPreferredWidth(0);
	    }

		//Custom renderers
		DeviceIdRenderer deviceIdRenderer = new DeviceIdRenderer();
		// Each renderer is attached to a column by header text, so a header renamed in
		// DevicesTableModel must still match here.
		getColumn(DevicesTableModel.DEVICE_ID).setCellRenderer(deviceIdRenderer);

		DeviceStatusRenderer deviceStatusRenderer = new DeviceStatusRenderer(logManager);
		getColumn(DevicesTableModel.UPGRADE_STATUS).setCellRenderer(deviceStatusRenderer);

		DeviceDescriptionRenderer deviceDescriptionRenderer = new DeviceDescriptionRenderer();
        getColumn(DevicesTableModel.DESCRIPTION).setCellRenderer(deviceDescriptionRenderer);

		ParameterVersionRenderer parameterVersionRenderer = new ParameterVersionRenderer(definitionManager);
		getColumn(DevicesTableModel.PARAMETER_VER).setCellRenderer(parameterVersionRenderer);

		//Special comparators
        setColumnComparator(getColumnModel().getColumnIndex(DevicesTableModel.UPGRADE_STATUS), new Comparator<Object>() {

            public int compare(Object o1, Object o2) {
                if (o1 instanceof Device && o2 instanceof Device) {
                    Device device1 = (Device) o1;
                    Device device2 = (Device) o2;
                    DownloadStatus status1 = DownloadStatus.IDLE;
                    DownloadStatus status2 = DownloadStatus.IDLE;
                    
                    if (device1.getActiveDownload() != null) {
                        status1 = device1.getActiveDownload().getDownloadStatus();
                    }

                    if (device2.getActiveDownload() != null) {
                        status2 = device2.getActiveDownload().getDownloadStatus();
                    }

                    // Integer.parseInt throws NumberFormatException if a status code is not a
                    // decimal number.
                    return Integer.parseInt(status1.getCode()) < Integer.parseInt(status2.getCode()) ? -1 : (Integer.parseInt(status1.getCode()) > Integer.parseInt(status2.getCode()) ? 1 : 0);
                }
                // Values that are not both Devices compare as equal and keep their relative order.
                return 0;
            }
        }
        );

		//Column comparator for call number
		setColumnComparator(getColumnModel().getColumnIndex(DevicesTableModel.LATEST_NUMBER), NaturalComparator.getNaturalComparator());
		//Column comparator for description
		setColumnComparator(getColumnModel().getColumnIndex(DevicesTableModel.DESCRIPTION), new Comparator<Object>() {

			// The casts assume the description column holds Device objects, which getValueAt
			// supplies for column 0. A Collator is created for the keyboard input locale on every
			// comparison, so letters sort by that language's rules rather than by char code.
			public int compare(Object o1, Object o2) {
				Device device1 = (Device) o1;
				Device device2 = (Device) o2;

				//Use the input locale to compare entries in table
				return Collator.getInstance(InputContext.getInstance().getLocale()).compare(device1.getDescription(), device2.getDescription());
				}
		});


		//Custom image renderer
	    ImageRenderer imageRenderer = new ImageRenderer();
	    // The keys "Yes" and "No" must equal the strings getValueAt returns for the ONLINE column,
	    // and "No" maps to no icon at all.
	    imageRenderer.add("Yes", new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/connected.gif")), "");
	    imageRenderer.add("No", null, "");
        getColumn(DevicesTableModel.ONLINE).setCellRenderer(imageRenderer);
	}

	/**
	 * Construct tool tip for cell value
	 **/
	@Override
	public String getToolTipText(MouseEvent event) {
		String toolTip = null;

		Point point = event.getPoint();
		int column = columnAtPoint(point);
		int row = rowAtPoint(point);
		// columnAtPoint and rowAtPoint return -1 when the mouse is outside every cell, and the
		// tooltip then stays null.
		if (column != -1 && row != -1) {

			// Renderer components are not part of the visible hierarchy, so the component is given
			// the cell's bounds and laid out before its children have positions that can be
			// hit-tested.
			Component component = prepareRenderer(getCellRenderer(row, column), row, column);
			Rectangle rectangle = getCellRect(row, column,false);
			component.setBounds(rectangle);
			component.validate();
			component.doLayout();

			// Converts the point to cell-relative coordinates: a mouse at (250, 40) over a cell at
			// (200, 32) becomes (50, 8).
			point.translate(-rectangle.x, -rectangle.y);
			// getComponentAt returns the renderer itself when no child covers the point, so its
			// own tooltip is used in that case.
			Component subComponent = component.getComponentAt(point);
			if (subComponent instanceof JComponent) {
				toolTip = ((JComponent) subComponent).getToolTipText();
			}
		}

		return toolTip;
	}
}

/*
 * Table model that lists simulated devices in four text columns: device id, hardware id, device
 * type and online flag. setDevices replaces the whole device array and then tells listeners that
 * all the data changed.
 */
package com.ralvenex.pdmgui.presentation.simulator;

import com.ralvenex.gui.ObjectTableModel;
import com.ralvenex.util.external.SimulatedDevice;

public class SimulatedDevicesTableModel extends ObjectTableModel {
	private static final long serialVersionUID = -8662850680918302669L;

	private String[] columnNames = { "Device Id", "Hardware Id", "Device type", "Online" };
	private SimulatedDevice[] devices;

	public SimulatedDevicesTableModel() {
		super();
		devices = new SimulatedDevice[0];
	}
	
	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}
	
	@Override
	public Class<?> getColumnClass(int column) {
		return String.class;
	}
	
	@Override
	public Object getObjectAtRow(int row) {
		// Rejects indexes outside 0 to rowCount-1 with a clear message; with 3 devices, row 3
		// throws.
		if (row<0 || row>=getRowCount()) {
			throw new IndexOutOfBoundsException("Row " + row + " does not exist");
		}
		return devices[row];
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public int getRowCount() {
		return devices.length;
	}

	@Override
	public Object getValueAt(int row, int column) {
		SimulatedDevice d = devices[row];
		switch (column) {
		case 0:
			return String.valueOf(d.getDeviceId());
		case 1:
			return d.getHardwareId();
		case 2:
			return d.getDeviceType();
		case 3:
			// The online flag is shown as Yes or No to match the String column class.
			return (d.isOnline() ? "Yes" : "No");
		default:
			return "";
		}
	}

	public void setDevices(SimulatedDevice[] devices) {
		// The array is kept as passed, not copied, and must not be null, since getRowCount reads
		// its length.
		this.devices = devices;
		fireTableDataChanged();
	}
}

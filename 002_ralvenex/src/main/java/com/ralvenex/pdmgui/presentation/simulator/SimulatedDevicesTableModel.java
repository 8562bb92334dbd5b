/*
 * Supplies the rows of a table of simulated devices: each row is one SimulatedDevice from the
 * inherited row list, shown as four text columns for device id, hardware id, device type and
 * online state.
 */
package com.ralvenex.pdmgui.presentation.simulator;

import com.ralvenex.pdmgui.presentation.PdmTableModel;
import com.ralvenex.util.external.SimulatedDevice;

/**
 * Table model for the Simulated Devices panel.
 */
public class SimulatedDevicesTableModel extends PdmTableModel<SimulatedDevice> {

	private static final long serialVersionUID = -8662850680918302669L;

	private String columnNames[] = {
		"Device Id",
		"Hardware Id",
		"Device type",
		"Online"
	};
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Every column reports String, so the numeric device id and the boolean online flag are
		// turned into text below.
		return String.class;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		SimulatedDevice sim = getObjectAtRow(rowIndex);
		switch (columnIndex) {
		case 0: return String.valueOf(sim.getDeviceId());
		case 1: return sim.getHardwareId();
		case 2: return sim.getDeviceType();
		case 3: return sim.isOnline() ? "Yes" : "No";
		}
		// Any column index outside 0 to 3 gives an empty string instead of an error.
		return "";
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}
}

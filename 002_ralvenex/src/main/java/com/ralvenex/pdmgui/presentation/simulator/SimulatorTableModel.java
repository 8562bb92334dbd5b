/*
 * Supplies the rows of a table of simulators. Each row is one Simulator from the inherited row
 * list, shown as text columns for its address, device count, device handler address and connection
 * state.
 */
package com.ralvenex.pdmgui.presentation.simulator;

import com.ralvenex.pdmgui.model.simulator.Simulator;
import com.ralvenex.pdmgui.presentation.PdmTableModel;

/**
 * Table model for the Simulator panel.
 */
public class SimulatorTableModel extends PdmTableModel<Simulator> {

	private static final long serialVersionUID = -8662850680918302669L;

	private String columnNames[] = {
		"Computer",
		"Number of devices",
		"Device handler",
		"Online"
	};
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Simulator sim = getObjectAtRow(rowIndex);
		switch (columnIndex) {
		case 0: return sim.getAddress().toString();
		// The count is turned into text because getColumnClass reports String for every column.
		case 1: return String.valueOf(sim.getNumberOfDevices());
		case 2: return sim.getDeviceHandlerAddress().toString();
		case 3: return sim.isConnected() ? "Yes" : "No";
		}
		// Any column index outside 0 to 3 gives an empty string instead of an error.
		return "";
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}
}

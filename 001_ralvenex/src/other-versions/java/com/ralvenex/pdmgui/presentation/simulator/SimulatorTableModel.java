/*
 * Table model that lists simulators in four text columns: address, device count, device handler
 * address and connection state. setSimulators swaps in a whole new array and signals a full data
 * change. getObjectAtRow returns the SimulatorPresentation objects themselves.
 */
package com.ralvenex.pdmgui.presentation.simulator;

import com.ralvenex.gui.ObjectTableModel;
import com.ralvenex.pdmgui.model.simulator.Simulator;

public class SimulatorTableModel extends ObjectTableModel {
	private static final long serialVersionUID = -8662850680918302669L;

	private String[] columnNames = { "Computer", "Number of devices", "Device handler", "Online" };
	private SimulatorPresentation[] simulators;

	public SimulatorTableModel() {
		super();
		simulators = new SimulatorPresentation[0];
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
		// Bounds are checked here with a clear message, while getValueAt indexes the array
		// directly.
		if (row<0 || row>=getRowCount()) {
			throw new IndexOutOfBoundsException("Row " + row + " does not exist");
		}
		return simulators[row];
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public int getRowCount() {
		return simulators.length;
	}

	@Override
	public Object getValueAt(int row, int column) {
		Simulator s = simulators[row];
		switch (column) {
		case 0:
			return s.getAddress().toString();
		case 1:
			// The count and the connection flag become strings because every column reports String
			// as its class.
			return String.valueOf(s.getNumberOfDevices());
		case 2:
			return s.getDeviceHandlerAddress().toString();
		case 3:
			return (s.isConnected() ? "Yes" : "No");
		default:
			return "";
		}
	}

	public void setSimulators(SimulatorPresentation[] simulators) {
		// Kept without copying; must not be null, since getRowCount uses its length.
		this.simulators = simulators;
		fireTableDataChanged();
	}
}

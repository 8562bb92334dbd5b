/*
 * Simulator that records whether its last command succeeded and refreshes its state after every
 * command.
 */
package com.ralvenex.pdmgui.presentation.simulator;

import com.ralvenex.pdmgui.model.simulator.Simulator;
import com.ralvenex.util.ipaddress.IpAddress;

public class SimulatorPresentation extends Simulator {
	/**
	 * Starts true, so success is reported before any command is sent.
	 */
	private boolean lastCommandSuccess = true;
	
	public SimulatorPresentation(IpAddress address) {
		super(address);
	}

	@Override
	public synchronized boolean sendCommand(String command) {
		// Synchronized so the stored result and the refresh belong to the same command when calls
		// overlap.
		lastCommandSuccess = super.sendCommand(command);
		refresh();
		return lastCommandSuccess;
	}
	
	public boolean wasLastCommandSuccess() {
		return lastCommandSuccess;
	}
}

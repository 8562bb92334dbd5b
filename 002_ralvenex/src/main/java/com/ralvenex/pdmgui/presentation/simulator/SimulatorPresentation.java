/*
 * Wraps a Simulator so that each command sent through it records whether it succeeded and then
 * calls refresh.
 */
package com.ralvenex.pdmgui.presentation.simulator;

import com.ralvenex.pdmgui.model.simulator.Simulator;
import com.ralvenex.util.ipaddress.IpAddress;

public class SimulatorPresentation extends Simulator {

	/**
	 * Starts true, so wasLastCommandSuccess reports success before any command has been sent.
	 */
	private boolean lastCommandSuccess = true;

	public SimulatorPresentation(IpAddress address) {
		super(address);
	}

	@Override
	public synchronized boolean sendCommand(String command) {
		lastCommandSuccess = super.sendCommand(command);
		refresh();
		return lastCommandSuccess;
	}

	public boolean wasLastCommandSuccess() {
		return lastCommandSuccess;
	}

	@Override
	public String toString() {
		return getAddress().toString() + " : "
				+ isConnected() + " : "
				+ getDeviceHandlerAddress();
	}

}

package com.ralvenex.pdmgui.model.simulator;

import com.ralvenex.util.external.DeviceSimulator;
import com.ralvenex.util.external.SimulatedDevice;
import com.ralvenex.util.ipaddress.IpAddress;

import java.io.IOException;

/**
 * A class (bean) for containing information for a configured Hook Device Simulator.
 *
 */
public class Simulator {
	
	public enum DeviceType {i62p};
	
	private static int deviceIdCounter = 0;
	
	public static void resetDeviceIdCounter() {
		deviceIdCounter = 0;
	}
	
	private IpAddress ipAddress;
	
	private DeviceSimulator deviceSimulator;
	
	private SimulatedDevice[] devices;
	
	private boolean isConnected;
	
	private IpAddress deviceHandlerAddress;
	
	private final int numberOfDevices = 10;
	
	public Simulator(final IpAddress ipAddress) {
		// Cheap way to make sure that no devices have the same serial number
		Simulator.deviceIdCounter += 1000;
		this.ipAddress = ipAddress;		
		devices = new SimulatedDevice[0];
		isConnected = false;
		deviceHandlerAddress = new IpAddress(0L);
	}
	
	/** 
	 * Connects to the hook device simulator, and makes initial setup and configuration.
	 * 
	 * @param deviceHandlerAddress The IP address we should force the simulator to use.
	 * @return True if everything went fine, false if something failed on the way.
	 */
	public synchronized boolean connect(final IpAddress deviceHandlerAddress) {
		// Connecting twice is a no-op; setup runs only while disconnected.
		if (isConnected)
			return true;
		
		try {
			deviceSimulator = new DeviceSimulator(ipAddress.toString());
		} catch (IOException e) {
			return false;
		}
		
		// Reset the simulator
		if (!deviceSimulator.deleteDevices("*")) {
			disconnect();
			return false;
		}
		
		final StringBuilder serialRangeBuilder = new StringBuilder();
		// Builds a range of numberOfDevices serials, e.g. with the counter at 1000 this yields
		// "1001-1010" and leaves the counter at 1010.
		serialRangeBuilder.append(++Simulator.deviceIdCounter);
		serialRangeBuilder.append("-");
		Simulator.deviceIdCounter += numberOfDevices-1;
		serialRangeBuilder.append(Simulator.deviceIdCounter);
		if (!deviceSimulator.createDevices(DeviceType.i62p.toString(), serialRangeBuilder.toString())) {
			disconnect();
			return false;
		}
		
		// Each setup step aborts on failure and disconnects, so a partly configured simulator is
		// never marked connected.
		if (!deviceSimulator.setDeviceHandlerAddress(deviceHandlerAddress.toString()+"")) {
			disconnect();
			return false;
		}

		if (!deviceSimulator.setProtocol(DeviceSimulator.Protocol.CUTPv1)) {
			disconnect();
			return false;
		}
		
		if (!deviceSimulator.setDeviceHandlerServiceName("WLAN")) {
			disconnect();
			return false;
		}
		
		devices = refreshDevices();		
		// Connection only succeeds when the simulator reports exactly the number of devices
		// created.
		if (devices.length!=numberOfDevices) {
			disconnect();
			return false;
		}		
		
		isConnected = true;
		this.deviceHandlerAddress = deviceHandlerAddress;
		return true;
	}
	
	/** 
	 * Shuts down the current connection to the simulator, if any.
	 * Note that calling this method cannot be undone, so reconnecting would have to be from scratch
	 * including setting the addresses.
	 */
	public void disconnect() {
		// Requires a prior connect attempt that created the simulator; before that deviceSimulator
		// is null.
		deviceSimulator.disconnect();
		isConnected = false;
		devices = new SimulatedDevice[0];
		deviceHandlerAddress = new IpAddress();
	}
	
	public boolean isConnected() {
		return isConnected;
	}
	
	public IpAddress getDeviceHandlerAddress() {
		return deviceHandlerAddress;
	}
	
	public void refresh() {
		devices = refreshDevices();
	}
	
	public boolean clear() {
		return (deviceSimulator.deleteDevices("*"));
	}
	
	public void createDevice(DeviceType deviceType) {
		// New single devices take the next id after the counter, continuing the same serial
		// sequence.
		deviceSimulator.createDevice(deviceType.toString().toLowerCase(), ++deviceIdCounter);
	}
	
	public boolean sendCommand(String command) {
		return deviceSimulator.sendCommand(command);
	}
	
	public boolean loginAllPortables() {
		if (!isConnected) 
			return false;
		
		return (deviceSimulator.loginDevices("*"));
	}
	
	public boolean logoutAllPortables() {
		if (!isConnected) 
			return false;
		
		return (deviceSimulator.logoutDevices("*"));
	}
	
	public IpAddress getAddress() {
		return ipAddress;
	}
	
	private SimulatedDevice[] refreshDevices() {
		return deviceSimulator.getDevices();
	}
	
	public SimulatedDevice[] getDevices() {		
		return devices;
	}
	
	public int getNumberOfDevices() {
		return devices.length;
	}
	
	@Override
	public int hashCode() {
		// Hash and equality are based on the simulator address alone, keeping equals and hashCode
		// consistent.
		return ipAddress.hashCode();
	}
	
	public boolean equals(final String address) {
		return ipAddress.equals(IpAddress.parseAddress(address));
	}
	
	@Override
	public boolean equals(final Object o) {
		if (o instanceof Simulator) {
			Simulator compareTo = (Simulator)o;
			return ipAddress.equals(compareTo.ipAddress);
		}
		return super.equals(o);
	}

}

package com.ralvenex.pdmgui.model.simulator;

import com.ralvenex.util.external.DeviceSimulator;
import com.ralvenex.util.external.SimulatedDevice;
import com.ralvenex.util.ipaddress.IpAddress;

import java.io.IOException;

/**
 * Wraps one remote device simulator at a fixed address. Once connected it holds exactly one proxy
 * device of type dc4 and one portable device of type dt690. Equality and hash code depend only on
 * the simulator address.
 */
public class Simulator {

    /**
     * Enum of supported device types
     */
    public enum DeviceType {
        DT690, DC4;
    }

    private SimulatedDevice[] devices;
    private IpAddress ipAddress;
    private boolean isConnected;
    private int proxyDeviceId, portableDeviceId;

    private DeviceSimulator deviceSimulator;

    private IpAddress deviceHandlerAddress;
    /**
     * Device ids are shared by every Simulator instance. Each constructor advances the counter by
     * 1000, so simulators created in turn start from separate id ranges. For example, a counter of
     * 1 becomes 1001 for the first simulator and 2001 for the second.
     */
    private static int deviceIdCounter = 1;

    /**
     * Reset the device id counter
     */
    public static void resetDeviceIdCounter() {
        // Sets the counter to 0, not 1. The next constructor therefore brings it to 1000, and the
        // first proxy device gets id 1000.
        deviceIdCounter = 0;
    }

    /**
     * @param ipAddress Address of this simulator
     */
    public Simulator(IpAddress ipAddress) {
        // Not synchronized, so simulators built on different threads at the same time can end up
        // with overlapping id ranges.
        deviceIdCounter += 1000;
        this.ipAddress = ipAddress;

        proxyDeviceId = 0;
        portableDeviceId = 0;

        devices = new SimulatedDevice[0];
        isConnected = false;
        // The address 0 means no device handler is assigned yet.
        deviceHandlerAddress = new IpAddress(0L);
    }

    /**
     * Connect to the simulator, and make it talk with deviceHandlerAddress
     *
     * @param deviceHandlerAddress Address of the device handler
     * @return true if successful
     */
    public boolean connect(IpAddress deviceHandlerAddress) {
        // Calling this while already connected returns true without looking at the argument. The
        // simulator keeps talking to the old handler address.
        if (isConnected) return true;

        try {
            this.deviceSimulator = new DeviceSimulator(ipAddress.toString());
        }
        catch (IOException e) {
            return false;
        }

        // Removes whatever devices the simulator had before, so the device count checked below
        // covers only the two created here.
        if (!deviceSimulator.deleteDevices("*")) {
            // At this point isConnected is still false, so disconnect() does nothing. The
            // DeviceSimulator just created is neither closed nor cleared.
            disconnect();
            return false;
        }

        // The proxy device takes the current counter value and the portable device takes the next
        // one. With a counter at 1000, the proxy gets 1000 and the portable gets 1001.
        proxyDeviceId = deviceIdCounter++;
        if (!deviceSimulator.createDevice("dc4", proxyDeviceId)) {
            disconnect();
            return false;
        }

        portableDeviceId = deviceIdCounter++;
        if (!deviceSimulator.createDevice("dt690", portableDeviceId)) {
            disconnect();
            return false;
        }

        if (!deviceSimulator.setDeviceHandlerAddress(deviceHandlerAddress.toString())) {
            disconnect();
            return false;
        }

        this.devices = refreshDevices();
        // The connection counts as good only if the simulator reports exactly the two devices
        // created above.
        if (this.devices.length != 2) {
            disconnect();
            return false;
        }

        // The handler address is stored only once every step has succeeded. On failure it keeps
        // its previous value.
        this.isConnected = true;
        this.deviceHandlerAddress = deviceHandlerAddress;

        return true;
    }

    /**
     * Disconnect from simulator
     */
    public void disconnect() {
        if (isConnected) {
            deviceSimulator.disconnect();
            isConnected = false;
            this.devices = new SimulatedDevice[0];
            // This uses the no-argument IpAddress constructor, while the constructor above uses
            // new IpAddress(0L).
            deviceHandlerAddress = new IpAddress();
        }
    }

    /**
     * Check if this simulator is connected or not
     *
     * @return true if connected
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * @return The address of the device handler that this simulator is currently talking to
     */
    public IpAddress getDeviceHandlerAddress() {
        return deviceHandlerAddress;
    }

    /**
     * Refresh the list of devices from the simulator
     */
    public void refresh() {
        // Requires a connect attempt that got past creating the DeviceSimulator. Before that,
        // deviceSimulator is null.
        this.devices = refreshDevices();
    }

    /**
     * Delete all devices from the simulator
     *
     * @return true if successful
     */
    public boolean clear() {
        // Resetting both ids to 0 makes the proxy and portable login and logout methods return
        // false until connect runs again. The connect state and the cached device array stay as
        // they are.
        if (deviceSimulator.deleteDevices("*")) {
            proxyDeviceId = 0;
            portableDeviceId = 0;
            return true;
        }
        return false;
    }

    /**
     * Log in all devices on simulator
     *
     * @return true if successful
     */
    public boolean loginAll() {
        return deviceSimulator.loginDevices("*");
    }

    /**
     * Log out all devices on simulator
     *
     * @return true if successful
     */
    public boolean logoutAll() {
        return deviceSimulator.logoutDevices("*");
    }

    /**
     * Create a device on the simulator
     *
     * @param type DeviceType
     */
    public void createDevice(DeviceType type) {
        // Uses pre-increment, so the new id is one above the counter. The gaps this leaves in the
        // sequence are harmless because each id is still new. The result of the remote call is
        // ignored, and the cached device list is not refreshed.
        deviceSimulator.createDevice(type.toString().toLowerCase(), ++deviceIdCounter);
    }

    /**
     * Lets you send a custom command to the simulator.
     *
     * @param command String
     * @return true if successful
     */
    public boolean sendCommand(String command) {
        return deviceSimulator.sendCommand(command);
    }

    /**
     * Proxy log in the proxy device on this simulator
     *
     * @return true if successful
     */
    public boolean proxyLoginProxy() {
        // An id of 0 means the device was never created or has been cleared.
        if (isConnected && proxyDeviceId != 0) {
            return deviceSimulator.proxyLoginDevices(String.valueOf(proxyDeviceId));
        }
        return false;
    }

    /**
     * Proxy log out the proxy device on this simulator
     *
     * @return true if successful
     */
    public boolean proxyLogoutProxy() {
        if (isConnected && proxyDeviceId != 0) {
            return deviceSimulator.proxyLogoutDevices(String.valueOf(proxyDeviceId));
        }
        return false;
    }

    /**
     * Log in proxy device on this simulator
     *
     * @return true if successful
     */
    public boolean loginProxy() {
        if (isConnected && proxyDeviceId != 0) {
            return deviceSimulator.loginDevices(String.valueOf(proxyDeviceId));
        }
        return false;
    }

    /**
     * Log in portable device on this simulator
     *
     * @return true if successful
     */
    public boolean loginPortable() {
        if (isConnected && portableDeviceId != 0) {
            return deviceSimulator.loginDevices(String.valueOf(portableDeviceId));
        }
        return false;
    }

    /**
     * Log out proxy device on this simulator
     *
     * @return true if successful
     */
    public boolean logoutProxy() {
        if (isConnected && proxyDeviceId != 0) {
            return deviceSimulator.logoutDevices(String.valueOf(proxyDeviceId));
        }
        return false;
    }

    /**
     * Log out portable device on this simulator
     *
     * @return true if successful
     */
    public boolean logoutPortable() {
        if (isConnected && portableDeviceId != 0) {
            return deviceSimulator.logoutDevices(String.valueOf(portableDeviceId));
        }
        return false;
    }

    /**
     * @return The address of this simulator
     */
    public IpAddress getAddress() {
        return ipAddress;
    }

    private SimulatedDevice[] refreshDevices() {
        return deviceSimulator.getDevices();
    }

    /**
     * @return An array of the devices on the simulator
     */
    public SimulatedDevice[] getDevices() {
        return devices;
    }

    /**
     * @return The number of devices on this simulator
     */
    public int getNumberOfDevices() {
        return devices.length;
    }

    @Override
    public int hashCode() {
        return ipAddress.hashCode();
    }

    /**
     * An overload, not an override. It compares this simulator's address with a parsed address
     * string.
     */
    public boolean equals(String address) {
        return ipAddress.equals(IpAddress.parseAddress(address));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Simulator) {
            return ipAddress.equals(((Simulator) o).ipAddress);
        }

        // Falls back to identity equality for objects that are not Simulators.
        return super.equals(o);
    }
}

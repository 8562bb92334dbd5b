/*
 * Drives the device simulator started by StandIn's server, through the Simulator client and
 * through DeviceSimulator.main, and checks the effect on the logged-in Model's DeviceManager.
 * Setup starts the simulator on a free port and stores that port in DeviceSimulator.DEFAULT_PORT
 * before any connect. It then resets Simulator's device id counter so created devices get
 * predictable ids, and builds the Simulator for the loopback address. Each test connects first;
 * logins and logouts show up as devices going online or offline, which the tests poll.
 */
package com.ralvenex.pdmgui.model.simulator;

import static com.ralvenex.pdmgui.StandIn.await;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.util.external.DeviceSimulator;
import com.ralvenex.util.ipaddress.IpAddress;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Simulators commanded through Simulator and DeviceSimulator; their devices show up in the program's device list. */
class SimulatorTest {

    private StandIn standIn;
    private DeviceManager devices;
    private Simulator simulator;

    @BeforeEach
    void start() throws Exception {
        standIn = new StandIn();
        // Port 0 lets the server pick a free port. The returned port goes into the static
        // DEFAULT_PORT, which every test in the JVM shares.
        DeviceSimulator.DEFAULT_PORT = standIn.server.startSimulator(0);
        Model model = standIn.loggedInModel();
        devices = model.getDeviceManager();
        // The counter is static, so it is reset for each test; the creation test relies on the
        // next id after ten devices being 1011.
        Simulator.resetDeviceIdCounter();
        simulator = new Simulator(IpAddress.parseAddress("127.0.0.1"));
    }

    @AfterEach
    void stop() throws Exception {
        standIn.close();
    }

    /**
     * Returns true only when the device is listed and online; a serial that is not listed counts
     * as offline.
     */
    private boolean online(String serialNumber) {
        Device d = devices.getDeviceFromSerialNumber(serialNumber);
        return d != null && d.isOnline();
    }

    @Test
    void connectLoginAndLogoutAllShowTheDevicesOnlineAndOffline() {
        assertTrue(simulator.connect(IpAddress.parseAddress("127.0.0.1")));
        assertEquals(10, simulator.getNumberOfDevices());
        assertEquals("127.0.0.1", simulator.getDeviceHandlerAddress().toString());

        assertTrue(simulator.loginAllPortables());
        // The count of 15 includes the simulator's ten devices, and the first and last of them,
        // 1001 and 1010, must both be online.
        await(() -> devices.getItems().length == 15 && online("1001") && online("1010"));
        assertEquals("i62p", devices.getDeviceFromSerialNumber("1005").getDeviceType());

        assertTrue(simulator.logoutAllPortables());
        // After logout the devices stay listed but show offline, so the check is for presence plus
        // offline, not for removal.
        await(() -> devices.getDeviceFromSerialNumber("1001") != null && !online("1001") && !online("1010"));

        simulator.disconnect();
        assertFalse(simulator.isConnected());
        // Once disconnected, commands return false instead of throwing.
        assertFalse(simulator.loginAllPortables());
    }

    @Test
    void createClearAndRefreshChangeTheSimulatedDevices() {
        assertTrue(simulator.connect(IpAddress.parseAddress("127.0.0.1")));
        simulator.createDevice(Simulator.DeviceType.i62p);
        simulator.refresh();
        assertEquals(11, simulator.getNumberOfDevices());
        // Index 10 is the eleventh device, the one just created, and its id follows 1010.
        assertEquals(1011, simulator.getDevices()[10].getDeviceId());

        assertTrue(simulator.clear());
        simulator.refresh();
        assertEquals(0, simulator.getNumberOfDevices());
    }

    @Test
    void customCommandsAreAcknowledgedOrRefused() {
        assertTrue(simulator.connect(IpAddress.parseAddress("127.0.0.1")));
        assertTrue(simulator.sendCommand("login 1003-1004"));
        // Only 1003 and 1004 log in. Requiring 1005 to stay unlisted shows that the range takes
        // both ends and nothing beyond them.
        await(() -> online("1003") && online("1004") && devices.getDeviceFromSerialNumber("1005") == null);

        // A misspelled command is refused, and so is a login for a serial the simulator does not
        // have.
        assertFalse(simulator.sendCommand("logn 1005"));
        assertFalse(simulator.sendCommand("login 2000"));
    }

    @Test
    void deviceSimulatorMainCreatesLogsInAndOutItsDevices() throws Exception {
        DeviceSimulator.main(new String[0]);
        // The await covers everything main does: 16 devices listed, with device 15 listed but
        // offline.
        await(() -> devices.getItems().length == 16 && devices.getDeviceFromSerialNumber("15") != null && !online("15"));
        assertNull(devices.getDeviceFromSerialNumber("9"));
    }
}

/*
 * Starts the simulator of the StandIn server and sets DeviceSimulator.DEFAULT_PORT to the port it
 * returns. SimulatorRemoteControlDialog is then opened through its main method. Tests make the
 * simulator appear in the dialog's table by scanning loopback addresses or by service discovery.
 * They then drive the table, its pop-up menu and the dialog's buttons. Components are looked up
 * only inside the visible dialog; after each test, close disposes every window and closes the
 * StandIn.
 */
package com.ralvenex.pdmgui.presentation.simulator;

import static com.ralvenex.pdmgui.StandIn.await;
import static com.ralvenex.pdmgui.StandIn.find;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTable;
import com.ralvenex.util.external.DeviceSimulator;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The stand-alone simulator remote control (its own main) finding and commanding the stand-in's simulator. */
class SimulatorRemoteControlDialogTest {

    private StandIn standIn;

    @BeforeEach
    void open() throws Exception {
        standIn = new StandIn();
        // The port startSimulator returns goes into the static DEFAULT_PORT before main runs, so
        // the dialog contacts that port.
        DeviceSimulator.DEFAULT_PORT = standIn.server.startSimulator(0);
        SwingUtilities.invokeAndWait(() -> SimulatorRemoteControlDialog.main(new String[0]));
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        standIn.close();
    }

    /** A component of the open dialog (earlier tests' disposed dialogs stay in the window list). */
    private static <T> T in(Class<T> type, Predicate<T> matches) {
        return find(find(SimulatorRemoteControlDialog.class, Window::isVisible), type, matches);
    }

    private static JButton button(String text) {
        return in(JButton.class, b -> text.equals(b.getText()));
    }

    private static PdmTable<?> simulators() {
        // The simulator table is the PdmTable whose model is a SimulatorTableModel.
        return in(PdmTable.class, t -> t.getModel() instanceof SimulatorTableModel);
    }

    /** Sets the text with the caret at its end, as typing leaves it. */
    private static void type(JTextField field, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            field.setText(text);
            // Setting position 0 first makes the move to the end a real caret change, even if
            // setText already left the caret there.
            field.setCaretPosition(0);
            field.setCaretPosition(text.length());
        });
    }

    /** Scans 127.0.0.1/30 (three loopback addresses) after a range without prefix is refused. */
    private static void scan() throws Exception {
        JTextField range = in(JTextField.class, f -> "127.0.0.1/32".equals(f.getText()));
        type(range, "127.0.0.1");
        // Without a prefix, Scan stays disabled; adding /30 enables it.
        assertFalse(button("Scan").isEnabled());
        type(range, "127.0.0.1/30");
        assertTrue(button("Scan").isEnabled());
        // Queued rather than awaited, so this thread can poll the table while the scan runs.
        SwingUtilities.invokeLater(() -> button("Scan").doClick());
        // Exactly one row is expected, holding the simulator at 127.0.0.1.
        await(() -> simulators().getRowCount() == 1 && "127.0.0.1".equals(simulators().getValueAt(0, 0)));
    }

    @Test
    void mainOpensTheDialogAtItsLaidOutSize() { // at least its packed size, whatever size was saved
        SimulatorRemoteControlDialog dialog = find(SimulatorRemoteControlDialog.class, Window::isVisible);
        // Both dimensions of the minimum size must exceed 400 pixels; the size itself is the
        // failure message.
        assertTrue(dialog.getMinimumSize().width > 400 && dialog.getMinimumSize().height > 400, dialog.getMinimumSize().toString());
    }

    @Test
    void scanFindsTheSimulatorOnLoopbackOnlyAndCloseStillCloses() throws Exception {
        scan();
        SimulatorRemoteControlDialog dialog = find(SimulatorRemoteControlDialog.class, Window::isVisible);
        // CLOSE must still hide the dialog after a scan.
        SwingUtilities.invokeAndWait(() -> dialog.getButton(PdmDialog.DialogButton.CLOSE).doClick());
        await(() -> !dialog.isVisible());
    }

    @Test
    void serviceDiscoveryAddsTheAnnouncingSimulator() throws Exception {
        // Enabling service discovery must add the simulator without any scan.
        SwingUtilities.invokeAndWait(() -> button("Enable Service Discovery").doClick());
        await(() -> simulators().getRowCount() == 1 && "127.0.0.1".equals(simulators().getValueAt(0, 0)));
    }

    @Test
    void pressingThePopupTriggerOnASimulatorOpensItsMenu() throws Exception {
        scan();
        // A right-button press at (20, 8) with popupTrigger set falls in the first row. It must
        // open a pop-up menu and select that row.
        SwingUtilities.invokeAndWait(() -> simulators().dispatchEvent(new MouseEvent(simulators(), MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, 20, 8, 1, true, MouseEvent.BUTTON3)));
        await(() -> find(JPopupMenu.class, JPopupMenu::isVisible) != null && simulators().getSelectedRow() == 0);
    }

    @Test
    void loginLogoutLoopLogsAllDevicesIn() throws Exception {
        scan();
        SwingUtilities.invokeAndWait(() -> {
            // Connecting to the selected simulator must enable Disconnect as soon as the click
            // returns.
            simulators().setRowSelectionInterval(0, 0);
            button("Connect to simulators").doClick();
        });
        assertTrue(button("Disconnect from simulators").isEnabled());
        DeviceManager devices = standIn.loggedInModel().getDeviceManager();
        // The loop button is clicked by its text; afterwards the device manager must list 15
        // devices, 13 of them online.
        SwingUtilities.invokeAndWait(() -> button("I have access to the source code and can do what I want!").doClick());
        await(() -> devices.getItems().length == 15 && Arrays.stream(devices.getItems()).filter(Device::isOnline).count() == 13);
    }
}

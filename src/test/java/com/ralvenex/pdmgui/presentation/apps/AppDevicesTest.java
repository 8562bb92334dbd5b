/*
 * Checks two app views against a StandIn server. The app management dialog lists each device's
 * installed version of an imported app and enables Delete only while every ticked device runs that
 * version. The device apps dialog updates its rows from the jobs the server reports. Each test
 * imports notes.apk into a logged-in model and waits for it, then opens the dialog through
 * invokeLater so the test thread stays free to poll and click. Ticks are real mouse clicks from a
 * Robot at screen coordinates.
 */
package com.ralvenex.pdmgui.presentation.apps;

import static com.ralvenex.pdmgui.StandIn.await;
import static com.ralvenex.pdmgui.StandIn.find;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.apps.App;
import com.ralvenex.pdmgui.model.apps.AppManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DownloadType;
import com.ralvenex.pdmgui.model.genericfiles.GenericFile;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** App management (AppManagementDialog) under Xvfb: which devices run an app, and when Delete may go to them. */
class AppDevicesTest {

    @Test
    void dialogShowsEachDevicesVersionAndDeletesOnlyWhereAllRunThisOne() throws Exception {
        try (StandIn standIn = new StandIn()) {
            Model model = standIn.loggedInModel();
            AppManager apps = model.getAppManager();
            apps.importApps(new File[] {new File(App.class.getResource("notes.apk").toURI())});
            await(() -> apps.getItem("com.example.notes", "1.0") != null);
            App notes = apps.getItem("com.example.notes", "1.0");
            SwingUtilities.invokeLater(() -> new AppManagementDialog(null, notes, "Notes", model.getDeviceManager(),
                    model.getDefinitionManager(), apps, true).showDialog());

            await(() -> find(AppDevicesTable.class, t -> t.isShowing() && t.getRowCount() > 0) != null);
            AppDevicesTable table = find(AppDevicesTable.class, t -> true);
            // Robot clicks land at screen positions, so the dialog must lie fully on screen or the
            // ticks below would miss.
            assertTrue(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())
                    .contains(SwingUtilities.getWindowAncestor(table).getBounds()), "dialog on screen");
            // Device 1 runs 1.0 and device 2 an older 0.9; device 4 shows an empty string for no
            // installed version.
            assertEquals("1.0", version(table, "02AB00000001"));
            assertEquals("0.9", version(table, "02AB00000002"));
            assertEquals("", version(table, "02AB00000004"));

            String deleteText = Translator.translate(TranslationId.APP_DLG_BUTTON_DEL);
            JButton delete = find(JButton.class, b -> deleteText.equals(b.getText()));
            // Ticking device 2, which runs 0.9, disables Delete; unticking it leaves only device 1
            // on 1.0, and Delete is enabled again.
            tick(table, "02AB00000001");
            tick(table, "02AB00000002");
            await(() -> !delete.isEnabled());
            tick(table, "02AB00000002");
            await(() -> delete.isEnabled());
        }
    }

    @Test
    void appsOfADeviceShowTheJobsTheServerReportsForThem() throws Exception {
        try (StandIn standIn = new StandIn()) {
            Model model = standIn.loggedInModel();
            AppManager apps = model.getAppManager();
            apps.importApps(new File[] {new File(App.class.getResource("notes.apk").toURI())});
            await(() -> apps.getItem("com.example.notes", "1.0") != null);
            Device device = model.getDeviceManager().getDevice("02AB00000001");
            SwingUtilities.invokeLater(() -> new DeviceAppsListDialog(null, new Device[] {device}, model.getDeviceManager(),
                    model.getGenericFileManager(), apps, model.getBaselineManager(), model.getDefinitionManager()).showDialog());
            await(() -> find(DeviceAppsListDialog.class, d -> d.isShowing()) != null && notes() != null);

            // The delete goes through the generic file manager, not the dialog, so the row's job
            // type can only change by the dialog picking up the server's report.
            model.getGenericFileManager().deleteGenericFilesFromDevice(device, new Vector<GenericFile>(List.of(notesFile())));
            await(() -> notes().GetJobType() == DownloadType.GENERICFILE_DELETE);
        }
    }

    /** The Notes row of the open device apps dialog. */
    private static GenericFile notes() {
        // Returns null while the dialog has no panel or no Notes row, so it can be polled inside
        // await.
        DeviceAppsPanel panel = find(DeviceAppsPanel.class, p -> true);
        int row = panel == null ? -1 : panel.getTableModel().getRowForObject(notesFile());
        return row < 0 ? null : panel.getTableModel().getObjectAtRow(row);
    }

    private static GenericFile notesFile() {
        // Rows are looked up with this newly built file, named after the app package and owned by
        // "application".
        GenericFile file = new GenericFile("com.example.notes");
        file.setFileOwnerName("application");
        return file;
    }

    private static int row(AppDevicesTable table, String deviceId) {
        for (int row = 0; row < table.getRowCount(); row++) {
            // Walks the view rows comparing device ids; a device that has no row fails the test
            // with an AssertionError.
            if (table.getObjectAtRow(row).getDeviceId().equals(deviceId)) {
                return row;
            }
        }
        throw new AssertionError("no row for " + deviceId);
    }

    private static String version(AppDevicesTable table, String deviceId) {
        AppDevicesTableModel model = (AppDevicesTableModel) table.getModel();
        // The view row is converted to a model row because the table may be sorted; column 3 is
        // read through the model's string converter, which gives the displayed text.
        return model.getStringConverter().toString(model, table.convertRowIndexToModel(row(table, deviceId)), 3);
    }

    /** Clicks the device's tick box as the user does. */
    private static void tick(AppDevicesTable table, String deviceId) throws Exception {
        // The tick box is in the last column; the cell centre is offset by the table's screen
        // position, and waitForIdle lets the click's events be handled before the caller polls.
        Rectangle cell = table.getCellRect(row(table, deviceId), table.getColumnCount() - 1, false);
        java.awt.Point at = table.getLocationOnScreen();
        Robot robot = new Robot();
        robot.mouseMove(at.x + (int) cell.getCenterX(), at.y + (int) cell.getCenterY());
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
    }
}

/*
 * Drives AppManager through a model logged in on a fresh StandIn for each test, then checks the
 * app list, table sorting and the downloads queued on devices. Each job returns a Transaction that
 * is polled with await until it leaves WORKING. Changes to the app list are then awaited
 * separately instead of being read at once. Device targets are looked up by id through
 * DeviceManager, and each device's download information is scanned for an entry whose type and
 * file name match.
 */
package com.ralvenex.pdmgui.model.apps;

import static com.ralvenex.pdmgui.StandIn.await;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.devices.DownloadInformation;
import com.ralvenex.pdmgui.model.devices.DownloadType;
import com.ralvenex.pdmgui.presentation.apps.AppTable;
import com.ralvenex.pdmgui.presentation.apps.AppTableModel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Apps jobs through the program's AppManager against the stand-in. notes.apk (com.example.notes 1.0)
 * and clock.apk (com.example.clock 2.1) beside this class were built with aapt from a manifest and a
 * 16x16 icon; the seed has devices 1 and 2 running notes 1.0 and 0.9.
 */
class AppsTest {

    private StandIn standIn;
    private AppManager apps;
    private DeviceManager devices;

    /**
     * Each test gets its own StandIn and logged-in model, which stop closes again, so apps
     * imported in one test are not seen by another.
     */
    @BeforeEach
    void start() throws Exception {
        standIn = new StandIn();
        Model model = standIn.loggedInModel();
        apps = model.getAppManager();
        devices = model.getDeviceManager();
    }

    @AfterEach
    void stop() throws Exception {
        standIn.close();
    }

    /**
     * Resolves a resource stored beside this class; a missing name makes getResource return null
     * and toURI throw, and new File(URI) only accepts file URIs, so the resources must be on the
     * file system.
     */
    static File apk(String name) throws Exception {
        return new File(AppsTest.class.getResource(name).toURI());
    }

    /**
     * Blocks until the job is finished, then checks how it ended; a job that ends in ERROR fails a
     * call expecting DONE.
     */
    private static void ends(Transaction<?> transaction, Transaction.Status status) {
        await(() -> transaction.getStatus() != Transaction.Status.WORKING);
        assertEquals(status, transaction.getStatus());
    }

    /**
     * Waits for exactly two items, so it relies on the list being empty at the start, which a
     * fresh StandIn gives.
     */
    private App imported() throws Exception {
        ends(apps.importApps(new File[] {apk("notes.apk"), apk("clock.apk")}), Transaction.Status.DONE);
        await(() -> apps.getItems().length == 2);
        return apps.getItem("com.example.notes", "1.0");
    }

    @Test
    void importedApksAreListedWithNameVersionAndIcon() throws Exception {
        assertEquals("Notes", imported().getPresentationName());
        App clock = apps.getItem("com.example.clock", "2.1");
        assertEquals("Clock", clock.getPresentationName());
        assertEquals("clock.apk", clock.getFilename());
        assertEquals(16, clock.getImageIcon().getIconWidth());
    }

    @Test
    void installCountsSortAsNumbers() throws Exception {
        imported().setInstallCount(10); // as many devices as the server reports for each
        apps.getItem("com.example.clock", "2.1").setInstallCount(9);
        AppTable table = new AppTable(apps);
        // One toggle sorts the install count column ascending; compared as strings "10" would come
        // before "9" and put notes first, while numeric order puts clock (9) in row 0.
        table.getRowSorter().toggleSortOrder(table.getColumnModel().getColumnIndex(AppTableModel.APP_COUNT));
        assertEquals(9, table.getObjectAtRow(0).getInstallCount());
    }

    @Test
    void brokenApkEndsTheImportWithAnError(@TempDir Path dir) throws Exception {
        File broken = Files.writeString(dir.resolve("broken.apk"), "not a package").toFile();
        // The broken file comes before a valid APK, and the whole import ends in ERROR with
        // nothing listed, so notes.apk is not kept either.
        ends(apps.importApps(new File[] {broken, apk("notes.apk")}), Transaction.Status.ERROR);
        assertEquals(0, apps.getItems().length);
    }

    @Test
    void fileThatIsNoAppEndsTheImportWithAnError(@TempDir Path dir) throws Exception {
        File notes = Files.writeString(dir.resolve("notes.txt"), "a note").toFile();
        // As with a broken APK, one non-APK file makes the import fail and leaves clock.apk
        // unlisted too.
        ends(apps.importApps(new File[] {notes, apk("clock.apk")}), Transaction.Status.ERROR);
        assertEquals(0, apps.getItems().length);
    }

    @Test
    void deletedAppLeavesTheList() throws Exception {
        App notes = imported();
        ends(apps.deleteApps(new App[] {notes}), Transaction.Status.DONE);
        // Only clock should remain after the delete.
        await(() -> apps.getItems().length == 1);
        assertNull(apps.getItem("com.example.notes", "1.0"));
    }

    @Test
    void installSendsTheAppToEachDevice() throws Exception {
        App notes = imported();
        // An install queues an APP_DOWNLOAD on each target, named by the APK file name.
        ends(apps.installApp(notes, targets("02AB00000004", "02AB00000005")), Transaction.Status.DONE);
        await(() -> hasDownload("02AB00000004", DownloadType.APP_DOWNLOAD, "notes.apk")
                && hasDownload("02AB00000005", DownloadType.APP_DOWNLOAD, "notes.apk"));
    }

    @Test
    void removeSendsTheDeleteToTheDevices() throws Exception {
        App notes = imported();
        // Removal queues APP_DELETE entries named by the package name instead of the file name.
        ends(apps.deleteAppFromDevices(notes, targets("02AB00000001", "02AB00000002")), Transaction.Status.DONE);
        await(() -> hasDownload("02AB00000001", DownloadType.APP_DELETE, "com.example.notes")
                && hasDownload("02AB00000002", DownloadType.APP_DELETE, "com.example.notes"));
    }

    private Device[] targets(String... ids) {
        Device[] targets = new Device[ids.length];
        for (int i = 0; i < ids.length; i++) {
            targets[i] = devices.getDevice(ids[i]);
        }
        return targets;
    }

    /**
     * Returns on the first entry that matches both type and name; calling equals on the given name
     * keeps a download without a file name from matching.
     */
    private boolean hasDownload(String deviceId, DownloadType type, String name) {
        for (DownloadInformation download : devices.getDevice(deviceId).getDownloadInformation()) {
            if (download.getDownloadType() == type && name.equals(download.getFileName())) {
                return true;
            }
        }
        return false;
    }
}

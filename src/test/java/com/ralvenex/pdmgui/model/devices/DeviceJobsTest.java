package com.ralvenex.pdmgui.model.devices;

import static com.ralvenex.pdmgui.StandIn.await;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.Transaction.Status;
import com.ralvenex.pdmgui.model.certificates.CertificateParser;
import com.ralvenex.pdmgui.model.devices.DeviceManager.DeviceUpgradeActivation;
import com.ralvenex.pdmgui.remote.devices.DeviceGetCertificatesResponseV2.CertInfo;

import java.io.File;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The device jobs that DeviceManager carries out against the stand-in; seed: 1 online with number, 2 and 3 offline, 4 and 5 online without. */
class DeviceJobsTest {

    private StandIn standIn;
    private Model model;
    private DeviceManager devices;

    @BeforeEach
    void start() throws Exception {
        standIn = new StandIn();
        model = standIn.loggedInModel();
        devices = model.getDeviceManager();
        await(() -> devices.getItems().length == 5);
    }

    @AfterEach
    void stop() throws Exception {
        standIn.close();
    }

    private Device dev(int n) {
        return devices.getDevice("02AB0000000" + n);
    }

    private static <T> T ends(Transaction<T> t, Status status) {
        await(() -> t.getStatus() != Status.WORKING);
        assertEquals(status, t.getStatus());
        return t.getData();
    }

    private DownloadStatus download(int n) {
        DownloadInformation info = dev(n).getActiveDownload();
        return info == null ? null : info.getDownloadStatus();
    }

    @Test
    void scheduledUpgradeShowsOnEachDeviceUntilCancelled() {
        Date at = new Date((System.currentTimeMillis() / 1000 + 86400) * 1000);
        ends(devices.uploadFile(new Device[] {dev(4), dev(5)}, "DT100_2.0.bin", false, DownloadType.SOFTWARE, at,
                DeviceUpgradeActivation.WHEN_IDLE, "", false), Status.DONE);
        await(() -> download(4) == DownloadStatus.SCHEDULED && download(5) == DownloadStatus.SCHEDULED);
        assertEquals(at, dev(4).getActiveDownload().getScheduled());

        devices.cancelUpload(new Device[] {dev(4)}, "DT100_2.0.bin", DownloadType.SOFTWARE, "");
        await(() -> download(4) == DownloadStatus.CANCELLED);
        assertEquals(DownloadStatus.SCHEDULED, download(5));
    }

    @Test
    void rebootAndLockAreScheduledAndEachCancels() {
        Date at = new Date((System.currentTimeMillis() / 1000 + 3600) * 1000);
        ends(devices.rebootDevice(new Device[] {dev(4), dev(5)}, DeviceScheduleStateType.WHEN_IDLE, at), Status.DONE);
        ends(devices.lockDevice(new Device[] {dev(4)}, DeviceScheduleStateType.IMMEDIATE, null, "1234".toCharArray(), "Locked by IT"),
                Status.DONE);
        await(() -> dev(4).getScheduleInformation().length == 2 && dev(5).getScheduleInformation().length == 1);
        assertEquals(at, dev(5).getScheduleInformation()[0].getScheduled());

        devices.cancelDeviceReboot(new Device[] {dev(4)});
        await(() -> dev(4).getScheduleInformation().length == 1);
        assertEquals(DeviceScheduleEventType.LOCK, dev(4).getScheduleInformation()[0].getEventType());
        devices.cancelDeviceLock(new Device[] {dev(4)});
        await(() -> dev(4).getScheduleInformation().length == 0);
    }

    @Test
    void licenceRefusesAddingAndEnablingButADeviceCanBeDisabled() {
        ends(devices.createDevice("02AB00000009", "DT100", "1.0"), Status.ERROR);
        ends(devices.enableDevice(new Device[] {dev(3)}, true), Status.ERROR);
        ends(devices.enableDevice(new Device[] {dev(4)}, false), Status.DONE);
        await(() -> !dev(4).isEnabled());
        assertFalse(dev(3).isEnabled());
    }

    @Test
    void descriptionNumberAndDeletion() {
        ends(devices.setDescription(new Device[] {dev(4), dev(5)}, "Bench"), Status.DONE);
        ends(devices.assignVsimIdToDevice(dev(5), "1005"), Status.DONE);
        ends(devices.deleteDevices(new Device[] {dev(2), dev(3)}), Status.DONE);
        await(() -> devices.getItems().length == 3 && "1005".equals(dev(5).getCallNo()));
        assertEquals("Bench", dev(4).getDescription());
        assertEquals("Bench", dev(5).getDescription());
    }

    @Test
    void templateAndEditedParametersReachTheDevice() {
        ends(model.getTemplateManager().runTemplate(model.getTemplateManager().getTemplate("Standard"), new Device[] {dev(4), dev(5)}),
                Status.DONE);
        ends(devices.saveParameters(dev(4), Map.of("user.name", "Bench 1"), null), Status.DONE);
        Map<String, String> four = ends(devices.getParameters(dev(4)), Status.DONE);
        assertEquals("Bench 1", four.get("user.name"));
        assertEquals("7", four.get("audio.ringvolume"));
        assertEquals("7", ends(devices.getParameters(dev(5)), Status.DONE).get("audio.ringvolume"));
    }

    @Test
    void certificateIsAddedListedAndRemoved(@TempDir Path dir) throws Exception {
        File p12 = dir.resolve("lab.p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "lab", "-keyalg", "RSA",
                "-dname", "CN=Lab Root", "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "secret12").start();
        assertEquals(0, keytool.waitFor());
        CertificateParser parser = new CertificateParser();
        assertTrue(parser.parsePKCS12(p12, "secret12".toCharArray()));

        Integer id = ends(devices.saveCertificate(dev(5), "trusted", parser.getPEM().getBytes()), Status.DONE);
        Vector<CertInfo> certs = ends(devices.getCertificatesV2(dev(5)), Status.DONE);
        assertEquals(1, certs.size());
        assertEquals(id.intValue(), certs.get(0).id);
        CertificateParser listed = new CertificateParser();
        assertTrue(listed.parsePKCS7(certs.get(0).certData));
        assertEquals("CN=Lab Root", listed.getSubjectName());

        ends(devices.removeCertificate(dev(5), id), Status.DONE);
        assertTrue(ends(devices.getCertificatesV2(dev(5)), Status.DONE).isEmpty());
        ends(devices.removeCertificate(dev(5), id), Status.ERROR);
    }

    @Test
    void factoryResetOfAGoneDeviceFails() {
        Device gone = dev(2);
        ends(devices.resetDevice(dev(1)), Status.DONE);
        ends(devices.deleteDevices(new Device[] {gone}), Status.DONE);
        ends(devices.resetDevice(gone), Status.ERROR);
    }
}

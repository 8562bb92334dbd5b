package com.ralvenex.pdmgui.model.licenses;

import static com.ralvenex.pdmgui.StandIn.await;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Transaction;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Device licences imported, listed, exported and deleted through the model's DeviceLicenseManager. */
class DeviceLicenseManagerTest {

    @TempDir
    Path dir;
    private StandIn standIn;
    private DeviceLicenseManager licences;

    @BeforeEach
    void importLicences() throws Exception {
        standIn = new StandIn();
        licences = standIn.loggedInModel().getDeviceLicenseManager();
        licences.importLicenses(write("licences.xml", "<licenses><devices><device type=\"DT100\"><serialNumber>SN0001</serialNumber></device>"
                + "<device type=\"DT100\"><serialNumber>SN0002</serialNumber></device>"
                + "<device type=\"DT100\"><serialNumber>SN0009</serialNumber></device></devices></licenses>"));
        await(() -> licences.getItems().length == 3);
    }

    @AfterEach
    void stop() throws Exception {
        standIn.close();
    }

    @Test
    void importedLicencesAreListedWithTheirDevicesAndAWrongFileIsRefused() throws Exception {
        DeviceLicense first = licences.getLicense("SN0001");
        assertEquals("02AB00000001", first.getHardwareId());
        assertEquals("1001", first.getVsimId());
        assertTrue(first.isOnline());
        assertEquals(DeviceLicense.Status.INVALID, first.getStatus());
        assertFalse(licences.getLicense("SN0009").hasDeviceInformation());

        Transaction<File> wrong = licences.importLicenses(write("notes.xml", "<notes><note>no licence</note></notes>"));
        await(() -> wrong.getStatus() == Transaction.Status.ERROR);
        assertEquals(3, licences.getItems().length);
    }

    @Test
    void exportWritesTheCredentialsOfTheSelectedLicences() throws Exception {
        File file = dir.resolve("LicenseCredentials.xml").toFile();
        DeviceLicense[] two = {licences.getLicense("SN0001"), licences.getLicense("SN0002")};
        assertEquals(Transaction.Status.DONE, licences.exportDevices(two, file).getStatus());
        String xml = Files.readString(file.toPath());
        assertTrue(xml.contains("<hardwareId>02AB00000001</hardwareId>") && xml.contains("<serialNumber>SN0002</serialNumber>"), xml);

        File noFolder = dir.resolve("missing/LicenseCredentials.xml").toFile();
        assertEquals(Transaction.Status.ERROR, licences.exportDevices(two, noFolder).getStatus());
    }

    @Test
    void deleteRemovesTheSelectedLicences() {
        licences.deleteLicenses(new DeviceLicense[] {licences.getLicense("SN0002"), licences.getLicense("SN0009")});
        await(() -> licences.getItems().length == 1);
        assertNotNull(licences.getLicense("SN0001"));
    }

    private File write(String name, String xml) throws Exception {
        return Files.writeString(dir.resolve(name), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).toFile();
    }
}

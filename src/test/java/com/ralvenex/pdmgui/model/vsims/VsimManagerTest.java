/*
 * Exercises VsimManager as Model wires it after a StandIn login, covering listing, parameters,
 * descriptions, certificates, locks, copy, export, import, deletion, device association, contacts
 * and parameter updates. Setup waits for three listed numbers. Calls return Transactions: done
 * waits, requires DONE and returns the data, while end waits and returns whichever status was
 * reached, for the cases that expect ERROR. Numbers are looked up again by call number on each
 * use, so checks see the manager's current object. Without a licence, copy, store and creation of
 * new numbers are refused.
 */
package com.ralvenex.pdmgui.model.vsims;

import static com.ralvenex.pdmgui.StandIn.await;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.PdmExportFileImporter;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.Transaction.Status;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The number (vSIM) jobs through the program's VsimManager, as Model joins it, against the stand-in server. */
class VsimManagerTest {

    private StandIn standIn;
    private Model model;
    private VsimManager vsims;
    @TempDir
    Path dir;

    @BeforeEach
    void login() throws Exception {
        standIn = new StandIn();
        model = standIn.loggedInModel();
        vsims = model.getVsimManager();
        await(() -> vsims.getItems().length == 3);
    }

    @AfterEach
    void stop() throws Exception {
        standIn.close();
    }

    private static <T> T done(Transaction<T> t) {
        await(() -> t.getStatus() != Status.WORKING);
        // The error message is passed as the assertion message, so a failure shows why the request
        // was refused.
        assertEquals(Status.DONE, t.getStatus(), t.getErrorMessage());
        return t.getData();
    }

    private static Status end(Transaction<?> t) {
        await(() -> t.getStatus() != Status.WORKING);
        return t.getStatus();
    }

    /** The listed number (null if none), as the manager holds it now. */
    private Vsim get(String callNo) {
        // Searches DT100 numbers only; no match and several matches both give null.
        Vsim[] found = vsims.findVsimsByCallNo(callNo, "DT100");
        return found.length == 1 ? found[0] : null;
    }

    private Vsim no(String callNo) {
        // Waits until the number is listed, then looks it up again and returns the current object.
        await(() -> get(callNo) != null);
        return get(callNo);
    }

    @Test
    void numbersAreListedWithTheirDevicesAndNoLicence() {
        assertEquals("02AB00000001", no("1001").getDeviceId());
        // A number without a device has an empty device id, not null.
        assertEquals("", no("1003").getDeviceId());
        // A limit of zero is the unlicensed state that the refusal tests rely on.
        assertEquals(0, vsims.getMaxNoOfVsims());
    }

    @Test
    void parametersAreSavedAddedAndRemoved() {
        // One save sets ringvolume and drops user.name; the set passed third lists the keys
        // removed in the same call.
        done(vsims.saveParameters(no("1001"), Map.of("audio.ringvolume", "3"), Set.of("user.name")));
        Map<String, String> saved = done(vsims.getParameters(no("1001")));
        assertEquals("3", saved.get("audio.ringvolume"));
        assertFalse(saved.containsKey("user.name"));
    }

    @Test
    void descriptionIsSetOnSeveralNumbers() {
        done(vsims.setDescription(new Vsim[] {no("1002"), no("1003")}, "Stock room"));
        await(() -> get("1002").getDescription().equals("Stock room") && get("1003").getDescription().equals("Stock room"));
        // 1001 was not part of the call and keeps its own description, Reception.
        assertEquals("Reception", no("1001").getDescription());
    }

    @Test
    void certificateIsSavedReadBackAndRemoved() {
        String pem = "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n";
        done(vsims.saveCertificate(no("1001"), "cert.client", pem.getBytes()));
        // The certificate bytes come back as the same text under the same key, and once removed
        // the map is empty.
        assertEquals(Map.of("cert.client", pem), done(vsims.getCertificates(no("1001"))));
        done(vsims.removeCertificate(no("1001"), "cert.client"));
        assertEquals(Map.of(), done(vsims.getCertificates(no("1001"))));
    }

    @Test
    void copyIsRefusedWithoutLicence() {
        assertEquals(Status.ERROR, end(vsims.copyVsim(no("1001"), "1010")));
        // The failed copy to 1010 leaves the list at three numbers.
        assertEquals(3, vsims.getItems().length);
    }

    @Test
    void exportWritesEachNumberWithItsParameters() throws Exception {
        File file = dir.resolve("Default.xcp").toFile();
        done(vsims.exportVsimsParameters(List.of(no("1001"), no("1003")), file));
        String xml = Files.readString(file.toPath());
        // Each number becomes a device element carrying its type, id and definition version. Each
        // parameter follows as a key, with its value on the next line.
        assertTrue(xml.contains("<device deviceType=\"DT100\" id=\"1001\" definitionFileVersion=\"1.0\">"), xml);
        assertTrue(xml.contains("<parameter key=\"user.name\">\n<value>Reception</value>"), xml);
        assertTrue(xml.contains("id=\"1003\""), xml);
    }

    @Test
    void orderSystemExportRepeatsTheNumberPerCopy() throws Exception {
        File file = dir.resolve("order.xcp").toFile();
        done(vsims.exportVsimsParameters(List.of(no("1001")), file, 3));
        // Splitting on the id gives one more piece than there are matches, so three copies give
        // four pieces, and subtracting one leaves three. This holds because the file does not end
        // with the id, since split drops trailing empty pieces.
        assertEquals(3, Files.readString(file.toPath()).split("id=\"1001\"").length - 1);
    }

    @Test
    void numberOfAnOnlineDeviceIsNotSavedWithoutLicence() {
        // Assigning 2001 to online device 4 lists the number without storing it in the database.
        done(model.getDeviceManager().assignVsimIdToDevice(model.getDeviceManager().getDevice("02AB00000004"), "2001"));
        assertFalse(no("2001").isInDb());
        assertEquals(Status.ERROR, end(vsims.storeInDatabase(no("2001"))));
        // The refusal also shows on the number's status, which is polled because it changes apart
        // from the transaction.
        await(() -> get("2001").getStatus() == Vsim.Status.LICENCE_ERROR);
    }

    @Test
    void deletedNumbersLeaveTheList() {
        done(vsims.vsimDeleteRequest(new ArrayList<>(List.of(no("1002"), no("1003")))));
        // Deleting two of the three numbers leaves one.
        await(() -> vsims.getItems().length == 1);
    }

    @Test
    void numberIsLockedAndUnlocked() {
        done(vsims.lockVsim(no("1003"), 120));
        // The lock and the unlock are each polled on the number's own flag, apart from their
        // transactions.
        await(() -> get("1003").isLocked());
        done(vsims.unlockVsim(no("1003")));
        await(() -> !get("1003").isLocked());
    }

    @Test
    void templateRunsOnSeveralNumbers() {
        done(model.getTemplateManager().runTemplate(model.getTemplateManager().getTemplate("Standard"), new Vsim[] {no("1002"), no("1003")}));
        assertEquals("7", done(vsims.getParameters(no("1003"))).get("audio.ringvolume"));
        // The last run template is recorded on 1002 as well, the number not read back above.
        await(() -> get("1002").getLastRunTemplate().equals("Standard"));
    }

    @Test
    void associatingMovesTheNumberAndAMoveIsAConflict() {
        List<Object> changes = new ArrayList<>();
        // Each change is stored as the number's text, a space and the change kind; the CONFLICT
        // check below builds its string the same way.
        vsims.addListener((source, vsim, change) -> changes.add(vsim + " " + change));
        done(vsims.associateVsimWithDevice(no("1003"), "02AB00000003"));
        await(() -> get("1003").getDeviceId().equals("02AB00000003"));
        // The second association must report CONFLICT for 1002, while the first one, for 1003,
        // must raise none.
        done(vsims.associateVsimWithDevice(no("1002"), "02AB00000004"));
        await(() -> changes.contains(get("1002") + " CONFLICT"));
        assertFalse(changes.contains(no("1003") + " CONFLICT"));
    }

    @Test
    void contactsAreCopiedFromAnotherNumber() {
        done(vsims.importContactsFromVsim(no("1002"), no("1001")));
        Map<String, String> contacts = done(vsims.getContacts(no("1002")));
        // After the import, 1002 holds exactly the contacts of 1001.
        assertEquals(done(vsims.getContacts(no("1001"))), contacts);
        assertEquals("Anna Berg", contacts.get("1/contact.name"));
    }

    @Test
    void importOfAnExportFileRefusesExistingNumbersAndNewOnesWithoutLicence() throws Exception {
        // The file holds one number that already exists, 1001, and one new number, 3001. Both are
        // refused in a single ERROR, the first because it exists and the second because it cannot
        // be created without a licence.
        File file = Files.writeString(dir.resolve("numbers.xcp"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dmExport protocolVersion=\"2.2\">"
                + "<device deviceType=\"DT100\" id=\"1001\" definitionFileVersion=\"1.0\"></device>"
                + "<device deviceType=\"DT100\" id=\"3001\" definitionFileVersion=\"1.0\"><parameter key=\"audio.ringvolume\"><value>4</value></parameter></device>"
                + "</dmExport>").toFile();
        Transaction<Object> t = new PdmExportFileImporter(vsims, model.getDefinitionManager()).importFiles(new File[] {file});
        assertEquals(Status.ERROR, end(t));
        // The message joins each refusal's key directly to the number it concerns, for example
        // FILE_IMPORT_NO_EXITS followed by 1001.
        assertTrue(t.getErrorMessage().contains("FILE_IMPORT_NO_EXITS1001"), t.getErrorMessage());
        assertTrue(t.getErrorMessage().contains("FILE_IMPORT_CREATE_NO_ERROR3001"), t.getErrorMessage());
    }

    @Test
    void savedParametersAreShownAsUpdatesWhileListening() {
        List<ParameterUpdate> updates = parameterUpdates();
        // No set of keys to remove is given here, only the one value to save.
        done(vsims.saveParameters(no("1002"), Map.of("audio.ringvolume", "2"), null));
        await(() -> updates.size() == 1);
        // The update names only the saved number and carries only the changed parameter.
        assertEquals(Set.of(no("1002")), updates.get(0).getVsims());
        assertEquals(Map.of("audio.ringvolume", "2"), updates.get(0).getParameters());
    }

    @Test
    void eachEditorGetsItsOwnCopyOfTheCachedDefinition() {
        // The first call fills the cache. The next two both read from the cache and must still
        // return distinct objects.
        done(model.getDefinitionManager().getDefinitionFileData("DT100", "1.0"));
        assertNotSame(done(model.getDefinitionManager().getDefinitionFileData("DT100", "1.0")),
                done(model.getDefinitionManager().getDefinitionFileData("DT100", "1.0")));
    }

    @Test
    void fourDigitStatusCodeTakesTheStatusOfItsFirstThreeDigits() {
        // 1042 is handled by its first three digits, 104, which give SYNC_TIMEOUT.
        assertEquals(Vsim.Status.SYNC_TIMEOUT, Vsim.Status.getStatus("1042"));
    }

    @Test
    void parameterUpdatesArriveAgainAfterLoggingOutAndIn() {
        // The listener is added before logging out, so an update that arrives after the new login
        // shows the subscription was set up again.
        List<ParameterUpdate> updates = parameterUpdates();
        model.getLoginManager().logout();
        await(() -> !model.getLoginManager().isLoggedIn());
        model.getLoginManager().login();
        await(() -> model.getLoginManager().isLoggedIn());
        done(vsims.saveParameters(no("1002"), Map.of("audio.ringvolume", "2"), null));
        await(() -> updates.size() == 1);
    }

    /**
     * Keeps only the ParameterUpdate events from the listener. The returned list fills as updates
     * arrive, and the caller reads it through await.
     */
    private List<ParameterUpdate> parameterUpdates() {
        List<ParameterUpdate> updates = new ArrayList<>();
        model.getParameterUpdateManager().addListener((source, update, change) -> {
            if (update instanceof ParameterUpdate) {
                updates.add((ParameterUpdate) update);
            }
        });
        return updates;
    }
}

/*
 * Checks SiteManager on a Model that StandIn has logged in, covering create, edit, open, delete,
 * export and import of sites. Setup waits until the single site named Default is listed. The
 * changes are asynchronous, so each test polls the site list with await instead of reading it once
 * after the call. Export and import return Transactions, which are awaited to DONE, or to ERROR
 * for a file that holds no site.
 */
package com.ralvenex.pdmgui.model.sites;

import static com.ralvenex.pdmgui.StandIn.await;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.Transaction;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Site management through the program's SiteManager against the stand-in server. */
class SitesTest {

    private StandIn standIn;
    private Model model;
    private SiteManager sites;

    @BeforeEach
    void logIn() throws Exception {
        standIn = new StandIn();
        model = standIn.loggedInModel();
        sites = model.getSiteManager();
        await(() -> sites.getItems().length == 1);
    }

    @AfterEach
    void stop() throws Exception {
        standIn.close();
    }

    @Test
    void newSiteIsListed() {
        sites.create("North", "North wing", "");
        // The name and the description are checked in the same poll, so a site that is listed
        // without its description keeps the test waiting.
        await(() -> sites.getSite("North") != null && "North wing".equals(sites.getSite("North").getDescription()));
    }

    @Test
    void editedSiteIsListedWithItsNewDescription() {
        sites.edit("Default", "Default", "Head office", "");
        await(() -> "Head office".equals(sites.getSite("Default").getDescription()));
    }

    @Test
    void openedSiteBecomesActiveAndTheListsAreLoadedAgain() {
        sites.create("North", "", "");
        await(() -> sites.getSite("North") != null);
        int[] deviceLists = new int[1];
        // Counts every DeviceManager event from here on. More than one event after the open is
        // taken as the device list being loaded again.
        model.getDeviceManager().addListener((source, change, value) -> deviceLists[0]++);
        sites.open("North");
        await(() -> sites.getActiveSite().equals("North") && deviceLists[0] > 1);
    }

    @Test
    void deletedSiteLeavesTheList() {
        sites.delete("Default");
        // Deleting the only site leaves the list empty.
        await(() -> sites.getItems().length == 0);
    }

    @Test
    void exportedSiteImportsUnderAnotherName(@TempDir Path dir) {
        File file = dir.resolve("Default.ste").toFile();
        // The export must reach DONE before the import reads the file.
        done(sites.exportSite("Default", file));
        done(sites.importSite("Copy", file));
        // The copy keeps the description of the exported site, "Default site", under its new name.
        await(() -> sites.getSite("Copy") != null && "Default site".equals(sites.getSite("Copy").getDescription()));
    }

    @Test
    void fileThatHoldsNoSiteIsRefused(@TempDir Path dir) throws Exception {
        File file = Files.writeString(dir.resolve("notes.ste"), "no site").toFile();
        Transaction<Object> transaction = sites.importSite("Notes", file);
        await(() -> transaction.getStatus() == Transaction.Status.ERROR);
    }

    /**
     * Blocks until the transaction is DONE; a transaction that ends in ERROR keeps it waiting
     * until await gives up.
     */
    private static void done(Transaction<Object> transaction) {
        await(() -> transaction.getStatus() == Transaction.Status.DONE);
    }
}

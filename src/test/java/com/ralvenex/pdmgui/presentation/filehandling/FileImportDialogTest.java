/*
 * Drives the two import entry points of the file handling dialog against a StandIn server. Each
 * call opens a file chooser; the test selects files in it, approves them, and polls the returned
 * Transaction until it leaves WORKING. Loose files and a zipped package are picked together, then
 * the test checks that each file lands in the definition or software manager. The package feeds
 * both managers. Files are written to a JUnit temporary directory that is new for each test.
 */
package com.ralvenex.pdmgui.presentation.filehandling;

import static com.ralvenex.pdmgui.StandIn.await;
import static com.ralvenex.pdmgui.StandIn.find;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.Transaction.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Importing from the file handling dialog: the files picked in the chooser go to the managers by their suffix. */
class FileImportDialogTest {

    private StandIn standIn;
    private Model model;
    @TempDir
    Path dir;

    @BeforeEach
    void login() throws Exception {
        standIn = new StandIn();
        model = standIn.loggedInModel();
    }

    @AfterEach
    void stop() throws Exception {
        standIn.close();
    }

    private File file(String name, String content) throws Exception {
        // Files.writeString writes UTF-8 and returns the path, which is turned into a File for the
        // chooser.
        return Files.writeString(dir.resolve(name), content).toFile();
    }

    /** A package holding a definition (DT800 3.0) and software (DT800_4.0.bin) as its manifest names them. */
    private File pkg() throws Exception {
        // The zip's packageinfo.inf names the device type, the two versions and the file names of
        // the other two entries, which is how the import finds the definition and the software
        // inside.
        File pkg = dir.resolve("DT800.pkg").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg))) {
            String[][] entries = {{"packageinfo.inf", "DeviceType=DT800\nDefinitionVersion=3.0\nDefinitionFilename=DT800_3.0.def\n"
                    + "SoftwareVersion=4.0\nSoftwareFilename=DT800_4.0.bin\n"}, {"DT800_3.0.def", definition("DT800", "3.0")}, {"DT800_4.0.bin", "FW"}};
            for (String[] e : entries) {
                zip.putNextEntry(new ZipEntry(e[0]));
                zip.write(e[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return pkg;
    }

    private static String definition(String type, String version) {
        // Minimal definition XML: device type and version as attributes and an empty parameter
        // list.
        return "<parameter_def deviceType=\"" + type + "\" parameterVersion=\"" + version + "\" protocolVersion=\"2.0.9\"><parameters/></parameter_def>";
    }

    /** Opens the import, picks the files in its chooser and waits for the import to end. */
    private static Status pick(Supplier<Transaction<File[]>> importer, File... files) throws Exception {
        // A one-element array holds the transaction because a lambda run on the event thread
        // cannot assign a local variable.
        Object[] result = new Object[1];
        // The importer may block on its chooser, so it runs as a queued task and its result is
        // awaited rather than returned.
        SwingUtilities.invokeLater(() -> result[0] = importer.get());
        await(() -> find(JFileChooser.class, JFileChooser::isShowing) != null);
        SwingUtilities.invokeAndWait(() -> {
            JFileChooser chooser = find(JFileChooser.class, JFileChooser::isShowing);
            chooser.setSelectedFiles(files);
            chooser.approveSelection();
        });
        // Waits both for the importer to return and for its transaction to leave WORKING; the
        // final status is the result.
        await(() -> result[0] != null && ((Transaction<?>) result[0]).getStatus() != Status.WORKING);
        return ((Transaction<?>) result[0]).getStatus();
    }

    @Test
    void definitionFilesAndPackagesAreImported() throws Exception {
        var dm = model.getDefinitionManager();
        assertEquals(Status.DONE, pick(() -> FileImportDialog.importDefinitionFiles(null, dm, model.getPackageManager()),
                file("DT800_2.0.def", definition("DT800", "2.0")), pkg()));
        // The loose file gives version 2.0 and the package 3.0, listed in that order, while the
        // package's software 4.0 reaches the software manager.
        await(() -> Arrays.equals(dm.getVersionsForDevice("DT800"), new String[] {"2.0", "3.0"}));
        await(() -> model.getSoftwareManager().getSoftware("DT800", "4.0") != null);
    }

    @Test
    void softwareFilesAndPackagesAreImported() throws Exception {
        var sm = model.getSoftwareManager();
        assertEquals(Status.DONE, pick(() -> FileImportDialog.importSoftwareFiles(null, sm, model.getPackageManager()),
                file("a.bin", "A"), file("b.img", "B"), file("c.mot", "C"), pkg()));
        // The loose .bin, .img and .mot files and the package's DT800_4.0.bin all land in the
        // software manager in this listed order, and the package's definition reaches the
        // definition manager.
        await(() -> Arrays.toString(sm.getItems()).equals("[DT800_4.0.bin, a.bin, b.img, c.mot]"));
        await(() -> model.getDefinitionManager().hasDefinition("DT800", "3.0"));
    }
}

package com.ralvenex.pdmgui.model;

import static com.ralvenex.pdmgui.StandIn.await;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Transaction.Status;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.presentation.filehandling.definitions.DefinitionsPanel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file handling jobs through the program's managers, as Model joins them, against the stand-in server. */
class FileHandlingTest {

    static {
        StandIn.debugMode("filehandlingtest-home"); // shows Convert in the Definitions tab
    }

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
        return Files.writeString(dir.resolve(name), content).toFile();
    }

    /**
     * Waits for the transaction to leave WORKING and returns DONE or ERROR.
     */
    private static Status end(Transaction<?> t) {
        await(() -> t.getStatus() != Status.WORKING);
        return t.getStatus();
    }

    /**
     * Compared through Arrays.toString, so the order of items matters.
     */
    private static void listed(Supplier<Object[]> items, String expected) {
        await(() -> Arrays.toString(items.get()).equals(expected));
    }

    private static String definition(String type, String version) {
        // A minimal definition with one string parameter; the type and version vary per test.
        return "<parameter_def deviceType=\"" + type + "\" parameterVersion=\"" + version + "\" protocolVersion=\"2.0.9\"><parameters>"
                + "<group name=\"General\"><parameter name=\"Name\"><symbolicName>user.name</symbolicName><dataFormat><string>"
                + "<stringPresentation minLength=\"0\" maxLength=\"16\"/></string></dataFormat></parameter></group></parameters></parameter_def>";
    }

    @Test
    void definitionsAreExportedConvertedAndDeletedAndAFileThatIsNoDefinitionIsRefused() throws Exception {
        DefinitionManager dm = model.getDefinitionManager();
        String text = definition("DT900", "2.0");
        // Two versions of the same type import side by side.
        assertEquals(Status.DONE, end(dm.importDefinitions(new File[] {file("a.def", text), file("b.def", definition("DT900", "2.1"))})));
        await(() -> dm.getVersionsForDevice("DT900").length == 2);
        // A file that is no definition ends the transaction in ERROR.
        assertEquals(Status.ERROR, end(dm.importDefinitions(new File[] {file("c.def", "no definition")})));

        File exported = dir.resolve("out.def").toFile();
        assertEquals(Status.DONE, end(dm.exportDefinitionFile("DT900", "2.0", exported)));
        // The export must return the imported text unchanged.
        assertEquals(text, Files.readString(exported.toPath()));
        File converted = dir.resolve("converted.xml").toFile();
        // Cleared so Convert has to read the definition again rather than use the cached copy.
        dm.clearCache();
        convert("DT900", "2.1", converted);
        await(() -> converted.length() > 0);
        // (?s) lets "." span lines; the converted file must end with a newline.
        assertTrue(Files.readString(converted.toPath()).matches("(?s)<parameter_def deviceType=\"DT900\" parameterVersion=\"2.1\".*"
                + "<group name=\"General\">.*<symbolicName>user.name</symbolicName>.*</parameter_def>\n"));

        assertEquals(Status.DONE, end(dm.removeDefinition("DT900", "2.0")));
        await(() -> Arrays.equals(dm.getVersionsForDevice("DT900"), new String[] {"2.1"}));
    }

    /** The Definitions tab's Convert (debug mode) on the definition, saved to the file picked in its chooser. */
    private void convert(String type, String version, File file) throws Exception {
        // An array, so the lambda on the event thread can set the panel.
        DefinitionsPanel[] panel = new DefinitionsPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            panel[0] = new DefinitionsPanel(model.getDefinitionManager(), model.getPackageManager());
            JTable table = StandIn.find(panel[0], JTable.class, t -> true);
            for (int row = 0; row < table.getRowCount(); row++) {
                // If several rows match, the last one stays selected.
                if (table.getValueAt(row, 0).equals(type) && table.getValueAt(row, 1).equals(version)) {
                    table.setRowSelectionInterval(row, row);
                }
            }
        });
        // invokeLater, because Convert opens a modal chooser that would block invokeAndWait until
        // it closes.
        SwingUtilities.invokeLater(StandIn.find(panel[0], JButton.class, b -> "Convert".equals(b.getText()))::doClick);
        // The chooser is found by isShowing, since hidden windows are listed too.
        await(() -> StandIn.find(JFileChooser.class, JFileChooser::isShowing) != null);
        SwingUtilities.invokeAndWait(() -> {
            JFileChooser chooser = StandIn.find(JFileChooser.class, JFileChooser::isShowing);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    @Test
    void definitionsStayCachedUntilTheCacheIsCleared() {
        DefinitionManager dm = model.getDefinitionManager();
        // A cached definition answers DONE at once without waiting.
        assertEquals(Status.DONE, end(dm.getParameterDefinition("DT100", "1.0")));
        assertEquals(Status.DONE, dm.getDefinitionFileData("DT100", "1.0").getStatus());
        dm.clearCache();
        Transaction<?> reread = dm.getDefinitionFileData("DT100", "1.0");
        // After clearing, the same request must go back to the server and start as WORKING.
        assertEquals(Status.WORKING, reread.getStatus());
        assertEquals(Status.DONE, end(reread));
    }

    @Test
    void softwareIsImportedListedAndDeleted() throws Exception {
        var sm = model.getSoftwareManager();
        File[] files = {file("fw.bin", "B"), file("fw.img", "I"), file("fw.mot", "M")};
        assertEquals(Status.DONE, end(sm.importSoftwares(files)));
        listed(sm::getItems, "[fw.bin, fw.img, fw.mot]");
        assertEquals(Status.DONE, end(sm.deleteSoftware("fw.img")));
        listed(sm::getItems, "[fw.bin, fw.mot]");
    }

    @Test
    void anUploadLargerThanTheServersFreeDiskSpaceIsRefused() throws Exception {
        standIn.close();
        standIn = new StandIn();
        // Set before login, so the 100-byte limit applies to this session's uploads.
        standIn.server.setDiskSpace(100);
        model = standIn.loggedInModel();
        var sm = model.getSoftwareManager();
        // One byte fits and 101 do not. The batch ends in ERROR, but the small file stays.
        assertEquals(Status.ERROR, end(sm.importSoftwares(new File[] {file("small.bin", "S"), file("large.bin", "L".repeat(101))})));
        listed(sm::getItems, "[small.bin]");
    }

    @Test
    void languagesAreImportedListedAndDeleted() throws Exception {
        var lm = model.getLanguageManager();
        assertEquals(Status.DONE, end(lm.importLanguages(new File[] {file("german.lng", "de"), file("french.lng", "fr")})));
        // Listed in import order, not sorted by name.
        listed(lm::getItems, "[german.lng, french.lng]");
        assertEquals(Status.DONE, end(lm.deleteLanguage("german.lng")));
        listed(lm::getItems, "[french.lng]");
    }

    @Test
    void phoneBooksAreImportedListedAndDeleted() throws Exception {
        var pm = model.getPhoneBookManager();
        assertEquals(Status.DONE, end(pm.importPhoneBooks(new File[] {file("company.cpb", "Ann;1\nBo;2\n"), file("staff.txt", "Cy;3\n")})));
        listed(pm::getItems, "[company.cpb, staff.txt]");
        // Two lines give two entries.
        assertEquals(2, pm.getItems()[0].getEntries());
        assertEquals(Status.DONE, end(pm.deletePhoneBook("company.cpb")));
        listed(pm::getItems, "[staff.txt]");
    }

    @Test
    void userFilesAreImportedListedExportedAndDeleted() throws Exception {
        var um = model.getUserFileManager();
        assertEquals(Status.DONE, end(um.importUserFiles(new File[] {file("notes.txt", "note"), file("logo.png", "png")})));
        listed(um::getItems, "[notes.txt, logo.png]");
        File out = dir.resolve("out.png").toFile();
        assertEquals(Status.DONE, end(um.exportFile("logo.png", out)));
        assertEquals("png", Files.readString(out.toPath()));
        assertEquals(Status.DONE, end(um.deleteUserFile("notes.txt")));
        listed(um::getItems, "[logo.png]");
    }

    @Test
    void parameterConversionsAreImportedListedAndDeleted() throws Exception {
        var cm = model.getParameterConversionManager();
        String cnv = "<conversion deviceType=\"DT100\" parameterVersionFrom=\"%d\" parameterVersionTo=\"%d\"/>";
        // Two conversions, 10 to 11 and 11 to 12, of the same device type.
        assertEquals(Status.DONE, end(cm.importConversionFiles(new File[] {file("a.cnv", cnv.formatted(10, 11)), file("b.cnv", cnv.formatted(11, 12))})));
        await(() -> cm.getItems().length == 2);
        assertEquals(Status.DONE, end(cm.deleteConversion("DT100", 10, 11)));
        // Deleting 10 to 11 must leave only the one starting at 11.
        await(() -> cm.getItems().length == 1 && cm.getItems()[0].getParameterVersionFrom() == 11);
    }

    @Test
    void genericFilesAreImportedListedAndDeleted() throws Exception {
        var gm = model.getGenericFileManager();
        assertEquals(Status.DONE, end(gm.importGenericFiles(new File[] {file("a.dat", "a"), file("b.dat", "b")})));
        listed(gm::getItems, "[a.dat, b.dat]");
        assertEquals(Status.DONE, end(gm.deleteGenericFile("a.dat")));
        listed(gm::getItems, "[b.dat]");
    }
}

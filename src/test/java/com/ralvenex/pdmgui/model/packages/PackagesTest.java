/*
 * Builds package files with PackageManager.createPackage from inputs written into a temporary
 * directory, imports them into a logged-in model on a StandIn, and checks which definitions,
 * software and templates the model then lists. Each import returns a Transaction that is polled
 * until it leaves WORKING, and the managers' contents are awaited after that. One test opens
 * CreatePackageDialog on the Swing event thread instead and checks that editing the definition
 * path leaves the caret where it was set.
 */
package com.ralvenex.pdmgui.model.packages;

import static com.ralvenex.pdmgui.StandIn.await;
import static com.ralvenex.pdmgui.StandIn.find;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.presentation.packages.CreatePackageDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Creating product packages and importing them into the stand-in through the model's PackageManager. */
class PackagesTest {

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so the fixed file names
     * do not clash between tests.
     */
    @TempDir
    Path dir;

    private File file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    /**
     * Writes a minimal version 2 definition with an empty parameters element to <type>.def; a
     * second call with the same type overwrites the file.
     */
    private File definition(String type, String version) throws Exception {
        return file(type + ".def", "<parameter_def deviceType=\"" + type + "\" parameterVersion=\"" + version + "\"><parameters/></parameter_def>");
    }

    @Test
    void createdPackagesImportDefinitionSoftwareAndTemplatesOrADefinitionAlone() throws Exception {
        // try-with-resources closes the StandIn even when an assertion fails.
        try (StandIn standIn = new StandIn()) {
            Model model = standIn.loggedInModel();
            PackageManager packages = model.getPackageManager();
            File templates = file("t.tpl", "<dmExport protocolVersion=\"2.2\"><template id=\"Office\" deviceType=\"DT300\" definitionFileVersion=\"2.0\">"
                    + "<parameter key=\"user.name\"><value>Desk</value></parameter></template></dmExport>");
            File first = dir.resolve("dt300.pkg").toFile();
            File second = dir.resolve("dt400.pkg").toFile();
            File definitionOnly = dir.resolve("dt500.pkg").toFile();
            // The DT300 package carries a definition, software version 2.0.1 with its binary, and
            // the templates file.
            assertTrue(packages.createPackage(first, "DT300", "2.0", definition("DT300", "2.0"), "2.0.1", file("dt300.bin", "sw3"), templates, new File("")));
            assertTrue(packages.createPackage(second, "DT400", "1.5", definition("DT400", "1.5"), "1.5.0", file("dt400.img", "sw4"), new File(""), new File("")));
            // This definition uses the version 1 attribute names (device_type, parameter_version),
            // so import must accept version 1 files too.
            File v1 = file("dt500.def", "<parameter_def device_type=\"DT500\" parameter_version=\"1.0\"><parameters/></parameter_def>");
            assertTrue(packages.createPackage(definitionOnly, "DT500", "1.0", v1, "", new File(""), new File(""), new File("")));

            Transaction<Object> imported = packages.importPackages(new File[] {first, second, definitionOnly});
            await(() -> imported.getStatus() != Transaction.Status.WORKING);
            assertEquals(Transaction.Status.DONE, imported.getStatus());
            // After DONE the imported contents may still be arriving, so the template, the DT400
            // software and the DT400 and DT500 definitions are each awaited.
            await(() -> model.getTemplateManager().getTemplate("Office") != null && model.getSoftwareManager().getSoftwareFilename("dt400.img") != null
                    && model.getDefinitionManager().getVersionsForDevice("DT400").length > 0
                    && model.getDefinitionManager().getVersionsForDevice("DT500").length > 0);
            // Exactly one version per device type, equal to the version passed to createPackage.
            assertEquals(Arrays.asList("2.0"), Arrays.asList(model.getDefinitionManager().getVersionsForDevice("DT300")));
            assertEquals(Arrays.asList("1.5"), Arrays.asList(model.getDefinitionManager().getVersionsForDevice("DT400")));
        }
    }

    @Test
    void aPackageImportAfterOneWithBrokenTemplatesEndsDone() throws Exception {
        try (StandIn standIn = new StandIn()) {
            PackageManager packages = standIn.loggedInModel().getPackageManager();
            File broken = dir.resolve("dt600.pkg").toFile();
            File valid = dir.resolve("dt700.pkg").toFile();
            // The templates file is not XML, so importing this package must fail.
            assertTrue(packages.createPackage(broken, "DT600", "1.0", definition("DT600", "1.0"), "", new File(""), file("bad.tpl", "not xml"), new File("")));
            assertTrue(packages.createPackage(valid, "DT700", "1.0", definition("DT700", "1.0"), "", new File(""), file("t.tpl",
                    "<dmExport protocolVersion=\"2.2\"><template id=\"Hall\" deviceType=\"DT700\" definitionFileVersion=\"1.0\"></template></dmExport>"), new File("")));

            // The packages are imported in two separate jobs, so the second one must end DONE even
            // after the first ended in ERROR.
            Transaction<Object> first = packages.importPackages(new File[] {broken});
            await(() -> first.getStatus() != Transaction.Status.WORKING);
            assertEquals(Transaction.Status.ERROR, first.getStatus());
            Transaction<Object> second = packages.importPackages(new File[] {valid});
            await(() -> second.getStatus() != Transaction.Status.WORKING);
            assertEquals(Transaction.Status.DONE, second.getStatus());
        }
    }

    @Test
    void theDefinitionPathOfANewPackageIsEditedInPlace() throws Exception {
        String path = definition("DT300", "2.0").getCanonicalPath();
        // invokeLater instead of invokeAndWait lets the test thread go on while the dialog is
        // being shown.
        SwingUtilities.invokeLater(() -> new CreatePackageDialog(new JPanel(), null).showDialog());
        await(() -> find(JTextField.class, f -> f.isShowing()) != null);
        List<JTextField> fields = new ArrayList<>();
        // The predicate always returns false because add returns true, so find visits every text
        // field and collects them in order; index 1 is the definition path and index 2 the device
        // type.
        find(SwingUtilities.getWindowAncestor(find(JTextField.class, f -> f.isShowing())), JTextField.class, f -> !fields.add(f));
        JTextField definitionField = fields.get(1);
        SwingUtilities.invokeAndWait(() -> definitionField.setText(path));
        // Entering the path makes the dialog fill in the device type read from the definition,
        // DT300.
        await(() -> fields.get(2).getText().equals("DT300"));
        SwingUtilities.invokeAndWait(() -> definitionField.setCaretPosition(3));
        // An empty invokeAndWait runs only after the events queued before it, so any update caused
        // by the caret move has run before the caret is read.
        SwingUtilities.invokeAndWait(() -> { });
        try {
            assertEquals(3, definitionField.getCaretPosition());
        } finally {
            // Disposing in finally closes the dialog even when the caret check fails.
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(definitionField).dispose());
        }
    }

    @Test
    void aFileThatIsNoPackageEndsInError() throws Exception {
        try (StandIn standIn = new StandIn()) {
            // A plain text file with a .pkg name must make the import end in ERROR.
            Transaction<Object> imported = standIn.loggedInModel().getPackageManager().importPackages(new File[] {file("notes.pkg", "not a zip")});
            await(() -> imported.getStatus() != Transaction.Status.WORKING);
            assertEquals(Transaction.Status.ERROR, imported.getStatus());
        }
    }
}

/*
 * Opens EditParametersDialog and EditTemplateDialog against a logged-in StandIn model and waits
 * for their parameter tree to load. Parameters are edited either through their Parameter objects
 * or through the table; the test then presses OK and reads back what the managers stored. The
 * helpers share the dialog field: opened sets it, and firstBranch and pressOk use it, so opened
 * must come first. After each test, stop disposes every window before closing the StandIn, so a
 * dialog left open by a failed test does not reach the next one.
 */
package com.ralvenex.pdmgui.presentation.parameters;

import static com.ralvenex.pdmgui.StandIn.await;
import static com.ralvenex.pdmgui.StandIn.find;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.Pair;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.Transaction.Status;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.parameters.Parameter;
import com.ralvenex.pdmgui.model.parameters.ParameterTreeBranch;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.ComboBoxItem;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmDialog.DialogButton;
import com.ralvenex.pdmgui.presentation.parameters.templates.EditTemplateDialog;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shared parameter editor under Xvfb, opened on numbers and templates as the program opens it, against the stand-in. */
class ParametersTest {

    private StandIn standIn;
    private Model model;
    /**
     * Set by opened and read by firstBranch and pressOk.
     */
    private PdmDialog dialog;
    @TempDir
    Path dir;

    @BeforeEach
    void login() throws Exception {
        standIn = new StandIn();
        model = standIn.loggedInModel();
    }

    @AfterEach
    void stop() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
        standIn.close();
    }

    /**
     * Polls until the transaction leaves WORKING and returns it without checking whether it ended
     * DONE; callers check the status where it matters.
     */
    private static <T> Transaction<T> end(Transaction<T> t) {
        await(() -> t.getStatus() != Status.WORKING);
        return t;
    }

    /** Shows the dialog and waits until its parameter tree shows the loaded definition. */
    private JTree opened(Supplier<PdmDialog> create) throws Exception {
        // invokeAndWait makes sure dialog is set before the next line. showDialog is then queued,
        // so this thread can keep polling while the dialog is up.
        SwingUtilities.invokeAndWait(() -> dialog = create.get());
        SwingUtilities.invokeLater(dialog::showDialog);
        JTree[] tree = new JTree[1];
        // The assignment inside the condition keeps the tree found on the latest poll. Once the
        // definition has loaded, its root is a ParameterTreeBranch.
        await(() -> (tree[0] = find(dialog, JTree.class, JTree::isShowing)) != null && tree[0].getModel().getRoot() instanceof ParameterTreeBranch);
        return tree[0];
    }

    /**
     * Keys each parameter of the flattened tree by symbolic name; a later parameter with the same
     * name replaces an earlier one.
     */
    private static Map<String, Parameter> parameters(JTree tree) {
        Map<String, Parameter> map = new HashMap<>();
        for (Parameter p : DefinitionManager.flattenDefinitionTree((ParameterTreeBranch) tree.getModel().getRoot())) {
            map.put(p.getSymbolicName(), p);
        }
        return map;
    }

    /** The parameter table after choosing the first branch of the tree. */
    private JTable firstBranch(JTree tree, int rows) throws Exception {
        // Selecting row 0 fills the table with that branch's parameters. The table is found by its
        // ParametersTableModel and polled until it has the expected number of rows.
        SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(0));
        JTable table = find(dialog, JTable.class, t -> t.getModel() instanceof ParametersTableModel);
        await(() -> table.getRowCount() == rows);
        return table;
    }

    private void pressOk() throws Exception {
        SwingUtilities.invokeAndWait(() -> dialog.getButton(DialogButton.OK).doClick());
        // Waits until the dialog no longer shows before the test reads back what was saved.
        await(() -> !dialog.isShowing());
    }

    /**
     * Runs the JDK keytool twice in dir. The first run generates an EC key pair with subject
     * CN=Test CA,O=Example in a PKCS12 store, and the second exports its certificate in PEM form
     * (-rfc). Each run must exit with 0, and the PEM file's bytes are returned.
     */
    private byte[] certificate() throws Exception {
        String keytool = System.getProperty("java.home") + "/bin/keytool", store = dir.resolve("ca.p12").toString();
        File pem = dir.resolve("ca.pem").toFile();
        for (String[] args : new String[][] {{"-genkeypair", "-keyalg", "EC", "-dname", "CN=Test CA,O=Example"}, {"-exportcert", "-rfc", "-file", pem.getPath()}}) {
            // Options shared by both runs; the arguments of each run are appended to the command
            // list.
            ProcessBuilder command = new ProcessBuilder(keytool, "-alias", "ca", "-storetype", "PKCS12", "-keystore", store, "-storepass", "secret12");
            command.command().addAll(List.of(args));
            // inheritIO sends keytool's output to the test's console.
            assertEquals(0, command.inheritIO().start().waitFor());
        }
        return Files.readAllBytes(pem.toPath());
    }

    @Test
    void aNumberIsEditedOnAVersion2DefinitionWithEnumerationDependencyBoundsCallNumberAndCertificate() throws Exception {
        DefinitionManager definitions = model.getDefinitionManager();
        VsimManager vsims = model.getVsimManager();
        // Waits for all three numbers to load before one is taken by id.
        await(() -> vsims.getItems().length == 3);
        Vsim vsim = vsims.getVsim(1);
        // the template editor strips its copy of the definition to template parameters, not the cached definition
        end(definitions.getParameterDefinition("DT100", "1.0"));
        end(definitions.getParameterDefinition("DT100", "1.0")).getData().removeNonTemplateParameters();
        // Storing the generated certificate under the number makes it a choice of net.ca.
        assertEquals(Status.DONE, end(vsims.saveCertificate(vsim, "cert.ca", certificate())).getStatus());

        Map<String, Parameter> p = parameters(opened(() -> new EditParametersDialog<Vsim>(new JPanel(), vsim, vsims, definitions)));
        Parameter extension = p.get("user.extension"), dhcp = p.get("net.dhcp"), ip = p.get("net.ip"), vlan = p.get("net.vlan"), ca = p.get("net.ca");
        // user.extension shows the call number and is read-only, and net.ip stays read-only while
        // DHCP is On.
        assertEquals("1001", extension.getDisplayValue());
        assertFalse(extension.isEditable());
        assertEquals("On", dhcp.getDisplayValue());
        assertFalse(ip.isEditable());
        // Switching DHCP off makes net.ip editable.
        dhcp.setFromDisplayValue("Off");
        assertTrue(ip.isEditable());
        // 300 is above 255, so the address is refused.
        assertFalse(ip.isValidValue("300.1.1.1"));
        ip.setFromDisplayValue("127.0.0.9");
        // A VLAN of 1000 is refused by its bounds, while FFF is accepted and later stored exactly
        // as written.
        assertFalse(vlan.isValidValue("1000"));
        vlan.setFromDisplayValue("FFF");
        // The enumeration lists None followed by the subject of the stored certificate;
        // Pair::second picks each entry's display text.
        assertEquals("[None, CN=Test CA,O=Example]", ca.getEnumeration().getValues().stream().map(Pair::second).toList().toString());
        ca.setFromDisplayValue("CN=Test CA,O=Example");
        pressOk();

        Map<String, String> saved = end(vsims.getParameters(vsim)).getData();
        assertEquals("0 2130706441 FFF 1", saved.get("net.dhcp") + " " + saved.get("net.ip") + " " + saved.get("net.vlan") + " " + saved.get("net.ca"));
        assertEquals(2, end(definitions.getContactParamDefinition("DT100", "1.0")).getData().getContacts().length);
    }

    @Test
    void templateParametersAreChosenOnAVersion1Definition() throws Exception {
        TemplateManager templates = model.getTemplateManager();
        Template desk = new Template("Desk", "DT200", "3.0");
        // Saving an empty parameter map creates the template before the editor opens it.
        end(templates.saveParameters(desk, Map.of()));
        JTree tree = opened(() -> new EditTemplateDialog(new JPanel(), desk, templates, model.getDefinitionManager(), model.getBaselineManager()));
        Map<String, Parameter> p = parameters(tree);
        assertEquals(3, p.size()); // USER_NUMBER is set from the call number: no template parameter
        // 9 lies outside the allowed range of AUDIO_VOLUME.
        assertFalse(p.get("AUDIO_VOLUME").isValidValue("9"));
        JTable table = firstBranch(tree, 2);
        SwingUtilities.invokeAndWait(() -> {
            // Column 2 takes the values. The volume is given as a plain string and the tone as a
            // ComboBoxItem; the item's data 02 is what gets saved, while Chime is only its display
            // text.
            table.setValueAt("6", 0, 2);
            table.setValueAt(new ComboBoxItem<String>("02", "Chime"), 1, 2);
        });
        pressOk();
        assertEquals(Map.of("AUDIO_VOLUME", "6", "AUDIO_TONE", "02"), end(templates.getParameters(desk)).getData());
    }

    @Test
    void theHelpOfAParameterShowsItsBounds() throws Exception {
        TemplateManager templates = model.getTemplateManager();
        // Polls until the Standard template is known, since the editor is opened on it.
        await(() -> templates.getTemplate("Standard") != null);
        JTree tree = opened(() -> new EditTemplateDialog(new JPanel(), templates.getTemplate("Standard"), templates, model.getDefinitionManager(),
                model.getBaselineManager()));
        JTable table = firstBranch(tree, 2);
        SwingUtilities.invokeAndWait(() -> {
            // Selects row 1, column 3, then sends a click 2 pixels inside that cell. The click
            // opens the help dialog for that row's parameter.
            table.changeSelection(1, 3, false, false);
            Rectangle cell = table.getCellRect(1, 3, true);
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 1, false));
        });
        await(() -> find(ParameterHelpDialog.class, Window::isShowing) != null);
        String help = find(find(ParameterHelpDialog.class, Window::isShowing), JTextPane.class, t -> true).getText();
        // The help must name the parameter and show both bounds; the full help text is the failure
        // message.
        assertTrue(help.contains("Ring volume") && help.contains("PARAM_V2_MIN 0") && help.contains("PARAM_V2_MAX 9"), help);
    }
}

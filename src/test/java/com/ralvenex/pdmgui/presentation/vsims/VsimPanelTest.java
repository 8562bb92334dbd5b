package com.ralvenex.pdmgui.presentation.vsims;

import static com.ralvenex.pdmgui.StandIn.await;
import static com.ralvenex.pdmgui.StandIn.find;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Change;
import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.Transaction.Status;
import com.ralvenex.pdmgui.model.settings.ServerSetting;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmFileFilter;
import com.ralvenex.pdmgui.presentation.PopupLauncher;
import com.ralvenex.pdmgui.presentation.parameters.templates.RunTemplateDialog;
import com.ralvenex.pdmgui.settings.BrandSetting;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Numbers tab (VsimPanel) and the number pop-ups under Xvfb, on the program's model, against the stand-in. */
class VsimPanelTest {

    private StandIn standIn;
    private Model model;
    private VsimManager vsims;
    private VsimPanel panel;
    @TempDir
    Path dir;

    @BeforeEach
    void open() throws Exception {
        Config.setValue(BrandSetting.ENABLE_CONTACTS_IMPORT, "true");
        standIn = new StandIn();
        model = standIn.loggedInModel();
        vsims = model.getVsimManager();
        await(() -> vsims.getItems().length == 3 && model.getDefinitionManager().getItems().length > 0);
        SwingUtilities.invokeAndWait(() -> {
            panel = new VsimPanel(vsims, model.getTemplateManager(), model.getDefinitionManager(), model.getDeviceManager(),
                    model.getSiteManager(), model.getBaselineManager(), new JPanel());
            JFrame frame = new JFrame();
            frame.add(panel.getPanel());
            frame.setSize(900, 500);
            frame.setVisible(true);
            new PopupLauncher(model, frame).enableLoginDialog(false);
        });
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        standIn.close();
    }

    private Vsim no(String callNo) {
        Vsim[] found = vsims.findVsimsByCallNo(callNo, "DT100");
        return found.length == 1 ? found[0] : null;
    }

    /** Selects the number in the table and clicks the Numbers menu item with the given label. */
    private void menu(String callNo, String label) throws Exception {
        await(() -> no(callNo) != null);
        SwingUtilities.invokeAndWait(() -> panel.setSelectedVsim(no(callNo).getId()));
        click(item(panel.getMenu(), label));
    }

    private static JMenuItem item(JMenu menu, String label) {
        for (Component c : menu.getMenuComponents()) {
            JMenuItem found = c instanceof JMenu ? item((JMenu) c, label) : null;
            if (found == null && c instanceof JMenuItem && ((JMenuItem) c).getText().equals(label)) {
                found = (JMenuItem) c;
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicked later on the event thread, as a modal dialog it opens blocks the click. */
    private static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    private static <T extends Component> T showing(Class<T> type, String text) {
        await(() -> find(type, c -> c.isShowing() && (text == null || text.equals(text(c)))) != null);
        return find(type, c -> c.isShowing() && (text == null || text.equals(text(c))));
    }

    private static String text(Component c) {
        return c instanceof AbstractButton ? ((AbstractButton) c).getText() : c instanceof JOptionPane ? "" + ((JOptionPane) c).getMessage() : null;
    }

    /** The message of the option pane now shown, closed with its first button. */
    private static String message() {
        JOptionPane pane = showing(JOptionPane.class, null);
        String message = String.valueOf(pane.getMessage());
        click(find(pane, JButton.class, b -> true));
        await(() -> !pane.isShowing());
        return message;
    }

    private static void choose(File file) throws Exception {
        JFileChooser chooser = showing(JFileChooser.class, null);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    private static void type(Window window, int field, String text) throws Exception {
        List<JTextField> fields = new ArrayList<>();
        find(window, JTextField.class, f -> !fields.add(f));
        SwingUtilities.invokeAndWait(() -> fields.get(field).setText(text));
    }

    private static <T> T done(Transaction<T> t) {
        await(() -> t.getStatus() != Status.WORKING);
        assertEquals(Status.DONE, t.getStatus());
        return t.getData();
    }

    @Test
    void newNumberNeedsACallNumberAndIsRefusedWithoutLicence() throws Exception {
        menu("1001", "VSIM_PNL_LABEL_NEW");
        AddVsimDialog dialog = showing(AddVsimDialog.class, null);
        JButton ok = find(dialog, JButton.class, b -> b.getText().equals("PDM_DLG_BUTTON_OK"));
        type(dialog, 1, "");
        await(() -> !ok.isEnabled());
        type(dialog, 1, "2001");
        await(ok::isEnabled);
        click(ok);
        assertEquals("ADD_VSIM_DLG_MAX_SYS_MESSAGE_1 0 ADD_VSIM_DLG_MAX_SYS_MESSAGE_2", message());
        assertEquals(3, vsims.getItems().length);
    }

    @Test
    void renamedNumberReplacesItsRow() throws Exception {
        menu("1003", "VSIM_PNL_LABEL_RENAME");
        CopyRenameVsimDialog dialog = showing(CopyRenameVsimDialog.class, null);
        type(dialog, 2, "1004");
        click(find(dialog, JButton.class, b -> b.getText().equals("PDM_DLG_BUTTON_OK")));
        JTable table = find(panel.getPanel(), JTable.class, t -> t instanceof VsimTable);
        await(() -> {
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < table.getRowCount(); i++) {
                rows.add(((VsimTable) table).getObjectAtRow(i).getCallNo());
            }
            return rows.contains("1004") && !rows.contains("1003") && rows.size() == 3;
        });
    }

    @Test
    void numberIsUsedAsANewTemplate() throws Exception {
        menu("1001", "VSIM_PNL_LABEL_USE_AS_TEMPLATE");
        JOptionPane prompt = showing(JOptionPane.class, null);
        SwingUtilities.invokeAndWait(() -> find(prompt, JTextField.class, f -> true).setText("Front desk"));
        click(find(prompt, JButton.class, b -> true));
        await(() -> model.getTemplateManager().getTemplate("Front desk") != null);
        assertEquals(done(vsims.getParameters(no("1001"))), done(model.getTemplateManager().getParameters(model.getTemplateManager().getTemplate("Front desk"))));
    }

    @Test
    void goToDeviceAsksForTheNumbersDevice() throws Exception {
        List<String> asked = new ArrayList<>();
        panel.addSelectDeviceRequestListener((deviceId, deviceType) -> asked.add(deviceId + " " + deviceType));
        menu("1002", "VSIM_PNL_LABEL_GO_TO_DEVICE");
        await(() -> asked.equals(List.of("02AB00000002 DT100")));
    }

    @Test
    void contactsAreImportedFromACsvFileAndAnEmptyFileIsRefused() throws Exception {
        menu("1002", "VSIM_PNL_LABEL_IMPORT_FILE");
        choose(Files.writeString(dir.resolve("empty.csv"), "").toFile());
        assertEquals("VSIM_PNL_SAVE_CONT_FILE_ERROR", message());
        menu("1002", "VSIM_PNL_LABEL_IMPORT_FILE");
        choose(Files.writeString(dir.resolve("team.csv"), "VERSION;1.0;DO NOT EDIT THE FIRST TWO LINES!\nName;Mobile;Work;Other\n"
                + "Carl Ek;0701112233;5552001;\nDora Holm;;5552002;0812345\n").toFile());
        Map<String, String> contacts = Map.of();
        for (int i = 0; i < 100 && contacts.isEmpty(); i++) { // saved after the file is read: asked again until there
            Thread.sleep(50);
            contacts = done(vsims.getContacts(no("1002")));
        }
        assertEquals(Map.of("1/contact.name", "Carl Ek", "1/contact.work", "5552001", "2/contact.name", "Dora Holm", "2/contact.work", "5552002"), contacts);
    }

    @Test
    void contactsAreExportedToACsvFile() throws Exception {
        menu("1001", "VSIM_PNL_LABEL_EXP_CONTACTS");
        File file = dir.resolve("1001.csv").toFile();
        choose(file);
        await(() -> file.length() > 0);
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals("Name;Mobile;Work;Other", lines.get(1));
        assertEquals(List.of("Anna Berg;;5551001;", "Bo Lind;;5551002;"), lines.subList(2, 4).stream().sorted().toList());
    }

    @Test
    void closedOverwriteQuestionKeepsTheContactsFile() throws Exception {
        menu("1001", "VSIM_PNL_LABEL_EXP_CONTACTS");
        String extension = ((PdmFileFilter) showing(JFileChooser.class, null).getFileFilter()).getExtension(); // vcf in debug mode
        File file = Files.writeString(dir.resolve("1001." + extension), "kept").toFile();
        choose(file);
        Window question = SwingUtilities.getWindowAncestor(showing(JOptionPane.class, null));
        SwingUtilities.invokeLater(() -> question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING)));
        await(() -> !question.isShowing());
        done(vsims.getContacts(no("1001"))); // asked after an export would have been: its file is written by now
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("kept", Files.readString(file.toPath()));
    }

    @Test
    void wizardOfANewNumberRunsATemplateOnIt() throws Exception {
        Config.setValue(SystemSetting.SHOW_ONLINE_WIZARD, "true");
        done(model.getSettingManager().saveSetting(new ServerSetting("AutomaticVSimSave", "false")));
        await(() -> model.getSettingManager().isDisabled("AutomaticVSimSave"));
        done(model.getDeviceManager().assignVsimIdToDevice(model.getDeviceManager().getDevice("02AB00000004"), "2001"));
        VsimWizard wizard = showing(VsimWizard.class, null);
        click(find(wizard, JRadioButton.class, b -> "template".equals(b.getName())));
        await(() -> find(wizard, JButton.class, b -> b.getText().startsWith("VSIM_WIZ_BUTTON_NEXT")) != null);
        click(find(wizard, JButton.class, b -> b.getText().startsWith("VSIM_WIZ_BUTTON_NEXT")));
        RunTemplateDialog run = showing(RunTemplateDialog.class, null);
        SwingUtilities.invokeAndWait(() -> find(run, JTable.class, t -> true).setRowSelectionInterval(0, 0));
        click(find(run, JButton.class, b -> b.getText().equals("PDM_DLG_BUTTON_OK")));
        await(() -> !wizard.isShowing());
        assertEquals("7", done(vsims.getParameters(no("2001"))).get("audio.ringvolume"));
    }

    @Test
    void failedAssociationIsReported() throws Exception {
        menu("1003", "VSIM_PNL_LABEL_ASSOCIATE_DEV");
        AssociateVsimWithDeviceDialog dialog = showing(AssociateVsimWithDeviceDialog.class, null);
        done(vsims.vsimDeleteRequest(new ArrayList<>(List.of(no("1003"))))); // gone on the server before the user picks a device
        SwingUtilities.invokeAndWait(() -> find(dialog, JTable.class, t -> true).setRowSelectionInterval(0, 0));
        click(find(dialog, JButton.class, b -> b.getText().equals("ASC_VSIM_DEV_OK")));
        assertTrue(message().startsWith("ASC_VSIM_DEV_ASSOCIATION_ERROR"));
    }

    @Test
    void conflictOfAMovedNumberIsSettledFromTheDevice() throws Exception {
        List<Object> changes = new ArrayList<>();
        vsims.addListener((source, vsim, change) -> changes.add(change));
        done(vsims.associateVsimWithDevice(no("1002"), "02AB00000004"));
        JOptionPane conflict = showing(JOptionPane.class, null);
        assertEquals("POPUP_PARAMETER_CONFLICT_MSG_11002POPUP_PARAMETER_CONFLICT_MSG_2", conflict.getMessage());
        changes.clear();
        click(find(conflict, JButton.class, b -> b.getText().equals("Device")));
        await(() -> !conflict.isShowing() && changes.contains(Change.MODIFIED));
    }
}

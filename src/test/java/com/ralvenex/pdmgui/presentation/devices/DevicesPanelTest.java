/*
 * Builds the Devices tab from a logged-in model's managers in a frame of its own, with SYSPDM
 * switched on, against a fresh StandIn server for each test. Each test follows one path: menu
 * selects devices and clicks a Device menu item, showing and click reach the buttons of the dialog
 * that opened, and answer dismisses option panes. The effect is then read back from a device's
 * active download or its call number. Clicks that may open a modal dialog are queued with
 * invokeLater so the test thread keeps polling, and close disposes every window before closing the
 * server.
 */
package com.ralvenex.pdmgui.presentation.devices;

import static com.ralvenex.pdmgui.StandIn.await;
import static com.ralvenex.pdmgui.StandIn.find;
import static org.junit.jupiter.api.Assertions.*;

import com.lavantech.gui.comp.DateTimePicker;
import com.ralvenex.gui.FilterPanel;
import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.definitions.DownloadTarget;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.devices.DeviceManager.DeviceUpgradeActivation;
import com.ralvenex.pdmgui.model.devices.DownloadInformation;
import com.ralvenex.pdmgui.model.devices.DownloadStatus;
import com.ralvenex.pdmgui.model.devices.DownloadType;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmDialog.DialogButton;
import com.ralvenex.pdmgui.presentation.vsims.VsimTable;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Devices tab (DevicesPanel) and the device dialogs under Xvfb (SYSPDM), on the program's model, against the stand-in. */
class DevicesPanelTest {

    private StandIn standIn;
    private Model model;
    private DeviceManager devices;
    private DevicesPanel panel;
    private JFrame frame;

    @BeforeEach
    void open() throws Exception {
        // Set before the server and the panel are built, so both start with SYSPDM on.
        Config.setValue(SystemSetting.SYSPDM, "true");
        standIn = new StandIn();
        model = standIn.loggedInModel();
        devices = model.getDeviceManager();
        // The panel is built only after all five devices and at least one definition have loaded.
        await(() -> devices.getItems().length == 5 && model.getDefinitionManager().getItems().length > 0);
        SwingUtilities.invokeAndWait(() -> {
            panel = new DevicesPanel(model.getLoginManager(), devices, model.getVsimManager(), model.getDefinitionManager(),
                    model.getSoftwareManager(), model.getLanguageManager(), model.getPhoneBookManager(), model.getPackageManager(),
                    model.getBaselineManager(), model.getTemplateManager(), model.getGenericFileManager(), model.getAppManager(),
                    model.getLogManager(), new JPanel());
            frame = new JFrame();
            frame.add(panel.getPanel());
            frame.setSize(1000, 500);
            frame.setVisible(true);
        });
        // The table fills asynchronously, so the tests start only once it shows all five rows.
        await(() -> panel.getTable().getRowCount() == 5);
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Disposing every window, including dialogs a test left open, keeps them from reaching
            // the next test's find calls.
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        standIn.close();
    }

    private Device dev(int n) {
        // The id is a fixed prefix plus the digits of n, so it forms a valid id only for a
        // single-digit n.
        return devices.getDevice("02AB0000000" + n);
    }

    private DownloadInformation download(int n) {
        // Null until the server has recorded a download for the device, which is what the tests
        // poll for.
        return dev(n).getActiveDownload();
    }

    /** Selects the devices in the table and clicks the Device menu item named by the id (later: a dialog blocks the click). */
    private JMenuItem menu(TranslationId item, int... selected) throws Exception {
        // Items are matched by translated text; if no item matches, the test fails.
        DeviceTable table = (DeviceTable) panel.getTable();
        for (Component c : panel.getMenu().getMenuComponents()) {
            if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(Translator.translate(item))) {
                // one task, so that a list refresh can't change the selection before the click
                SwingUtilities.invokeLater(() -> {
                    table.clearSelection();
                    for (int n : selected) {
                        table.addSelectedObject(dev(n));
                    }
                    // The menu is marked selected before the click, as when the user opens it;
                    // later assertions read item states from its popup.
                    panel.getMenu().setSelected(true);
                    ((JMenuItem) c).doClick();
                });
                // The empty invokeAndWait returns once the queued task above has run, or once a
                // modal dialog it opened is pumping events, so the caller goes on in either case.
                SwingUtilities.invokeAndWait(() -> { }); // the task ran, or its dialog shows
                return (JMenuItem) c;
            }
        }
        return fail("no menu item " + item);
    }

    private static <T extends Component> T showing(Class<T> type, String text) {
        // With a null text, any showing component of the type matches; otherwise the component is
        // cast to AbstractButton and its label is compared. The search runs again after await
        // because await returns no value.
        await(() -> find(type, c -> c.isShowing() && (text == null || text.equals(((AbstractButton) c).getText()))) != null);
        return find(type, c -> c.isShowing() && (text == null || text.equals(((AbstractButton) c).getText())));
    }

    private static void click(TranslationId text) {
        // The click is queued because the button may open a modal dialog that would block the test
        // thread.
        SwingUtilities.invokeLater(showing(AbstractButton.class, Translator.translate(text))::doClick);
    }

    /** Answers the option pane now shown with its first button (OK, Yes); returns its message. */
    private static Object answer() {
        JOptionPane pane = showing(JOptionPane.class, null);
        // The pane's first button is clicked; once the pane has closed, its message is returned
        // for comparison with a translated text.
        SwingUtilities.invokeLater(find(pane, JButton.class, b -> true)::doClick);
        await(() -> !pane.isShowing());
        return pane.getMessage();
    }

    /** The editable plain text field of the dialog now shown (the URL field). */
    private static void url(String text) throws Exception {
        PdmDialog dialog = showing(PdmDialog.class, null);
        // Formatted fields are skipped, which leaves the editable plain text field the dialog uses
        // for the URL.
        JTextField field = find(dialog, JTextField.class, f -> f.isEditable() && !(f instanceof JFormattedTextField));
        SwingUtilities.invokeAndWait(() -> field.setText(text));
    }

    @Test
    void listIsFilteredAndShowsRecordedDownloadStatesAsTheRendererDrawsThem() throws Exception {
        JTextField filter = find(find(panel.getPanel(), FilterPanel.class, f -> true), JTextField.class, f -> true);
        // The pattern "lab" leaves two of the five devices in the table.
        SwingUtilities.invokeAndWait(() -> filter.setText("lab"));
        await(() -> panel.getTable().getRowCount() == 2);

        // The download is scheduled 86,400,000 ms, one day, ahead; the renderer's label read below
        // shows it as scheduled.
        devices.uploadFile(new Device[] {dev(4)}, "DT100_2.0.bin", false, DownloadType.SOFTWARE, new Date(System.currentTimeMillis() + 86400000),
                DeviceUpgradeActivation.WHEN_IDLE, "", false);
        await(() -> download(4) != null);
        JTable table = panel.getTable();
        int column = table.getColumnModel().getColumnIndex(DevicesTableModel.UPGRADE_STATUS);
        String[] tip = new String[1]; // the renderer's status label
        SwingUtilities.invokeAndWait(() -> {
            int row = ((DeviceTable) table).getRowForObject(dev(4));
            // The renderer is prepared as the table would paint that cell; its first child label
            // holds the type and status text.
            JComponent cell = (JComponent) table.prepareRenderer(table.getCellRenderer(row, column), row, column);
            tip[0] = ((JLabel) cell.getComponent(0)).getText();
        });
        // The label joins the translated download type and the status name with one space.
        assertEquals(Translator.translate(TranslationId.DOWNLOAD_TYPE_DOWNLOAD) + " " + DownloadStatus.SCHEDULED, tip[0]);

        menu(TranslationId.DEV_PNL_MENU_FIND, 4);
        // After the menu opened for device 4, Add is disabled and the baseline item is hidden; the
        // assertion messages name the licences that are missing.
        assertFalse(find(panel.getMenu().getPopupMenu(), JMenuItem.class, i -> i.getText().equals(Translator.translate(TranslationId.DEV_PNL_MENU_ADD)))
                .isEnabled(), "no licence for another device");
        assertFalse(find(panel.getMenu().getPopupMenu(), JMenuItem.class,
                i -> i.getText().equals(Translator.translate(TranslationId.DEV_PNL_MENU_RUN_BASELINE))).isVisible(), "no baseline licence");
    }

    @Test
    void firmwareUpgradeIsScheduledThroughTheDialogAndItsPicker() throws Exception {
        long now = System.currentTimeMillis();
        menu(TranslationId.DEV_PNL_MENU_UPGRADE_SOFTWARE, 4, 5);
        click(TranslationId.FILE_SEL_PNL_ENTER_URL);
        // An empty URL is refused with the empty-URL message, and nothing is scheduled for it.
        url("");
        click(TranslationId.PDM_DLG_BUTTON_OK);
        assertEquals(Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_EMPT_MESSAGE), answer(), "no URL");

        url("http://files.example/DT100_2.1.bin");
        // Later opens the date-time picker; one click on its spinner's next button moves the time
        // forward, and the scheduled time then lies more than 60,000 ms after now.
        click(TranslationId.FIRMWARE_UPGR_DLG_LATER);
        DateTimePicker picker = showing(DateTimePicker.class, null);
        await(picker::isEnabled);
        SwingUtilities.invokeAndWait(find(picker, JButton.class, b -> "Spinner.nextButton".equals(b.getName()))::doClick);
        click(TranslationId.PDM_DLG_BUTTON_OK);
        // Both selected devices get the download; device 4's is checked for its time and URL, and
        // device 5's for its status.
        await(() -> download(4) != null && download(5) != null);
        assertEquals(DownloadStatus.SCHEDULED, download(5).getDownloadStatus());
        assertTrue(download(4).getScheduled().getTime() > now + 60000, "later than now by the picker's step");
        assertEquals("http://files.example/DT100_2.1.bin", download(4).getFileName());
    }

    @Test
    void genericFileGoesOnlyToATargetOfItsSuffix() throws Exception {
        menu(TranslationId.DEV_PNL_MENU_UL_FILE, 4, 5);
        click(TranslationId.FILE_SEL_PNL_ENTER_URL);
        url("http://files.example/tones.txt");
        // The target combo is the one holding exactly one DownloadTarget; once it is selected, OK
        // checks the file's suffix against that target.
        JComboBox<?> targets = find(showing(PdmDialog.class, null), JComboBox.class, c -> c.getItemCount() == 1 && c.getItemAt(0) instanceof DownloadTarget);
        SwingUtilities.invokeAndWait(() -> targets.setSelectedIndex(0));
        click(TranslationId.PDM_DLG_BUTTON_OK);
        // The .txt file does not fit the target, so OK shows this message; the .bin entered next
        // goes through with owner "software".
        assertEquals(Translator.translate(TranslationId.GENFILE_DL_DIALOG_DLT_MSG), answer(), "a .txt for a bin target");

        url("http://files.example/tones.bin");
        click(TranslationId.PDM_DLG_BUTTON_OK);
        await(() -> download(4) != null && download(5) != null);
        assertEquals(DownloadType.GENERICFILE_DOWNLOAD, download(5).getDownloadType());
        assertEquals("software", download(5).getFileOwner());
    }

    @Test
    void filesOnADeviceAreListedAndOneIsDeleted() throws Exception {
        menu(TranslationId.DEV_PNL_MENU_LIST_FILES, 4);
        JTable files = find(showing(PdmDialog.class, null), JTable.class, t -> true);
        // The device reports two files; welcome.bin is selected by name because their order is not
        // fixed.
        await(() -> files.getRowCount() == 2);
        SwingUtilities.invokeAndWait(() -> {
            for (int row = 0; row < 2; row++) {
                if ("welcome.bin".equals(files.getValueAt(row, 0).toString())) {
                    files.setRowSelectionInterval(row, row);
                }
            }
        });
        // Delete asks for confirmation, which answer accepts; the delete then shows up as device
        // 4's active download.
        click(TranslationId.FILE_HNDL_PNL_DELETE);
        answer();
        await(() -> download(4) != null);
        assertEquals(DownloadType.GENERICFILE_DELETE, download(4).getDownloadType());
        assertEquals("welcome.bin", download(4).getFileName());
    }

    @Test
    void f12WithNoRowSelectedCopiesAnEmptyCell() throws Exception {
        JTable table = panel.getTable();
        // The non-editable field of the filter panel receives the copied cell; it is primed with
        // "stale" so an empty result proves it was overwritten.
        JTextField cell = find(find(panel.getPanel(), FilterPanel.class, f -> true), JTextField.class, f -> !f.isEditable());
        SwingUtilities.invokeAndWait(() -> {
            cell.setText("stale");
            table.clearSelection();
            // The key listeners are called directly with a synthetic F12 release, which bypasses
            // focus and the AWT event queue.
            for (KeyListener listener : table.getKeyListeners()) {
                listener.keyReleased(new KeyEvent(table, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_F12, KeyEvent.CHAR_UNDEFINED));
            }
        });
        assertEquals("", cell.getText());
    }

    @Test
    void goToNumberAsksForTheDevicesNumber() throws Exception {
        // The listener stores the requested number id, which starts at 0; await compares it with
        // the id of number 1001 for DT100.
        long[] asked = {0};
        panel.addSelectVsimRequestListener(id -> asked[0] = id);
        menu(TranslationId.DEV_PNL_MENU_GO_TO_NUMBER, 1);
        await(() -> asked[0] == model.getVsimManager().findVsimsByCallNo("1001", "DT100")[0].getId());
    }

    @Test
    void wizardAssociatesTheDeviceWithAFreeNumber() throws Exception {
        SwingUtilities.invokeLater(() -> new DeviceWizard(frame, dev(4), model.getVsimManager(), model.getTemplateManager(),
                model.getDefinitionManager(), devices).showDialog());
        // Choosing the associate-number option and then Next, whose label carries a trailing " >",
        // shows a table of three numbers.
        SwingUtilities.invokeAndWait(showing(AbstractButton.class, Translator.translate(TranslationId.DEV_WIZ_RADIO_ASSOCIATE_NUMBER))::doClick);
        SwingUtilities.invokeLater(showing(AbstractButton.class, Translator.translate(TranslationId.DEV_WIZ_BUTTON_NEXT) + " >")::doClick);
        VsimTable numbers = showing(VsimTable.class, null);
        await(() -> numbers.getRowCount() == 3);
        SwingUtilities.invokeAndWait(() -> {
            for (int row = 0; row < 3; row++) {
                if (numbers.getObjectAtRow(row).getCallNo().equals("1003")) {
                    numbers.setRowSelectionInterval(row, row);
                }
            }
        });
        // OK is the DialogButton label in the window holding the numbers table; once it is
        // clicked, device 4 takes call number 1003.
        SwingUtilities.invokeLater(find(SwingUtilities.getWindowAncestor(numbers), JButton.class,
                b -> b.getText().equals(DialogButton.OK.toString()))::doClick);
        await(() -> "1003".equals(dev(4).getCallNo()));
    }
}

/*
 * Imports three DT100 licences from an XML file into a logged-in StandIn model and builds a
 * LicensePanel over them. The panel's table selection, menu, advanced find and a
 * LicenseInformationDialog are then driven on the event thread. The open method runs before each
 * test and waits for the three rows and the loaded definitions. Afterwards, stop closes the
 * StandIn. Menu items and buttons are found by translated text, so the tests follow whatever
 * Translator returns for each id.
 */
package com.ralvenex.pdmgui.presentation.licenses;

import static com.ralvenex.pdmgui.StandIn.await;
import static com.ralvenex.pdmgui.StandIn.find;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.licenses.DeviceLicense;
import com.ralvenex.pdmgui.model.licenses.DeviceLicenseManager;
import com.ralvenex.pdmgui.presentation.PdmDialog.DialogButton;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Licences tab (LicensePanel as MainPanel builds it) over licences imported into the stand-in. */
class LicensePanelTest {

    @TempDir
    Path dir;
    private StandIn standIn;
    private Model model;
    private LicensePanel panel;
    private LicenseTable table;

    @BeforeEach
    void open() throws Exception {
        standIn = new StandIn();
        model = standIn.loggedInModel();
        DeviceLicenseManager licences = model.getDeviceLicenseManager();
        // Files.writeString returns the path it wrote, so the XML is written and imported in one
        // expression. Serial numbers SN0001, SN0002 and SN0009 become the three rows.
        licences.importLicenses(Files.writeString(dir.resolve("licences.xml"), "<licenses><devices>"
                + "<device type=\"DT100\"><serialNumber>SN0001</serialNumber></device><device type=\"DT100\"><serialNumber>SN0002</serialNumber></device>"
                + "<device type=\"DT100\"><serialNumber>SN0009</serialNumber></device></devices></licenses>").toFile());
        // Built with invokeAndWait so that panel is set before the table is searched for.
        SwingUtilities.invokeAndWait(() -> panel = new LicensePanel(model.getLoginManager(), licences, model.getDefinitionManager()));
        table = find(panel.getPanel(), LicenseTable.class, t -> true);
        // Besides the three rows, the definition list must be non-empty, because the filter and
        // export checks depend on device definitions.
        await(() -> table.getRowCount() == 3 && model.getDefinitionManager().getItems().length > 0);
    }

    @AfterEach
    void stop() throws Exception {
        standIn.close();
    }

    @Test
    void refreshAndReplaceStayHiddenWithoutLicenceServerAndMoveOptions() throws Exception {
        select("SN0001"); // one licence of an online device: only the licence options are missing
        // Waiting for Delete to be enabled shows the menu has reacted to the new selection before
        // any visibility is checked.
        await(() -> item(TranslationId.LCSN_PNL_LBL_DELETE).isEnabled());
        assertFalse(item(TranslationId.LCSN_PNL_LBL_REFRESH).isVisible());
        assertFalse(item(TranslationId.LCSN_PNL_LBL_REPLACE).isVisible());
    }

    @Test
    void exportNeedsTheDeviceDataOfEverySelectedLicence() throws Exception {
        select("SN0001", "SN0002");
        // SN0001 and SN0002 together enable Export; replacing SN0002 with SN0009 must disable it
        // again.
        await(() -> item(TranslationId.LCSN_PNL_LBL_EXPORT).isEnabled());
        select("SN0001", "SN0009"); // SN0009 has no device: no hardware id nor software version
        await(() -> !item(TranslationId.LCSN_PNL_LBL_EXPORT).isEnabled());
    }

    @Test
    void advancedFindKeepsTheLicencesOfTheCheckedDeviceTypes() throws Exception {
        // The button is clicked on the event thread and awaited; the CheckList it shows is then
        // searched among all showing components.
        SwingUtilities.invokeAndWait(() -> find(panel.getPanel(), JButton.class,
                b -> b.getText().equals(Translator.translate(TranslationId.LCSN_PNL_BTN_ADV_FIND))).doClick());
        @SuppressWarnings("unchecked")
        CheckList<String> types = find(CheckList.class, c -> c.isShowing());
        SwingUtilities.invokeAndWait(() -> types.setSelectedObjects(List.of("DT100")));
        await(() -> table.getRowCount() == 2); // SN0009 has no device, hence no definition to match
        // RESET of the filter dialog drops the type filter, so all three rows return.
        SwingUtilities.invokeAndWait(() -> find(OptionsFilterDialog.class, d -> d.isVisible()).getButton(DialogButton.RESET).doClick());
        await(() -> table.getRowCount() == 3);
    }

    @Test
    void propertiesShowTheLicenceWithItsDevice() throws Exception {
        LicenseInformationDialog[] dialog = new LicenseInformationDialog[1];
        SwingUtilities.invokeAndWait(() -> dialog[0] = new LicenseInformationDialog(panel.getPanel(), model.getDefinitionManager()));
        // Each row holds a serial number followed by the label texts the dialog must show for that
        // licence, the serial number itself included.
        String[][] shown = {{"SN0001", "02AB00000001", "1001", "INVALID"}, {"SN0009", Translator.translate(TranslationId.LIC_INFO_PNL_NO_DEF_FILE)}};
        for (String[] labels : shown) {
            SwingUtilities.invokeAndWait(() -> dialog[0].updateInformation(new DeviceLicense[] {model.getDeviceLicenseManager().getLicense(labels[0])}));
            for (String text : labels) {
                // The expected text is the failure message, naming which label was missing.
                assertNotNull(find(dialog[0], JLabel.class, l -> text.equals(l.getText())), text);
            }
        }
    }

    /**
     * Clears the selection, then adds each row whose licence serial number is listed. Rows are
     * matched through getObjectAtRow, so the table's sort order does not matter, and unknown
     * serial numbers select nothing.
     */
    private void select(String... serialNumbers) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            table.clearSelection();
            for (int row = 0; row < table.getRowCount(); row++) {
                if (List.of(serialNumbers).contains(table.getObjectAtRow(row).getSerialNumber())) {
                    table.addRowSelectionInterval(row, row);
                }
            }
        });
    }

    /**
     * Searches only the top level of the panel's menu for the item whose text equals the
     * translation of text. When none matches, it fails with an AssertionError that names the id.
     */
    private JMenuItem item(TranslationId text) {
        for (Component c : panel.getMenu().getMenuComponents()) {
            if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(Translator.translate(text))) {
                return (JMenuItem) c;
            }
        }
        throw new AssertionError(text);
    }
}

/*
 * Drives the settings editors. ServerSettingsDialog runs against a logged-in StandIn model;
 * SettingsPanel, BrandingPanel, RegistryPanel and ProcessControlDialog are built without one.
 * Controls are found by name, tooltip, text or current value and changed on the event thread.
 * Results are then read back from the SettingsManager, Config or the registry.
 */
package com.ralvenex.pdmgui.presentation.settings;

import static com.ralvenex.pdmgui.StandIn.await;
import static com.ralvenex.pdmgui.StandIn.find;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.settings.SettingsManager;
import com.ralvenex.pdmgui.presentation.PdmComboBox;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.ConfigurationSetting;
import com.ralvenex.pdmgui.settings.RegistrySettings;
import com.ralvenex.pdmgui.settings.SystemSetting;

import java.awt.Container;
import java.io.File;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The server preferences and the local settings editors. */
class SettingsTest {

    @Test
    void comPortIsSavedAndTheRackOnlyWithItsPosition() throws Exception {
        try (StandIn standIn = new StandIn()) {
            Model model = standIn.loggedInModel();
            SettingsManager settings = model.getSettingManager();
            // Waits until the server settings have loaded, since the dialog fills its fields from
            // them.
            await(() -> settings.getSetting("PCLSerialCSIRack") != null);
            ServerSettingsDialog[] dialog = new ServerSettingsDialog[1];
            SwingUtilities.invokeAndWait(() -> {
                dialog[0] = new ServerSettingsDialog(new JPanel(), model.getLoginManager(), settings);
                // Selects the COM port item whose data is 2 and enters rack 3 without a rack
                // position before pressing OK.
                find(dialog[0], PdmComboBox.class, c -> "GospelCSIComPort".equals(c.getName())).setSelectedItemData("2");
                field(dialog[0], "PCLSerialCSIRack").setText("3");
                click(dialog[0], "PDM_DLG_BUTTON_OK");
            });
            // Counts listener calls; a one-element array lets the lambda increment it.
            int[] lists = new int[1];
            settings.addListener((source, change, value) -> lists[0]++);
            SwingUtilities.invokeAndWait(settings::loadSettingsFromServer);
            // After the reload has fired the listener twice, the COM port is still empty, so the
            // first OK, which had no rack position, did not save the port either.
            await(() -> lists[0] == 2);
            assertEquals("", settings.getSetting("GospelCSIComPort").getValue());

            SwingUtilities.invokeAndWait(() -> {
                // With the rack position filled in as well, a second OK saves port, rack and
                // position together.
                field(dialog[0], "PCLSerialCSIRackPos").setText("4");
                click(dialog[0], "PDM_DLG_BUTTON_OK");
            });
            await(() -> settings.getSetting("GospelCSIComPort").getValue().equals("2")
                    && settings.getSetting("PCLSerialCSIRack").getValue().equals("3")
                    && settings.getSetting("PCLSerialCSIRackPos").getValue().equals("4"));
            assertEquals("", settings.getSetting("CuspSerialCSIComPort").getValue(), "\"not used\" sends no port");
        }
    }

    @Test
    void currentSettingsAndBrandingApplyToTheRunningProgram() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            SettingsPanel settings = new SettingsPanel();
            // Checkboxes are found by tooltip. Each panel's Apply writes to Config, which is
            // checked below without a server.
            find(settings, JCheckBox.class, c -> "Enable site management".equals(c.getToolTipText())).setSelected(true);
            click(settings, "Apply");
            BrandingPanel branding = new BrandingPanel();
            find(branding, JCheckBox.class, c -> "Show COM port settings in Preferences".equals(c.getToolTipText())).setSelected(true);
            click(branding, "Apply");
        });
        assertTrue(Config.isSet(SystemSetting.ENABLE_SITES));
        assertTrue(ServerSettingsDialog.haveSettings());
    }

    @Test
    void registrySaveAppliesTheValueAndStoresItWhereRegRuns() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            RegistryPanel registry = new RegistryPanel(ConfigurationSetting.values());
            // The field showing 10000 is taken as the MAX_DEVICES field that the assertions read
            // back.
            find(registry, JTextField.class, f -> f.getText().equals("10000")).setText("20");
            click(registry, "Save");
        });
        assertEquals("20", Config.getString(ConfigurationSetting.MAX_DEVICES));
        // Looks in each PATH directory for an executable named reg. Where one exists, the saved
        // value must be readable from the registry; otherwise the registry read must give an empty
        // string.
        boolean reg = Stream.of(System.getenv("PATH").split(File.pathSeparator)).anyMatch(d -> new File(d, "reg").canExecute());
        assertEquals(reg ? "20" : "", RegistrySettings.getRegistryValue(ConfigurationSetting.MAX_DEVICES));
    }

    @Test
    void processControlOffersStartAndNoStopWhereNoProcessRuns() throws Exception {
        ProcessControlDialog[] dialog = new ProcessControlDialog[1];
        SwingUtilities.invokeAndWait(() -> dialog[0] = new ProcessControlDialog(new JPanel()));
        // Passes once neither an enabled Stop button nor a disabled Start button can be found.
        await(() -> find(dialog[0], JButton.class, b -> b.getText().equals("Stop process") && b.isEnabled()) == null
                && find(dialog[0], JButton.class, b -> b.getText().equals("Start process") && !b.isEnabled()) == null);
        SwingUtilities.invokeAndWait(dialog[0]::closeDialog);
    }

    /**
     * Matches the component name, not the displayed text.
     */
    private static JTextField field(Container root, String name) {
        return find(root, JTextField.class, f -> name.equals(f.getName()));
    }

    /**
     * Clicks the button whose text equals text; if find returns null, doClick throws a
     * NullPointerException.
     */
    private static void click(Container root, String text) {
        find(root, JButton.class, b -> b.getText().equals(text)).doClick();
    }
}

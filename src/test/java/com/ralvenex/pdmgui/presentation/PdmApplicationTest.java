/*
 * Starts the whole program once through its main method with command-line login options, finds its
 * main frame among the AWT frames, and runs every test against that one shared window and the
 * StandIn server it logged in to. Login, device lists and menus fill in asynchronously, so tests
 * poll with await and change Swing state through invokeAndWait. Config values are global, so a
 * test that reloads the configuration sets the server port back afterwards.
 */
package com.ralvenex.pdmgui.presentation;

import static com.ralvenex.pdmgui.StandIn.await;
import static com.ralvenex.pdmgui.StandIn.find;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.users.UserCredentials;
import com.ralvenex.pdmgui.model.users.UserType;
import com.ralvenex.pdmgui.presentation.devices.DeviceTable;
import com.ralvenex.pdmgui.presentation.sites.EditCreateSiteDialog;
import com.ralvenex.pdmgui.settings.BrandSetting;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The program started from its main method, logged in to the stand-in server, and its session jobs. */
class PdmApplicationTest {

    private static StandIn standIn;
    private static PdmApplication app;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StandIn();
        // The unknown last option has no value: it is ignored.
        PdmApplication.main(new String[] {"-serverAddress", "localhost", "-username", "admin", "-password", StandIn.PASSWORD,
                "-translateMode", "on", "-unknown"});
        // main returns before the frame exists, so the frames are polled until a PdmApplication
        // appears; the lambda stores it in app and returns true only then.
        await(() -> (app = (PdmApplication) Arrays.stream(Frame.getFrames()).filter(PdmApplication.class::isInstance)
                .findFirst().orElse(null)) != null);
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
    }

    @Test
    void commandLineStartLogsInAndListsTheSeedDevices() {
        // The table must both be enabled and hold five rows, the device count the tests expect
        // after the first load.
        await(() -> {
            DeviceTable devices = find(app, DeviceTable.class, t -> true);
            return devices.isEnabled() && devices.getRowCount() == 5;
        });
    }

    @Test
    void switchingTabsEnablesOnlyTheMenuOfTheShownView() throws Exception {
        // Menus are looked up by their translation id texts; the second tab's menu turns on and
        // the Devices menu turns off.
        SwingUtilities.invokeAndWait(() -> find(app, JTabbedPane.class, t -> true).setSelectedIndex(1));
        await(() -> menu("VSIM_PNL_MENU_HEADER").isEnabled() && !menu("DEV_PNL_MENU_DEVICE").isEnabled());
    }

    @Test
    void altPauseReloadsTheConfiguration() throws Exception {
        Config.setValue(SystemSetting.ENABLE_SITES, "true");
        await(() -> hasFileItem("MAIN_PNL_SITE_MANAGEMENT"));
        SwingUtilities.invokeAndWait(() -> {
            JRootPane root = app.getRootPane();
            // The reload is reached through the same binding a keypress uses: the Alt+Pause stroke
            // is looked up in the root pane's ancestor-of-focus input map, and its key is resolved
            // in the action map; actionPerformed gets null because there is no event.
            Object key = root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                    .get(KeyStroke.getKeyStroke(KeyEvent.VK_PAUSE, InputEvent.ALT_DOWN_MASK));
            root.getActionMap().get(key).actionPerformed(null);
        });
        // The reload drops the ENABLE_SITES value set above, so the Site management item leaves
        // the File menu.
        await(() -> !hasFileItem("MAIN_PNL_SITE_MANAGEMENT"));
        // the reload also took back the stand-in's port
        Config.setValue(SystemSetting.SERVER_PORT, Integer.toString(standIn.server.getPort()));
    }

    @Test
    void aboutBoxNamesTheCustomerOfTheBranding() throws Exception {
        Config.setValue(BrandSetting.CUSTOMER_NAME, "Acme");
        // The about box is built on the event thread with a throwaway parent panel; the label
        // joins a fixed prefix with the customer name just set.
        SwingUtilities.invokeAndWait(() -> assertNotNull(
                find(new AboutBox(new JPanel()), JLabel.class, l -> l.getText().equals("Licenced to: Acme"))));
    }

    @Test
    void loginWithoutSiteAsksForTheFirstOneAndOpensIt() throws Exception {
        // A second, separate logged-in model deletes the Default site and waits until no site is
        // left, so the window built below meets a server without sites.
        Model other = standIn.loggedInModel();
        other.getSiteManager().delete("Default");
        await(() -> other.getSiteManager().getItems().length == 0);
        UserCredentials credentials = new UserCredentials();
        credentials.setUserType(UserType.ADMIN);
        credentials.setPassword(StandIn.PASSWORD);
        // The credentials carry only a user type and the password; the constructor runs on the
        // event thread.
        SwingUtilities.invokeAndWait(() -> new PdmApplication("localhost", credentials));

        await(() -> find(EditCreateSiteDialog.class, Component::isVisible) != null);
        SwingUtilities.invokeAndWait(() -> {
            EditCreateSiteDialog dialog = find(EditCreateSiteDialog.class, Component::isVisible);
            find(dialog, JTextField.class, f -> true).setText("Main");
            find(dialog, JButton.class, b -> b.getText().equals("PDM_DLG_BUTTON_OK")).doClick();
        });
        await(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f.getTitle().startsWith("Main - ")));
    }

    private static JMenu menu(String text) {
        return find(app, JMenu.class, m -> m.getText().equals(text));
    }

    private static boolean hasFileItem(String text) {
        // getMenuComponents can also return separators and other non-items, so each entry is
        // checked with instanceof before its text is read.
        return Arrays.stream(menu("MAIN_PNL_FILE").getMenuComponents())
                .anyMatch(c -> c instanceof JMenuItem && ((JMenuItem) c).getText().equals(text));
    }
}

/*
 * Assembles the main window content from a Model: a menu bar, a tab pane and a status bar, stacked
 * in one GridBagLayout column. The tab pane holds the device, number and template views, plus a
 * license view when licensing is branded on. The constructor builds everything, restores the last
 * selected tab from user settings, registers listeners on communication, login, config and server
 * settings, and then disables the GUI until a login succeeds. Login status drives enableGui, which
 * toggles every component recorded in stateSensitiveComponents; config and setting changes rebuild
 * the menu bar, which refills that set. Menu items, tab changes, table selections and file drops
 * go through inner listener classes that open dialogs or call model managers, and Exit is
 * forwarded to registered shutdown listeners.
 */
package com.ralvenex.pdmgui.presentation;

import com.ralvenex.gui.LogPresenterDialog;
import com.ralvenex.pdmgui.model.Communication;
import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.MultipleTransactionListener;
import com.ralvenex.pdmgui.model.PdmExportFileImporter;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.loginhandling.LicenseOption;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.presentation.baselines.AdvancedBaselineDialog;
import com.ralvenex.pdmgui.presentation.baselines.FancyBaselineDialog;
import com.ralvenex.pdmgui.presentation.devices.DevicesPanel;
import com.ralvenex.pdmgui.presentation.filehandling.FileHandlerDialog;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;
import com.ralvenex.pdmgui.presentation.licenses.LicensePanel;
import com.ralvenex.pdmgui.presentation.packages.CreatePackageDialog;
import com.ralvenex.pdmgui.presentation.packages.ImportHandling;
import com.ralvenex.pdmgui.presentation.parameters.templates.TemplatesPanel;
import com.ralvenex.pdmgui.presentation.settings.ProcessControlDialog;
import com.ralvenex.pdmgui.presentation.settings.ServerSettingsDialog;
import com.ralvenex.pdmgui.presentation.settings.SystemSettingsDialog;
import com.ralvenex.pdmgui.presentation.simulator.SimulatorRemoteControlDialog;
import com.ralvenex.pdmgui.presentation.sites.SitesDialog;
import com.ralvenex.pdmgui.presentation.vsims.VsimPanel;
import com.ralvenex.pdmgui.settings.BrandSetting;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.ProcessTools;
import com.ralvenex.util.translation.CreateTranslationEnum;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Not a Swing component itself; getPanel exposes the assembled JPanel so the caller can place it
 * in a window.
 */
public class MainPanel
{
    private static Logger logger = Logger.getLogger(MainPanel.class.getName());
    /**
     * User setting key under which the selected tab title is saved. Titles are translated strings,
     * so a title saved under one language does not match any tab under another, and selectTab then
     * falls back to the first tab.
     */
    private static final String ACTIVE_VIEW_PROPERTY =
        "com.ralvenex.pdmgui.presentation.MainPanel.activeView";

    // Menu strings
    private static final String FILE =
        Translator.translate(TranslationId.MAIN_PNL_FILE);
    /**
     * Translated labels are computed once when the class is initialised, so every later menu
     * rebuild reuses the same label strings.
     */
    private static final String EXIT =
        Translator.translate(TranslationId.MAIN_PNL_EXIT);

    // Main menu navigation strings
    private static final String VSIMS =
        Translator.translate(TranslationId.MAIN_PNL_NUMBERS);
    /**
     * DEVICES, VSIMS, TEMPLATES and LICENSES serve both as tab titles and as keys into views, so a
     * tab title read back from the pane finds its view directly.
     */
    private static final String DEVICES =
        Translator.translate(TranslationId.MAIN_PNL_DEVICES);
    private static final String TEMPLATES =
        Translator.translate(TranslationId.MAIN_PNL_TEMPLATES);
    private static final String LICENSES =
        Translator.translate(TranslationId.MAIN_PNL_LICENSES);

    // File menu strings
    private static final String FILE_HANDLING_DIALOG =
        Translator.translate(TranslationId.MAIN_PNL_FILE_HANDLING);
    private static final String IMPORT_HEADER =
        Translator.translate(TranslationId.MAIN_PNL_IMPORT);
    private static final String IMPORT_TEMPLATES =
        Translator.translate(TranslationId.MAIN_PNL_IMPORT_TEMPLATES);
    private static final String IMPORT_VSIMS =
        Translator.translate(TranslationId.MAIN_PNL_IMPORT_NUMBERS);
    private static final String IMPORT_LICENSES =
        Translator.translate(TranslationId.MAIN_PNL_IMPORT_LICENSES);
    private static final String BASELINE =
        Translator.translate(TranslationId.MAIN_PNL_BASELINE);
    private static final String SETTINGS_LANGUAGE =
        Translator.translate(TranslationId.MAIN_PNL_SELECT_LANGUAGE);
    private static final String SITE_MANAGEMENT =
        Translator.translate(TranslationId.MAIN_PNL_SITE_MANAGEMENT);

    // Settings menu strings
    private static final String OPTIONS_HEADER =
        Translator.translate(TranslationId.MAIN_PNL_OPTIONS);
    private static final String SETTINGS_DIALOG =
        Translator.translate(TranslationId.MAIN_PNL_PREFERENCES);

    // Help menu strings
    private static final String HELP =
        Translator.translate(TranslationId.MAIN_PNL_HELP);
    private static final String OPEN_ABOUT =
        Translator.translate(TranslationId.MAIN_PNL_ABOUT);

    /**
     * Untranslated labels. Each also serves as the action command that the listener classes
     * compare against, since a menu item's action command defaults to its label text.
     */
    private static final String IMPORT_SOFTWARE = "Software...";
    private static final String IMPORT_DEFINITION = "Definition...";
    private static final String OPEN_LOG_VIEWER = "Log viewer";
    private static final String SHUTDOWN_PMBL = "Shutdown PMServer";
    private static final String SHUTDOWN_CSIS = "Shutdown CSIs";
    private static final String SYSTEM_SETTINGS = "System settings";
    private static final String PROCESS_CONTROL = "Process control";
    private static final String CONNECT_DISCONNECT = "Login/Logout";
    private static final String GENERATE_WARNING = "Generate warning";
    private static final String GENERATE_ERROR = "Generate error";
    private static final String GENERATE_EXCEPTION = "Generate exception";
    private static final String FREEZE_EDT = "Freeze EDT for 2 seconds";
    private static final String BASE64_ENCODE_DECODE = "Base64 Encode/Decode";
    private static final String XML_ENCODE_DECODE = "XML Encode/Decode";
    private static final String CREATE_PACKAGE = "Create package...";
    private static final String CREATE_TRANSLATION_ENUM =
        "Recreate translation enum";
    private static final String LAUNCH_DEVICE_SIMULATOR_REMOTE_CONTROL =
        "Launch simulator remote control";

    /**
     * Notified when Exit is chosen, in registration order, each through its own invokeLater call.
     */
    private ArrayList<ShutdownRequestListener> shutdownRequestListeners;

    private JPanel panel;
    private PdmStatusBar statusBar;
    private JTabbedPane tabbedPane;
    private JMenuBar menuBar;
    private JMenu settingsMenu;
    private JMenu debugMenu;
    /**
     * Raw map from tab title to view object. Every value is cast to PdmMainPanel when read, and
     * the map keeps the license view even when its tab is not in the pane.
     */
    private HashMap views;
    /**
     * Components enabled and disabled together by enableGui. createMenuBar clears and refills the
     * set, and both methods lock on it, so an enable pass never walks a set that is being rebuilt.
     */
    private HashSet<Component> stateSensitiveComponents;
    /**
     * Title of the selected tab; activateView enables only the menu of the view stored under this
     * key.
     */
    private String activeView;
    private VsimPanel vsimsPanel;
    private TemplatesPanel templatesPanel;
    private DevicesPanel devicesPanel;
    private LicensePanel licensePanel;
    private Model model;
    private EditActionListener menuListener;
    private HelpActionListener helpListener;
    /**
     * Mirrors the last value passed to enableGui, so it is true only after a LOGGED_IN status. It
     * gates file drops, the debug Login/Logout toggle and the state reapplied after a menu
     * rebuild.
     */
    private boolean isConnected;

    public MainPanel(Model model)
    {
        this.model = model;
        shutdownRequestListeners = new ArrayList<ShutdownRequestListener>();
        views = new HashMap();
        stateSensitiveComponents = new HashSet<Component>();
        isConnected = false;
        // build must run first because it creates tabbedPane, statusBar and the menus that
        // selectTab and the listeners below rely on.
        build();
        // The tab change listener is already attached, so selecting a different index here fires
        // it, which updates activeView, the status bar count and the saved setting.
        selectTab(activeView);

        model.getCommunication().addListener(new CommunicationStatusListener());
        model.getLoginManager().addListener(new LoginListener());
        Config.addPropertyListener(new SettingsListener());
        // Changes reported by the setting manager rebuild the menu bar, in the same way as Config
        // property changes do.
        model.getSettingManager().addListener(new ModelObjectListener()
        {
            public void modelObjectChanged(
                ModelObject o, Object type, Object data)
            {
                refreshMenuBar();
            }
        });

        // Starts disabled; only a LOGGED_IN status delivered to LoginListener enables views and
        // menus.
        enableGui(false);
    }

    /**
     * Matches tabs by their title. On a match only the selection changes, and activeView follows
     * through the change listener. When nothing matches, for example a saved license title while
     * licensing is off, tab 0 is selected. In the constructor tab 0 is already selected after the
     * tabs are added, so no change event fires, which is why activeView is assigned here directly.
     */
    private void selectTab(String pageName)
    {
        for(int index = 0;index < tabbedPane.getTabCount();++index)
        {
            if(tabbedPane.getTitleAt(index).equals(pageName))
            {
                tabbedPane.setSelectedIndex(index);
                return;
            }
        }
        tabbedPane.setSelectedIndex(0);
        activeView = tabbedPane.getTitleAt(0);
    }

    /**
     * Creates the four view objects from the model's managers, links their cross-navigation, and
     * lays out the menu bar, tabs and status bar in rows 0, 1 and 2. The views must exist before
     * createMenuBar runs, because it adds each view's own menu.
     */
    private void build()
    {
        menuListener = new EditActionListener();
        helpListener = new HelpActionListener();
        devicesPanel = new DevicesPanel(model.getLoginManager(),
            model.getDeviceManager(), model.getVsimManager(),
            model.getDefinitionManager(), model.getSoftwareManager(),
            model.getLanguageManager(), model.getPhoneBookManager(),
            model.getPackageManager(), model.getBaselineManager());
        vsimsPanel = new VsimPanel(model.getVsimManager(),
            model.getTemplateManager(), model.getDefinitionManager(),
            model.getDeviceManager(), model.getSiteManager(),
            model.getBaselineManager());
        templatesPanel = new TemplatesPanel(model.getVsimManager(),
            model.getTemplateManager(), model.getBaselineManager(),
            model.getDefinitionManager());
        licensePanel = new LicensePanel(model.getLoginManager(),
            model.getDeviceLicenseManager(), model.getDefinitionManager());

        views.put(DEVICES, devicesPanel);
        views.put(VSIMS, vsimsPanel);
        views.put(TEMPLATES, templatesPanel);
        views.put(LICENSES, licensePanel);

        // Each direction has two listeners: the one here switches to the target tab and ignores
        // the ids, while the one supplied by the target view performs the selection inside that
        // view.
        vsimsPanel.addSelectDeviceRequestListener(
            new SelectDeviceRequestListener()
        {
            public void selectDeviceRequest(String definitionId, String serial)
            {
                selectTab(DEVICES);
            }
        });
        vsimsPanel.addSelectDeviceRequestListener(
            devicesPanel.new SelectDeviceListener());
        devicesPanel.addSelectVsimRequestListener(
            new SelectVsimRequestListener()
        {
            public void selectVsimRequest(String definitionId, String phoneNo)
            {
                selectTab(VSIMS);
            }
        });
        devicesPanel.addSelectVsimRequestListener(
            vsimsPanel.new SelectVsimListener());

        // One shared listener feeds the status bar's selection count from all four tables. It
        // filters by which table is currently showing.
        RowCountListener rowCountListener = new RowCountListener();
        devicesPanel.addListSelectionListener(rowCountListener);
        vsimsPanel.addListSelectionListener(rowCountListener);
        templatesPanel.addListSelectionListener(rowCountListener);
        licensePanel.addListSelectionListener(rowCountListener);

        panel = new JPanel(new GridBagLayout());

        // Read before the menu bar and tabs exist; defaults to the devices tab title when nothing
        // is saved.
        activeView = UserSettings.getInstance().getString(
            ACTIVE_VIEW_PROPERTY, DEVICES);
        menuBar = createMenuBar();
        // Pinning the minimum size to the preferred size keeps the GridBagLayout from shrinking
        // the bar when the window is small.
        menuBar.setMinimumSize(menuBar.getPreferredSize());
        // Row 0 has zero weights, so it keeps its own height while the tab pane in row 1 takes all
        // extra space.
        panel.add(menuBar, new GridBagConstraints(0, 0, 1, 1, 0, 0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));

        tabbedPane = new JTabbedPane();
        // Floor of 450 by 200 pixels for the view area.
        tabbedPane.setMinimumSize(new Dimension(450, 200));
        tabbedPane.add(devicesPanel.getPanel(), DEVICES);
        tabbedPane.add(vsimsPanel.getPanel(), VSIMS);
        tabbedPane.add(templatesPanel.getPanel(), TEMPLATES);
        // The license tab is added only when the brand setting is on; refreshMenuBar later adds or
        // removes it as that setting changes.
        if(Config.isSet(BrandSetting.ENABLE_LICENSING))
        {
            tabbedPane.add(licensePanel.getPanel(), LICENSES);
        }
        // Attached after the tabs are added, so the automatic selection of the first added tab
        // does not reach the listener while statusBar is still unset.
        tabbedPane.addChangeListener(new ViewActionListener());

        panel.add(tabbedPane, new GridBagConstraints(0, 1, 1, 1, 1, 1,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));

        statusBar = new PdmStatusBar();
        // Row 2 stretches horizontally only and keeps its natural height.
        panel.add(statusBar, new GridBagConstraints(0, 2, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

        // Registers the panel as a drop target handled by FileDropListener.
        new FileDrop(panel, null, new FileDropListener());
    }

    /**
     * Builds a fresh menu bar on each call, reading Config flags, the debug switch and the login
     * manager's BASELINE_ENABLED option at that moment, so refreshMenuBar can call it again after
     * settings change. Items that must follow login state go into stateSensitiveComponents. Items
     * left out of it, such as Exit, Help and most debug items, stay enabled while logged out.
     */
    private JMenuBar createMenuBar()
    {
        // True when SystemSetting.SYSPDM is not set. It gates the language item and the CSI
        // shutdown and process control debug items.
        boolean isSystemPdm = !Config.isSet(SystemSetting.SYSPDM);
        JMenuBar menuBar = new JMenuBar();

        // The set is cleared and refilled under its lock so that enableGui, which takes the same
        // lock, sees either the old set or the complete new one.
        synchronized(stateSensitiveComponents)
        {
            stateSensitiveComponents.clear();

            JMenu fileMenu = new JMenu(FILE);
            fileMenu.setMnemonic(KeyEvent.VK_F);
            FileMenuListener fileMenuListener = new FileMenuListener();

            // Site management menu item
            if(Config.isSet(SystemSetting.ENABLE_SITES))
            {
                JMenuItem siteManagementMenu = new JMenuItem(SITE_MANAGEMENT);
                siteManagementMenu.setMnemonic(KeyEvent.VK_M);
                siteManagementMenu.setAccelerator(KeyStroke.getKeyStroke(
                    KeyEvent.VK_M, ActionEvent.CTRL_MASK));
                siteManagementMenu.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        new SitesDialog(panel, model.getSiteManager()).
                            showDialog();
                    }
                });
                fileMenu.add(siteManagementMenu);
                // Site management follows login state and is offered only when ENABLE_SITES is
                // set; Ctrl+M opens the dialog.
                stateSensitiveComponents.add(siteManagementMenu);
                fileMenu.add(new JSeparator());
            }

            // File handling dialog
            JMenuItem fileHandlingMenu = new JMenuItem(FILE_HANDLING_DIALOG);
            fileHandlingMenu.addActionListener(menuListener);
            fileHandlingMenu.setMnemonic(KeyEvent.VK_H);
            fileHandlingMenu.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_H, ActionEvent.CTRL_MASK));
            stateSensitiveComponents.add(fileHandlingMenu);
            fileMenu.add(fileHandlingMenu);

            // Import menu
            JMenu importMenu = new JMenu(IMPORT_HEADER);
            importMenu.setMnemonic(KeyEvent.VK_I);
            // Disabling the Import menu itself keeps its items from being reached, so the items
            // are not listed individually.
            stateSensitiveComponents.add(importMenu);

            JMenuItem importVsimsMenu = new JMenuItem(IMPORT_VSIMS);
            importVsimsMenu.addActionListener(menuListener);
            importVsimsMenu.setMnemonic(KeyEvent.VK_V);
            importMenu.add(importVsimsMenu);

            JMenuItem importTemplatesMenu = new JMenuItem(IMPORT_TEMPLATES);
            importTemplatesMenu.addActionListener(menuListener);
            importTemplatesMenu.setMnemonic(KeyEvent.VK_T);
            importMenu.add(importTemplatesMenu);

            // Add's license import options
            if(Config.isSet(BrandSetting.ENABLE_LICENSING))
            {
                JMenuItem importLicensesMenu = new JMenuItem(IMPORT_LICENSES);
                importLicensesMenu.addActionListener(menuListener);
                importLicensesMenu.setMnemonic(KeyEvent.VK_L);
                importMenu.add(importLicensesMenu);
            }

            fileMenu.add(importMenu);

            // Delemit file handler components
            if(model.getLoginManager().hasOption(
                LicenseOption.BASELINE_ENABLED))
            {
                // The baseline entry, with Ctrl+B, is built only when the login manager reports
                // the BASELINE_ENABLED option at the time of this build.
                fileMenu.add(new JSeparator());

                JMenuItem baselineMenu = new JMenuItem(BASELINE);
                baselineMenu.setMnemonic(KeyEvent.VK_B);
                baselineMenu.addActionListener(menuListener);
                baselineMenu.setAccelerator(KeyStroke.getKeyStroke(
                    KeyEvent.VK_B, ActionEvent.CTRL_MASK));
                stateSensitiveComponents.add(baselineMenu);
                fileMenu.add(baselineMenu);
            }

            fileMenu.add(new JSeparator());

            // Exit pdm menu item
            JMenuItem exitMenu = new JMenuItem(EXIT);
            exitMenu.setMnemonic(KeyEvent.VK_X);
            exitMenu.addActionListener(fileMenuListener);
            // Alt+F4 triggers Exit through FileMenuListener.
            exitMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4,
                ActionEvent.ALT_MASK));
            fileMenu.add(exitMenu);

            menuBar.add(fileMenu);

            // Each view contributes its own menu. These are blanket-toggled with login state, and
            // activateView then enables only the menu of the active view.
            menuBar.add(devicesPanel.getMenu());
            stateSensitiveComponents.add(devicesPanel.getMenu());
            menuBar.add(vsimsPanel.getMenu());
            stateSensitiveComponents.add(vsimsPanel.getMenu());
            menuBar.add(templatesPanel.getMenu());
            stateSensitiveComponents.add(templatesPanel.getMenu());

            // License view menu
            if(Config.isSet(BrandSetting.ENABLE_LICENSING))
            {
                menuBar.add(licensePanel.getMenu());
                stateSensitiveComponents.add(licensePanel.getMenu());
            }

            // Kept in a field so that enableGui can toggle it directly as well as through the set.
            settingsMenu = new JMenu(OPTIONS_HEADER);
            stateSensitiveComponents.add(settingsMenu);
            settingsMenu.setMnemonic(KeyEvent.VK_S);
            menuBar.add(settingsMenu);

            JMenuItem settingsDialogMenu = new JMenuItem(SETTINGS_DIALOG);
            settingsDialogMenu.addActionListener(menuListener);
            settingsDialogMenu.setMnemonic(KeyEvent.VK_S);
            stateSensitiveComponents.add(settingsDialogMenu);
            settingsMenu.add(settingsDialogMenu);

            if(isSystemPdm)
            {
                JMenuItem languageDialogMenu = new JMenuItem(SETTINGS_LANGUAGE);
                languageDialogMenu.addActionListener(menuListener);
                stateSensitiveComponents.add(languageDialogMenu);
                settingsMenu.add(languageDialogMenu);
            }

            // The debug menu exists only when Config.isDebug is true. All of its items share
            // debugListener, and only Shutdown PMServer is state-sensitive.
            if(Config.isDebug() == true)
            {
                debugMenu = new JMenu("Debug");
                debugMenu.setMnemonic(KeyEvent.VK_B);
                DebugActionListener debugListener =
                    new DebugActionListener();

                JMenuItem menuLogViewer = new JMenuItem(OPEN_LOG_VIEWER);
                menuLogViewer.addActionListener(debugListener);
                menuLogViewer.setMnemonic(KeyEvent.VK_L);
                menuLogViewer.setAccelerator(KeyStroke.getKeyStroke(
                    KeyEvent.VK_L, ActionEvent.CTRL_MASK));
                debugMenu.add(menuLogViewer);

                JMenuItem menuSystemSettings = new JMenuItem(SYSTEM_SETTINGS);
                menuSystemSettings.addActionListener(debugListener);
                menuSystemSettings.setMnemonic(KeyEvent.VK_E);
                // The Pause key with no modifier opens the system settings dialog.
                menuSystemSettings.setAccelerator(KeyStroke.getKeyStroke(
                    KeyEvent.VK_PAUSE, 0));
                debugMenu.add(menuSystemSettings);

                JMenuItem menuBase64 = new JMenuItem(BASE64_ENCODE_DECODE);
                menuBase64.addActionListener(debugListener);
                menuBase64.setMnemonic(KeyEvent.VK_B);
                debugMenu.add(menuBase64);

                JMenuItem menuXml = new JMenuItem(XML_ENCODE_DECODE);
                menuXml.addActionListener(debugListener);
                menuXml.setMnemonic(KeyEvent.VK_B);
                debugMenu.add(menuXml);

                JMenuItem menuCreatePackage = new JMenuItem(CREATE_PACKAGE);
                menuCreatePackage.addActionListener(debugListener);
                menuCreatePackage.setMnemonic(KeyEvent.VK_C);
                debugMenu.add(menuCreatePackage);

                JMenuItem menuSimRemoteControl = new JMenuItem(
                    LAUNCH_DEVICE_SIMULATOR_REMOTE_CONTROL);
                menuSimRemoteControl.addActionListener(debugListener);
                menuSimRemoteControl.setMnemonic(KeyEvent.VK_R);
                debugMenu.add(menuSimRemoteControl);

                debugMenu.add(new JSeparator());

                JMenuItem menuShutdownPmbl = new JMenuItem(SHUTDOWN_PMBL);
                menuShutdownPmbl.addActionListener(debugListener);
                menuShutdownPmbl.setMnemonic(KeyEvent.VK_S);
                // Ctrl+Alt+Backspace triggers server shutdown. It is tracked as state-sensitive,
                // so it is disabled while logged out.
                menuShutdownPmbl.setAccelerator(KeyStroke.getKeyStroke(
                    KeyEvent.VK_BACK_SPACE, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK));
                stateSensitiveComponents.add(menuShutdownPmbl);
                debugMenu.add(menuShutdownPmbl);

                if(isSystemPdm)
                {
                    JMenuItem menuShutdownCsis = new JMenuItem(SHUTDOWN_CSIS);
                    menuShutdownCsis.addActionListener(debugListener);
                    menuShutdownCsis.setMnemonic(KeyEvent.VK_H);
                    debugMenu.add(menuShutdownCsis);

                    JMenuItem menuProcessControl = new JMenuItem(PROCESS_CONTROL);
                    menuProcessControl.addActionListener(debugListener);
                    menuProcessControl.setMnemonic(KeyEvent.VK_P);
                    debugMenu.add(menuProcessControl);
                }

                debugMenu.add(new JSeparator());

                JMenuItem menuWarning = new JMenuItem(GENERATE_WARNING);
                menuWarning.addActionListener(debugListener);
                menuWarning.setMnemonic(KeyEvent.VK_W);
                debugMenu.add(menuWarning);

                JMenuItem menuError = new JMenuItem(GENERATE_ERROR);
                menuError.addActionListener(debugListener);
                menuError.setMnemonic(KeyEvent.VK_E);
                debugMenu.add(menuError);

                JMenuItem menuException = new JMenuItem(GENERATE_EXCEPTION);
                menuException.addActionListener(debugListener);
                menuException.setMnemonic(KeyEvent.VK_X);
                debugMenu.add(menuException);

                JMenuItem menuFreeze = new JMenuItem(FREEZE_EDT);
                menuFreeze.addActionListener(debugListener);
                menuFreeze.setMnemonic(KeyEvent.VK_R);
                debugMenu.add(menuFreeze);

                debugMenu.add(new JSeparator());

                // Login/Logout is not state-sensitive, so it stays usable while logged out and can
                // start a login.
                JMenuItem menuConnectDisconnect =
                    new JMenuItem(CONNECT_DISCONNECT);
                menuConnectDisconnect.addActionListener(debugListener);
                menuConnectDisconnect.setMnemonic(KeyEvent.VK_O);
                debugMenu.add(menuConnectDisconnect);

                debugMenu.add(new JSeparator());

                JMenuItem menuCreateTranslationEnum =
                    new JMenuItem(CREATE_TRANSLATION_ENUM);
                menuCreateTranslationEnum.addActionListener(debugListener);
                debugMenu.add(menuCreateTranslationEnum);

                menuBar.add(debugMenu);
            }

            // The Help menu is never added to the state-sensitive set, so About is always
            // reachable.
            JMenu helpMenu = new JMenu(HELP);
            helpMenu.setMnemonic(KeyEvent.VK_H);
            menuBar.add(helpMenu);

            JMenuItem helpAboutMenu = new JMenuItem(OPEN_ABOUT);
            helpAboutMenu.setMnemonic(KeyEvent.VK_A);
            helpAboutMenu.addActionListener(helpListener);
            helpMenu.add(helpAboutMenu);
        }

        return menuBar;
    }

    public JPanel getPanel()
    {
        return panel;
    }

    /**
     * Compares the action command, which defaults to the item's label text, against the label
     * constants to choose a branch.
     */
    private final class FileMenuListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            if(e.getActionCommand() == IMPORT_SOFTWARE)
            {
                FileImportDialog.importSoftwareFiles(
                    panel, model.getSoftwareManager(),
                    model.getPackageManager());
            }
            else if(e.getActionCommand() == IMPORT_DEFINITION)
            {
                FileImportDialog.importDefinitionFiles(
                    panel, model.getDefinitionManager(),
                    model.getPackageManager());
            }
            else if(e.getActionCommand() == EXIT)
            {
                // With no registered listeners Exit does nothing. invokeLater defers each shutdown
                // call until the current menu event has finished.
                for(final ShutdownRequestListener listener : shutdownRequestListeners)
                {
                    // Notify each listener later on the EDT
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            listener.requestShutdown();
                        }
                    });
                }
            }
        }
    }

    /**
     * Dispatches the debug menu items by their label text. Each branch opens a tool dialog, calls
     * a model or process helper, or provokes a log entry, an exception or a stall.
     */
    private class DebugActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            if(e.getActionCommand() == OPEN_LOG_VIEWER)
            {
                LogPresenterDialog.displayDialog();
            }
            else if(e.getActionCommand() == SHUTDOWN_PMBL)
            {
                model.getShutdownManager().shutdown();
            }
            else if(e.getActionCommand() == SYSTEM_SETTINGS)
            {
                new SystemSettingsDialog(panel).showDialog();
            }
            else if(e.getActionCommand() == PROCESS_CONTROL)
            {
                new ProcessControlDialog(panel).showDialog();
            }
            else if(e.getActionCommand() == SHUTDOWN_CSIS)
            {
                ProcessTools.killCSIs();
            }
            else if(e.getActionCommand() == GENERATE_WARNING)
            {
                logger.warning("This is a manually generated warning");
            }
            else if(e.getActionCommand() == GENERATE_ERROR)
            {
                logger.severe("This is a manually generated error");
            }
            else if(e.getActionCommand() == GENERATE_EXCEPTION)
            {
                // Thrown on the event dispatch thread, so it propagates out of the menu event into
                // the EDT's uncaught exception handling.
                throw new RuntimeException(
                    "This is a manually generated runtime exception");
            }
            else if(e.getActionCommand() == FREEZE_EDT)
            {
                try
                {
                    // Sleeps on the EDT itself, so the whole GUI stops repainting and handling
                    // input for 2000 ms; an interrupt only ends the wait early.
                    Thread.sleep(2000);
                }
                catch(InterruptedException ex) {}
            }
            else if(e.getActionCommand() == BASE64_ENCODE_DECODE)
            {
                new Base64DecodeEncodeDialog(panel).showDialog();
            }
            else if(e.getActionCommand() == XML_ENCODE_DECODE)
            {
                new XmlEncodeDecodeDialog(panel).showDialog();
            }
            else if(e.getActionCommand() == CREATE_PACKAGE)
            {
                new CreatePackageDialog(panel,
                    model.getPackageManager()).showDialog();
            }
            else if(e.getActionCommand() == CONNECT_DISCONNECT)
            {
                // Toggles based on the last login state applied by enableGui rather than querying
                // the login manager.
                if(isConnected)
                {
                    model.getLoginManager().logout();
                }
                else
                {
                    model.getLoginManager().login();
                }
            }
            else if(e.getActionCommand() == CREATE_TRANSLATION_ENUM)
            {
                try
                {
                    CreateTranslationEnum.createEnumFile();
                    JOptionPane.showMessageDialog(
                        panel, "TRanslation enumeration recreated");
                }
                catch (IOException ex)
                {
                    // A failure is logged at INFO level, and the exception itself is shown to the
                    // user in a message box.
                    logger.log(Level.INFO,
                        "An error occured when creating the enum file", ex);
                    JOptionPane.showMessageDialog(panel, ex);
                }
            }
            else if(e.getActionCommand() == LAUNCH_DEVICE_SIMULATOR_REMOTE_CONTROL)
            {
                new SimulatorRemoteControlDialog(panel).showDialog();
            }
        }
    }

    /**
     * On each tab change this listener records the new title, enables that view's menu, shows that
     * view's selected row count and saves the title. views.get must find the title, so tab titles
     * and map keys have to stay identical strings.
     */
    private class ViewActionListener implements ChangeListener
    {
        public void stateChanged(ChangeEvent e)
        {
            activeView = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
            activateView();
            statusBar.setSelectionCount(((PdmMainPanel)views.get(activeView)).
                getSelectedRowCount());
            UserSettings.getInstance().setString(
                ACTIVE_VIEW_PROPERTY, activeView);
        }
    }

    /**
     * Handles the file, import, settings and baseline items by opening the matching dialog with
     * the managers it needs from the model.
     */
    private class EditActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            if(e.getActionCommand() == FILE_HANDLING_DIALOG)
            {
                new FileHandlerDialog(
                    panel,
                    model.getDefinitionManager(),
                    model.getSoftwareManager(),
                    model.getLanguageManager(),
                    model.getPhoneBookManager(),
                    model.getPackageManager(),
                    model.getUserFileManager(),
                    model.getBaselineManager(),
                    model.getParameterConversionManager()).showDialog();
            }
            else if(e.getActionCommand() == SETTINGS_DIALOG)
            {
                new ServerSettingsDialog(panel, model.getLoginManager(),
                    model.getSettingManager()).showDialog();
            }
            else if(e.getActionCommand() == SETTINGS_LANGUAGE)
            {
                new TranslationSelectionDialog(panel,
                    model.getTranslationManager()).
                    showDialog();
            }
            else if(e.getActionCommand() == IMPORT_VSIMS)
            {
                ImportHandling.showImportVsimDialog(panel,
                    model.getVsimManager(), model.getDefinitionManager());
            }
            else if(e.getActionCommand() == IMPORT_TEMPLATES)
            {
                ImportHandling.showImportTemplateDialog(panel,
                    model.getTemplateManager());
            }
            else if(e.getActionCommand() == IMPORT_LICENSES)
            {
                ImportHandling.showImportLicenseDialog(panel,
                    model.getDeviceLicenseManager());
            }
            else if(e.getActionCommand() == BASELINE)
            {
                // A boolean user setting chooses between two baseline dialogs that take the same
                // managers in a different argument order.
                if(UserSettings.getInstance().
                    getBoolean("com.ralvenex.pdmgui.presentation.baseline.alwaysUseAdvancedDialog"))
                {
                    new AdvancedBaselineDialog(
                        panel,
                        model.getBaselineManager(),
                        model.getDefinitionManager(),
                        model.getSoftwareManager(),
                        model.getLanguageManager(),
                        model.getTemplateManager(),
                        model.getVsimManager(),
                        model.getDeviceManager(),
                        model.getSettingManager(),
                        model.getPackageManager(),
                        model.getPhoneBookManager(),
                        model.getUserFileManager(),
                        model.getParameterConversionManager()).showDialog();
                }
                else
                {
                    new FancyBaselineDialog(
                        panel,
                        model.getBaselineManager(),
                        model.getDefinitionManager(),
                        model.getDeviceManager(),
                        model.getVsimManager(),
                        model.getSoftwareManager(),
                        model.getLanguageManager(),
                        model.getTemplateManager(),
                        model.getPackageManager(),
                        model.getSettingManager(),
                        model.getPhoneBookManager(),
                        model.getUserFileManager(),
                        model.getParameterConversionManager()).showDialog();
                }
            }
        }
    }

    /**
     * Opens the About box; the only item it is attached to is the Help menu entry.
     */
    private class HelpActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            if(e.getActionCommand() == OPEN_ABOUT)
            {
                new AboutBox(panel).showDialog();
            }
        }
    }

    /**
     * Sets every view and every state-sensitive component to the given state, then, only when
     * enabling, calls activateView. enableMenu therefore runs after the blanket pass has enabled
     * all view menus. When disabling, activateView is skipped, so all view menus stay disabled.
     */
    private void enableGui(boolean enable)
    {
        isConnected = enable;
        devicesPanel.setEnabled(enable);
        vsimsPanel.setEnabled(enable);
        templatesPanel.setEnabled(enable);
        // The license view is toggled even when its tab is not present in the pane.
        licensePanel.setEnabled(enable);
        settingsMenu.setEnabled(enable);
        synchronized(stateSensitiveComponents)
        {
            for(Component component : stateSensitiveComponents)
            {
                component.setEnabled(enable);
            }
        }
        if(enable)
        {
            activateView();
        }
    }

    /**
     * Calls enableMenu with true only for the view whose key equals activeView and with false for
     * all others, including the license view when its tab is hidden.
     */
    private void activateView()
    {
        for(Iterator it = views.keySet().iterator();it.hasNext();)
        {
            String view = (String)it.next();
            // This local variable shadows the panel field within the loop.
            PdmMainPanel panel =(PdmMainPanel)views.get(view);
            panel.enableMenu(view.equals(activeView));
        }
    }

    /**
     * Brings the license tab in line with ENABLE_LICENSING, replaces the menu bar in grid row 0
     * and reapplies the connection state, because newly built items start enabled. Example: while
     * logged out, licensing is switched on; the license tab is appended after the others, a new
     * bar is built, and enableGui(false) disables its state-sensitive items again.
     */
    private void refreshMenuBar()
    {
        if(Config.isSet(BrandSetting.ENABLE_LICENSING))
        {
            // Checking by title keeps repeated refreshes from adding a second license tab.
            if(getPaneIndex(LICENSES) < 0)
            {
                tabbedPane.add(licensePanel.getPanel(), LICENSES);
            }
        }
        else
        {
            tabbedPane.remove(licensePanel.getPanel());
        }
        panel.remove(menuBar);
        menuBar = createMenuBar();
        menuBar.setMinimumSize(menuBar.getPreferredSize());
        panel.add(menuBar, new GridBagConstraints(0, 0, 1, 1, 0, 0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
        // Re-lays out the panel after the old bar is removed and the new one added.
        panel.validate();
        enableGui(isConnected);
    }

    /**
     * Linear search of tab titles; returns -1 when no tab carries the given text.
     */
    private int getPaneIndex(String text)
    {
        for(int i = 0;i < tabbedPane.getTabCount();++i)
        {
            if(tabbedPane.getTitleAt(i).equals(text))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Casts the event source to Communication. With jobs pending, the first job's description
     * becomes the status text, and all descriptions are joined into one HTML string handed over
     * with the progress bar. For example, jobs "Load" and "Save" give
     * "<html>Load<br>Save<br></html>". With no jobs the status bar is cleared.
     */
    private class CommunicationStatusListener implements ModelObjectListener
    {
        public void modelObjectChanged(ModelObject o, Object type, Object data)
        {
            ArrayList<ServerJob> jobs =((Communication)o).getPendingJobs();

            if(jobs.size() > 0)
            {
                statusBar.setText(jobs.get(0).getDescription());

                StringBuffer descriptions = new StringBuffer();
                descriptions. append("<html>");
                for(ServerJob job : jobs)
                {
                    descriptions.append(job.getDescription());
                    descriptions.append("<br>");
                }
                descriptions.append("</html>");

                statusBar.enableProgressBar(true, descriptions.toString());
            }
            else
            {
                statusBar.clear();
            }
        }
    }

    /**
     * Ignores events whose type is not a LoginStatus. The GUI is enabled for LOGGED_IN and
     * disabled for every other status. LOGGED_OUT, PASSWORD_FAIL and COMMUNICATION_ERROR each set
     * a translated status text, while LOGGED_IN leaves the text as it was.
     */
    private class LoginListener implements ModelObjectListener
    {
        public void modelObjectChanged(ModelObject o, Object type, Object data)
        {
            if(type instanceof LoginManager.LoginStatus)
            {
                LoginManager.LoginStatus status =(LoginManager.LoginStatus)type;
                enableGui(status == LoginManager.LoginStatus.LOGGED_IN);
                switch(status)
                {
                    case LOGGED_IN:
                        break;
                    case LOGGED_OUT:
                        statusBar.setText(
                            Translator.translate(TranslationId.
                                MAIN_PNL_LOGIN_TXT_LOGGED_OUT));
                        break;
                    case PASSWORD_FAIL:
                        statusBar.setText(
                            Translator.translate(TranslationId.
                                MAIN_PNL_LOGIN_TXT_WRONG_USER));
                        break;
                    case COMMUNICATION_ERROR:
                        statusBar.setText(
                            Translator.translate(TranslationId.
                                MAIN_PNL_LOGIN_TXT_CONNECTING));
                        break;
                }
            }
        }
    }

    /**
     * Any Config property change rebuilds the menu bar and resyncs the license tab, whichever
     * property changed.
     */
    private class SettingsListener implements ModelObjectListener
    {
        public void modelObjectChanged(ModelObject o, Object type, Object data)
        {
            refreshMenuBar();
        }
    }

    /**
     * Deferred with invokeLater so the count is read after the current selection event has been
     * processed. Only a table that is showing, meaning one on the selected tab, updates the count.
     * The event source must be a JTable, because it is cast to one.
     */
    private class RowCountListener implements ListSelectionListener
    {
        public void valueChanged(final ListSelectionEvent e)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if(((Component)e.getSource()).isShowing())
                    {
                        statusBar.setSelectionCount(
                            ((JTable)e.getSource()).getSelectedRowCount());
                    }
                }
            });
        }
    }

    /**
     * Listeners added here are called when Exit is chosen.
     */
    public void addShutdownRequestListener(ShutdownRequestListener listener)
    {
        shutdownRequestListeners.add(listener);
    }

    /**
     * Sorts dropped files by name suffix into package, definition, software and export lists, then
     * starts one import per list and joins them into a single transaction.
     */
    private class FileDropListener implements FileDrop.Listener
    {
        public void filesDropped(File[] files)
        {
            List<File> packageList = new ArrayList<File>();
            List<File> definitionList = new ArrayList<File>();
            List<File> softwareList = new ArrayList<File>();
            List<File> exportList = new ArrayList<File>();

            Transaction joinedTransaction = new Transaction();

            // Each file is checked against every extension of every list, so a name that matches
            // several extensions lands in several lists, or twice in one. Names that match nothing
            // are skipped silently.
            for(File file : files)
            {
                for(String extension : FileImportDialog.PACKAGE_EXTENSIONS)
                {
                    if(file.getName().endsWith(extension))
                    {
                        packageList.add(file);
                    }
                }
                for(String extension : FileImportDialog.DEFINITION_EXTENSIONS)
                {
                    if(file.getName().endsWith(extension))
                    {
                        definitionList.add(file);
                    }
                }
                for(String extension : FileImportDialog.SOFTWARE_EXTENSIONS)
                {
                    if(file.getName().endsWith(extension))
                    {
                        softwareList.add(file);
                    }
                }
                // Both .tpl and .xcp files go to the export importer backed by the number and
                // template managers.
                if(file.getName().endsWith(".tpl"))
                {
                    exportList.add(file);
                }
                if(file.getName().endsWith(".xcp"))
                {
                    exportList.add(file);
                }
            }
            // When not logged in, the drop is ignored entirely.
            if(isConnected)
            {
                // If nothing was recognised, no imports are started and no listener is attached.
                if(packageList.size() + definitionList.size() +
                    softwareList.size() + exportList.size() == 0)
                {
                    return;
                }
                // All four imports are started even when some lists are empty, each receiving a
                // possibly empty array.
                Transaction pkgTransaction =
                    model.getPackageManager().importPackages(
                    packageList.toArray(new File[0]));
                Transaction definitionTransaction =
                    model.getDefinitionManager().importDefinitions(
                    definitionList.toArray(new File[0]));
                Transaction softwareTransaction =
                    model.getSoftwareManager().importSoftwares(
                    softwareList.toArray(new File[0]));
                Transaction exportTransaction = new PdmExportFileImporter(
                    model.getVsimManager(), model.getTemplateManager()).
                    importFiles(exportList.toArray(new File[0]));

                // The four transactions are joined into joinedTransaction, and a single
                // ImportListenerThread is attached to the joined result after the joining.
                new MultipleTransactionListener(joinedTransaction).addTransactions(
                    pkgTransaction, definitionTransaction, softwareTransaction,
                    exportTransaction);

                joinedTransaction.addListener(new ImportListenerThread(panel));
            }
        }
        /**
         * Returns true only when logged in and every file has a known suffix, so one unknown file
         * rejects the whole drop. For example, "a.tpl" with "b.xcp" is accepted. An empty array is
         * accepted when logged in, and filesDropped then returns early.
         */
        public boolean accept(File[] files)
        {
            if(isConnected)
            {
                for(File file : files)
                {
                    // Uses the same suffix checks as filesDropped; the two must stay in step, or
                    // an accepted drop could start no import.
                    boolean isKnownFileType = false;

                    for(String extension : FileImportDialog.PACKAGE_EXTENSIONS)
                    {
                        if(file.getName().endsWith(extension))
                        {
                            isKnownFileType = true;
                        }
                    }
                    for(String extension : FileImportDialog.DEFINITION_EXTENSIONS)
                    {
                        if(file.getName().endsWith(extension))
                        {
                            isKnownFileType = true;
                        }
                    }
                    for(String extension : FileImportDialog.SOFTWARE_EXTENSIONS)
                    {
                        if(file.getName().endsWith(extension))
                        {
                            isKnownFileType = true;
                        }
                    }
                    if(file.getName().endsWith(".tpl"))
                    {
                        isKnownFileType = true;
                    }
                    if(file.getName().endsWith(".xcp"))
                    {
                        isKnownFileType = true;
                    }

                    if(isKnownFileType == false)
                    {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    }
}

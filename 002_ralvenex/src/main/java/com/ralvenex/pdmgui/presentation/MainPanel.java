/*
 * Assembles the main window from a menu bar, a tabbed pane of data views and a status bar, and
 * keeps what is usable in step with the login status reported by the model. The constructor builds
 * everything, selects the tab stored in the user settings, registers listeners on the model's
 * communication, login and setting managers and on Config, and then starts with the GUI disabled.
 * Login events flow into enableGui, which switches the view panels and every component in
 * stateSensitiveComponents. Setting changes flow into refreshMenuBar, which rebuilds the menu bar
 * and reapplies that state. Tab changes store the active view and leave only its panel menu
 * enabled, and files dropped on the window are sorted by name suffix into one combined import
 * transaction.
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
import com.ralvenex.pdmgui.presentation.apps.AppsPanel;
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
import com.ralvenex.pdmgui.presentation.vsims.ParameterUpdateDialog;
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
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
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
 * MainPanel is the highlevel GUI view class for the system.
 *
 */
public class MainPanel
{
    /**
     * Shared by all instances; used by the debug menu to emit sample warning and error records and
     * to record a failed rebuild of the translation enumeration.
     */
    private static Logger           logger = Logger.getLogger( MainPanel.class.getName() );
    /**
     * User settings key under which the title of the last selected tab is stored, so the same view
     * is selected again on the next start.
     */
    private static final String     ACTIVE_VIEW_PROPERTY = "com.ralvenex.pdmgui.presentation.MainPanel.activeView";
    
    /**
     * Translated labels are resolved once, when the class is initialized. They also serve as the
     * action commands that the listeners below compare by reference, so each label must be this
     * exact String object.
     */
    private static final String     FILE = Translator.translate( TranslationId.MAIN_PNL_FILE );
    private static final String     EXIT = Translator.translate( TranslationId.MAIN_PNL_EXIT );

    /**
     * Tab titles carry a trailing space. The same strings are the tab titles, the keys of the
     * views map and the value stored under ACTIVE_VIEW_PROPERTY, so all three uses must keep them
     * identical.
     */
    private static final String     VSIMS = Translator.translate( TranslationId.MAIN_PNL_NUMBERS ) + " ";
    private static final String     DEVICES = Translator.translate( TranslationId.MAIN_PNL_DEVICES ) + " ";
    private static final String     TEMPLATES = Translator.translate( TranslationId.MAIN_PNL_TEMPLATES ) + " ";
    private static final String     LICENSES = Translator.translate( TranslationId.MAIN_PNL_LICENSES ) + " ";
    private static final String     APPS = Translator.translate( TranslationId.MAIN_PNL_APPS ) + " ";
    
    private static final String     FILE_HANDLING_DIALOG = Translator.translate( TranslationId.MAIN_PNL_FILE_HANDLING );
    private static final String     IMPORT_HEADER = Translator.translate( TranslationId.MAIN_PNL_IMPORT );
    private static final String     IMPORT_TEMPLATES = Translator.translate( TranslationId.MAIN_PNL_IMPORT_TEMPLATES );
    private static final String     IMPORT_VSIMS = Translator.translate( TranslationId.MAIN_PNL_IMPORT_NUMBERS );
    private static final String     IMPORT_LICENSES = Translator.translate( TranslationId.MAIN_PNL_IMPORT_LICENSES );
    private static final String     BASELINE = Translator.translate( TranslationId.MAIN_PNL_BASELINE );
    private static final String     SETTINGS_LANGUAGE = Translator.translate( TranslationId.MAIN_PNL_SELECT_LANGUAGE );
    private static final String     SITE_MANAGEMENT = Translator.translate( TranslationId.MAIN_PNL_SITE_MANAGEMENT );
    
    private static final String     OPTIONS_HEADER = Translator.translate( TranslationId.MAIN_PNL_OPTIONS );
    private static final String     SETTINGS_DIALOG = Translator.translate( TranslationId.MAIN_PNL_PREFERENCES );

    private static final String     HELP = Translator.translate( TranslationId.MAIN_PNL_HELP );
    private static final String     OPEN_ABOUT = Translator.translate( TranslationId.MAIN_PNL_ABOUT );
    
    private static final String     IMPORT_SOFTWARE = "Software...";
    private static final String     IMPORT_DEFINITION = "Definition...";
    
    /**
     * Debug menu labels are fixed English text rather than translations, and like the translated
     * labels they are the action commands that DebugActionListener tests.
     */
    private static final String     OPEN_LOG_VIEWER = "Log viewer";
    private static final String     SHUTDOWN_PMBL = "Shutdown PMServer";
    private static final String     SHUTDOWN_CSIS = "Shutdown CSIs";
    private static final String     SYSTEM_SETTINGS = "System settings";
    private static final String     PROCESS_CONTROL = "Process control";
    private static final String     CONNECT_DISCONNECT = "Login/Logout";
    private static final String     GENERATE_WARNING = "Generate warning";
    private static final String     GENERATE_ERROR = "Generate error";
    private static final String     GENERATE_EXCEPTION = "Generate exception";
    private static final String     FREEZE_EDT = "Freeze EDT for 2 seconds";
    private static final String     BASE64_ENCODE_DECODE = "Base64 Encode/Decode";
    private static final String     XML_ENCODE_DECODE = "XML Encode/Decode";
    private static final String     CREATE_PACKAGE = "Create package...";
    private static final String     CREATE_TRANSLATION_ENUM = "Recreate translation enum";
    private static final String     LAUNCH_DEVICE_SIMULATOR_REMOTE_CONTROL = "Launch simulator remote control";
    private static final String     LAUNCH_PARAMETER_UPDATE_DIALOG = "Open parameter update listener";
    
    /**
     * Notified when the Exit item is chosen, each listener through its own invokeLater call.
     */
    private ArrayList<ShutdownRequestListener>shutdownRequestListeners;
    private JPanel                  panel;
    private PdmStatusBar            statusBar;
    private JTabbedPane             tabbedPane;
    private JMenuBar                menuBar;
    private JMenu                   settingsMenu;
    private JMenu                   debugMenu;
    /**
     * Maps each tab title to the panel shown under it. It holds all five views, including any
     * whose tab Config kept out, so activateView still disables the menus of those views.
     */
    private HashMap<String,PdmMainPanel> views;
    /**
     * Components that may be used only while logged in. createMenuBar clears and refills the set
     * and enableGui walks it, both while holding the set's monitor.
     */
    private HashSet<Component>      stateSensitiveComponents;
    /**
     * Title of the selected tab. It is read from user settings in build, reset by selectTab when
     * no tab matches, and updated by ViewActionListener on every tab change.
     */
    private String                  activeView;
    private MainStatusPanel         mainStatusPanel;
    private VsimPanel               vsimsPanel;
    private TemplatesPanel          templatesPanel;
    private DevicesPanel            devicesPanel;
    private LicensePanel            licensePanel;
    private AppsPanel               appsPanel;
    private Model                   model;
    private EditActionListener      menuListener;
    private HelpActionListener      helpListener;
    /**
     * Mirrors the last value passed to enableGui, so it is true only after a LOGGED_IN status.
     * refreshMenuBar, the debug login toggle and both file drop handlers read it.
     */
    private boolean                 isConnected;
    
    public MainPanel( final Model model )
    {
        // The collections must exist before build runs, because build and createMenuBar fill them.
        this.model = model;
        shutdownRequestListeners = new ArrayList<ShutdownRequestListener>();
        views = new HashMap<String,PdmMainPanel>();
        stateSensitiveComponents = new HashSet<Component>();
        isConnected = false;
        
        // build must come first: it creates the tab pane and reads activeView from the user
        // settings, and enableGui further down needs settingsMenu and the view panels that build
        // creates.
        build();
        // The tab change listener is already registered, so moving away from the first tab here
        // also stores the view, enables its menu and updates the selection count.
        selectTab( activeView );
        
        // Pending server jobs are shown in the status bar, and login status changes enable or
        // disable the GUI.
        model.getCommunication().addListener( new CommunicationStatusListener() );
        model.getLoginManager().addListener( new LoginListener() );
        // Any Config property change rebuilds the menu bar through SettingsListener.
        Config.addPropertyListener( new SettingsListener() );
        // Changes reported by the setting manager also rebuild the menu bar, because createMenuBar
        // reads settings and license options each time it runs.
        model.getSettingManager().addListener( new ModelObjectListener()
        {
            public void modelObjectChanged( final ModelObject source
                                           ,final Object param
                                           ,final Object paramValue )
            {
                MainPanel.this.refreshMenuBar();
            }
        } );
        
        // The GUI stays disabled until the login manager reports LOGGED_IN; this call also resets
        // isConnected to false.
        enableGui( false );
    }
    
    /**
     * Selects the first tab whose title equals tabname. If no tab matches, the first tab is
     * selected and activeView is set to its title. For example, when the stored view is the
     * licenses tab but ENABLE_LICENSING is off, that tab was never added, so the devices tab is
     * selected and activeView becomes its title.
     */
    private void selectTab( final String tabname )
    {
        for( int index = 0; index < tabbedPane.getTabCount(); index++ )
        {
            if( tabbedPane.getTitleAt( index ).equals( tabname ) )
            {
                // Returning here keeps the fallback below from overriding a match.
                tabbedPane.setSelectedIndex( index );
                return;
            }
        }
        
        tabbedPane.setSelectedIndex( 0 );
        activeView = tabbedPane.getTitleAt( 0 );
    }
    
    /**
     * Creates the five views, wires their cross-navigation, and lays out the menu bar, tabs and
     * status bar. The panels must exist before the views map, the navigation listeners, the menu
     * bar and the tabs refer to them, because createMenuBar asks each panel for its menu.
     */
    private void build()
    {
        menuListener = new EditActionListener();
        helpListener = new HelpActionListener();
        
        // The panel obtained from the status panel is handed to the devices, vsims, templates and
        // apps views, so those views share one status panel instance.
        mainStatusPanel = new MainStatusPanel( model.getLogManager() );
        
        // Create all views
        devicesPanel = new DevicesPanel
                          ( model.getLoginManager()
                           ,model.getDeviceManager()
                           ,model.getVsimManager()
                           ,model.getDefinitionManager()
                           ,model.getSoftwareManager()
                           ,model.getLanguageManager()
                           ,model.getPhoneBookManager()
                           ,model.getPackageManager()
                           ,model.getBaselineManager()
                           ,model.getTemplateManager()
                           ,model.getGenericFileManager()
                           ,model.getAppManager()
                           ,model.getLogManager()
                           ,mainStatusPanel.GetPanel() );
        
        // Each view receives only the model managers it works with; every view takes them from the
        // same Model, so all views see the same manager objects.
        vsimsPanel = new VsimPanel( model.getVsimManager()
                                   ,model.getTemplateManager()
                                   ,model.getDefinitionManager()
                                   ,model.getDeviceManager()
                                   ,model.getSiteManager()
                                   ,model.getBaselineManager()
                                   ,mainStatusPanel.GetPanel() );
        
        templatesPanel = new TemplatesPanel
                             ( model.getVsimManager()
                              ,model.getTemplateManager()
                              ,model.getBaselineManager()
                              ,model.getDefinitionManager()
                              ,mainStatusPanel.GetPanel() );
        
        licensePanel = new LicensePanel
                             ( model.getLoginManager()
                              ,model.getDeviceLicenseManager()
                              ,model.getDefinitionManager() );
        
        appsPanel = new AppsPanel
                             ( model.getAppManager()
                              ,model.getDeviceManager()
                              ,model.getDefinitionManager()
                              ,model.getBaselineManager()
                              ,mainStatusPanel.GetPanel() );
        
        // Outline the views in the <views> attribute
        views.put( DEVICES, devicesPanel );
        // The map keys are the tab titles, which lets ViewActionListener look up a panel from the
        // selected title and lets activateView match views against activeView.
        views.put( VSIMS, vsimsPanel );
        views.put( APPS, appsPanel );
        views.put( TEMPLATES, templatesPanel );
        views.put( LICENSES, licensePanel );
        
        // Register for select request from VsimPanel
        vsimsPanel.addSelectDeviceRequestListener( new SelectDeviceRequestListener()
        {
            // A device request from the vsim view switches to the devices tab here. The devices
            // panel's own SelectDeviceListener, registered next, is also handed these requests and
            // handles the selection of the device.
            public void selectDeviceRequest( final String deviceName, final String softwareName )
            {
                MainPanel.this.selectTab( DEVICES );
            }
        } );

        // The devices panel's inner listener is created against that panel instance, so requests
        // reach the same devices panel that is shown in the tab.
        vsimsPanel.addSelectDeviceRequestListener( devicesPanel.new SelectDeviceListener() );
        
        // Register for select request from DevicePanel
        devicesPanel.addSelectVsimRequestListener( new SelectVsimRequestListener()
        {
            public void selectVsimRequest( final long vsimId )
            {
                // A vsim request from the devices view switches to the vsims tab here; the vsim
                // panel's inner SelectVsimListener, registered next, is also handed these requests
                // and handles the selection.
                MainPanel.this.selectTab( VSIMS );
            }
        } );
        
        devicesPanel.addSelectVsimRequestListener( vsimsPanel.new SelectVsimListener() );
        
        // Register a common listener to be notified about table row selections
        RowCountListener rowCountListener = new RowCountListener();
        
        // One shared listener receives row selection changes from the tables of all five views and
        // reports the count only for the table that is showing.
        devicesPanel.addListSelectionListener( rowCountListener );
        vsimsPanel.addListSelectionListener( rowCountListener );
        templatesPanel.addListSelectionListener( rowCountListener );
        licensePanel.addListSelectionListener( rowCountListener );
        appsPanel.addListSelectionListener( rowCountListener );
        
        // Build up the main panel
        panel = new JPanel( new GridBagLayout() );
        
        // Get active view from the persistent user settings
        activeView = UserSettings.getInstance().getString( ACTIVE_VIEW_PROPERTY, DEVICES );
        
        menuBar = createMenuBar();
        // Pinning the minimum size to the preferred size keeps GridBagLayout from squeezing the
        // menu bar when the window gets smaller than the preferred layout.
        menuBar.setMinimumSize( menuBar.getPreferredSize() );
        // Grid row 0 holds the menu bar with no weight, so extra space goes to the tabs below;
        // refreshMenuBar replaces it with these same constraints.
        panel.add( menuBar, new GridBagConstraints( 0,0,   1,1,   0.0,0.0,   GridBagConstraints.CENTER,   GridBagConstraints.BOTH,   new Insets( 0,0,0,0 ), 0,0 ) );
        
        // Tabbed pane for alternative views
        int index = 0;
        tabbedPane = new JTabbedPane();
        tabbedPane.setMinimumSize( new Dimension( 450,200 ) );
        // index follows the position of the tab just added, because setIconAt needs that position
        // and the apps tab is optional. With apps disabled the templates tab lands at index 2;
        // with apps enabled it lands at index 3.
        tabbedPane.add( devicesPanel.getPanel(), DEVICES );
        tabbedPane.setIconAt( index++, new ImageIcon( MainPanel.class.getResource( "/com/ralvenex/pdmgui/presentation/images/tab_devices.png" )));
        tabbedPane.add( vsimsPanel.getPanel(), VSIMS );
        tabbedPane.setIconAt( index++, new ImageIcon( MainPanel.class.getResource( "/com/ralvenex/pdmgui/presentation/images/tab_vsims.png" )));
        // The apps tab needs both SYSPDM and ENABLE_APPS. createMenuBar guards the apps menu with
        // the same condition, so the tab and its menu appear together.
        if ( Config.isSet( SystemSetting.SYSPDM ) 
             &&  Config.isSet( BrandSetting.ENABLE_APPS ))
        {
            tabbedPane.add( appsPanel.getPanel(), APPS );
            tabbedPane.setIconAt( index++, new ImageIcon( MainPanel.class.getResource( "/com/ralvenex/pdmgui/presentation/images/tab_apps.png" )));
        }
        tabbedPane.add( templatesPanel.getPanel(), TEMPLATES );
        tabbedPane.setIconAt( index++, new ImageIcon( MainPanel.class.getResource( "/com/ralvenex/pdmgui/presentation/images/tab_templates.png" )));
        // The licenses tab is added only when ENABLE_LICENSING is set; refreshMenuBar adds or
        // removes it later when that setting changes.
        if ( Config.isSet( BrandSetting.ENABLE_LICENSING ))
        {
            tabbedPane.add( licensePanel.getPanel(), LICENSES );
            tabbedPane.setIconAt( index++, new ImageIcon( MainPanel.class.getResource( "/com/ralvenex/pdmgui/presentation/images/tab_licenses.png" )));
        }
        // Registered after the tabs are added. Adding the first tab selects it, which would
        // otherwise run the listener before statusBar exists.
        tabbedPane.addChangeListener( new ViewActionListener() );
        // Row 1 takes all extra width and height, so resizing the window resizes the selected
        // view.
        panel.add( tabbedPane, new GridBagConstraints( 0,1,   1,1,   1.0,1.0,   GridBagConstraints.CENTER,   GridBagConstraints.BOTH,   new Insets( 2,0,0,0 ), 0,0 ) );
        
        // Statusbar
        statusBar = new PdmStatusBar();
        // Row 2 stretches the status bar horizontally only and keeps its preferred height.
        panel.add( statusBar,  new GridBagConstraints( 0,2,   1,1,   1.0,0.0,   GridBagConstraints.CENTER,   GridBagConstraints.HORIZONTAL,   new Insets( 0,0,0,0 ), 0,0 ) );
        
        // Create the drop target panel for dropping files on the main panel
        new FileDrop( panel, null, new FileDropListener() );
    }
    
    /**
     * Builds the menubar, and complement the panels with their own menus
     */
    private JMenuBar createMenuBar()
    {
        JMenuBar menuBar;
        JMenu    menu;
        // The language selection item and the debug items for shutting down CSIs and for process
        // control are offered only when SYSPDM is not set.
        boolean  useExternTranslation = !Config.isSet( SystemSetting.SYSPDM );
        
        menuBar = new JMenuBar();
        
        // The set is cleared and refilled under its own lock, so enableGui never walks a
        // half-built set. Components from a previous menu bar drop out and are no longer switched.
        synchronized( stateSensitiveComponents )
        {
            stateSensitiveComponents.clear();
            
            // File
            menu = new JMenu( FILE );
            menu.setMnemonic( KeyEvent.VK_F );
            FileMenuListener fileMenuListener = new FileMenuListener();
            
            // The sites item and its separator exist only when ENABLE_SITES is set. Its action
            // opens a new SitesDialog on every use.
            if ( Config.isSet( SystemSetting.ENABLE_SITES ))
            {
                JMenuItem sitesItem;
                sitesItem = new JMenuItem( SITE_MANAGEMENT );
                sitesItem.setMnemonic( KeyEvent.VK_M );
                sitesItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_M, ActionEvent.CTRL_MASK ));
                sitesItem.addActionListener(
                    new ActionListener()
                    {
                        public void actionPerformed( final ActionEvent ev )
                        {
                            new SitesDialog( panel, model.getSiteManager() ).showDialog();
                        }
                    }
                );
                menu.add( sitesItem );
                // Registered as state-sensitive, so the item is disabled while logged out.
                stateSensitiveComponents.add( sitesItem );
                menu.add( new JSeparator() );
            }
            
            // Ctrl+H opens the file handling dialog, which EditActionListener selects by comparing
            // against this item's label.
            JMenuItem fileHanlingDialog = new JMenuItem( FILE_HANDLING_DIALOG );
            fileHanlingDialog.addActionListener( menuListener );
            fileHanlingDialog.setMnemonic( KeyEvent.VK_H );
            fileHanlingDialog.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_H, ActionEvent.CTRL_MASK ) );
            stateSensitiveComponents.add( fileHanlingDialog );
            menu.add( fileHanlingDialog );
           
            // File|Import menulistener
            JMenu menuImport = new JMenu( IMPORT_HEADER );
            menuImport.setMnemonic( KeyEvent.VK_I );
            // The whole import submenu is switched as one component, so the items inside it need
            // no registration of their own.
            stateSensitiveComponents.add( menuImport );
            JMenuItem menuItemImport;
            
            menuItemImport = new JMenuItem( IMPORT_VSIMS );
            menuItemImport.addActionListener( menuListener );
            menuItemImport.setMnemonic( KeyEvent.VK_V );
            menuImport.add( menuItemImport );
            
            menuItemImport = new JMenuItem( IMPORT_TEMPLATES );
            menuItemImport.addActionListener( menuListener );
            menuItemImport.setMnemonic( KeyEvent.VK_T );
            menuImport.add( menuItemImport );
            
            // Importing licenses is offered only when licensing is enabled, matching the presence
            // of the licenses tab.
            if ( Config.isSet( BrandSetting.ENABLE_LICENSING ))
            {
                menuItemImport = new JMenuItem( IMPORT_LICENSES );
                menuItemImport.addActionListener( menuListener );
                menuItemImport.setMnemonic( KeyEvent.VK_L );
                menuImport.add( menuItemImport );
            }
            
            menu.add( menuImport );
            
            // Baseline
            if ( model.getLoginManager().hasOption( LicenseOption.BASELINE_ENABLED ))
            {
                // The baseline item depends on a license option held by the login manager. That
                // option is read only when the menu bar is built, so a change shows up after the
                // next rebuild through refreshMenuBar.
                menu.add( new JSeparator() );
                
                JMenuItem baselineMenuItem = new JMenuItem( BASELINE );
                baselineMenuItem.setMnemonic( KeyEvent.VK_B );
                baselineMenuItem.addActionListener( menuListener );
                baselineMenuItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_B, ActionEvent.CTRL_MASK ) );
                stateSensitiveComponents.add( baselineMenuItem );
                menu.add( baselineMenuItem );
            }
            
            // Close application
            menu.add( new JSeparator() );
            // The exit item is not state-sensitive, so the application can be closed while logged
            // out.
            JMenuItem exitMenuItem = new JMenuItem( EXIT );
            exitMenuItem.setMnemonic( KeyEvent.VK_X );
            exitMenuItem.addActionListener( fileMenuListener );
            exitMenuItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_F4, ActionEvent.ALT_MASK ));
            menu.add( exitMenuItem );
            menuBar.add( menu );
            
            // PANEL MENUS
            // Devices
            menuBar.add( devicesPanel.getMenu() );
            // Each panel menu is disabled while logged out. When logged in, enableGui first
            // enables all of them and then activateView leaves only the active view's menu
            // enabled.
            stateSensitiveComponents.add( devicesPanel.getMenu() );
            
            // Vsim
            menuBar.add( vsimsPanel.getMenu() );
            stateSensitiveComponents.add( vsimsPanel.getMenu() );
            
            // Apps
            if ( Config.isSet( SystemSetting.SYSPDM ) 
                 &&  Config.isSet( BrandSetting.ENABLE_APPS ))
            {
                menuBar.add( appsPanel.getMenu() );
                stateSensitiveComponents.add( appsPanel.getMenu() );
            }
            
            // Template
            menuBar.add( templatesPanel.getMenu() );
            stateSensitiveComponents.add( templatesPanel.getMenu() );
            
            // Licenses
            if( Config.isSet( BrandSetting.ENABLE_LICENSING ) )
            {
                menuBar.add( licensePanel.getMenu() );
                stateSensitiveComponents.add( licensePanel.getMenu() );
            }
            
            // SERVER_SETTINGS
            settingsMenu = new JMenu( OPTIONS_HEADER );
            // The options menu is both in the set and switched directly by enableGui; it is kept
            // in a field for that direct call.
            stateSensitiveComponents.add( settingsMenu );
            settingsMenu.setMnemonic( KeyEvent.VK_S );
            menuBar.add( settingsMenu );
            
            // Server settings
            if ( ServerSettingsDialog.haveSettings() )
            {
                // The preferences item is added only when ServerSettingsDialog.haveSettings()
                // reports there is something to edit.
                JMenuItem menuItemSettings = new JMenuItem( SETTINGS_DIALOG );
                menuItemSettings.addActionListener( menuListener );
                menuItemSettings.setMnemonic( KeyEvent.VK_S );
                stateSensitiveComponents.add(  menuItemSettings );
                settingsMenu.add( menuItemSettings );
            }

            // Translation settings
            if ( useExternTranslation )
            {
                // Opens the language selection dialog; EditActionListener selects it by its label.
                JMenuItem menuItemSettings = new JMenuItem( SETTINGS_LANGUAGE );
                menuItemSettings.addActionListener( menuListener );
                stateSensitiveComponents.add( menuItemSettings );
                settingsMenu.add( menuItemSettings );
            }
            
            // DEBUG
            if( Config.isDebug() )
            {
                // The debug menu is built only when Config.isDebug() is true and is recreated with
                // every menu bar. None of its items is state-sensitive except the server shutdown
                // item, so the rest stays usable while logged out.
                debugMenu = new JMenu( "Debug" );
                debugMenu.setMnemonic( KeyEvent.VK_B );
                DebugActionListener debugMenuAdapter = new DebugActionListener();
                JMenuItem menuItem;
                
                menuItem = new JMenuItem( OPEN_LOG_VIEWER );
                menuItem.addActionListener( debugMenuAdapter );
                menuItem.setMnemonic( KeyEvent.VK_L );
                menuItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_L, ActionEvent.CTRL_MASK ));
                debugMenu.add( menuItem );
                
                menuItem = new JMenuItem( SYSTEM_SETTINGS );
                menuItem.addActionListener( debugMenuAdapter );
                menuItem.setMnemonic( KeyEvent.VK_E );
                // Pause opens the system settings dialog without any modifier key.
                menuItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_PAUSE, 0 ));
                debugMenu.add( menuItem );
                
                menuItem = new JMenuItem( BASE64_ENCODE_DECODE );
                menuItem.addActionListener( debugMenuAdapter );
                menuItem.setMnemonic( KeyEvent.VK_B );
                debugMenu.add( menuItem );
                
                menuItem = new JMenuItem( XML_ENCODE_DECODE );
                menuItem.addActionListener( debugMenuAdapter );
                menuItem.setMnemonic( KeyEvent.VK_B );
                debugMenu.add( menuItem );
                
                menuItem = new JMenuItem( CREATE_PACKAGE );
                menuItem.addActionListener( debugMenuAdapter );
                menuItem.setMnemonic( KeyEvent.VK_C );
                debugMenu.add( menuItem );
                
                menuItem = new JMenuItem( LAUNCH_DEVICE_SIMULATOR_REMOTE_CONTROL );
                menuItem.addActionListener( debugMenuAdapter );
                menuItem.setMnemonic( KeyEvent.VK_R );
                debugMenu.add( menuItem );
                
                debugMenu.add( new JSeparator() );
                
                menuItem = new JMenuItem( SHUTDOWN_PMBL );
                menuItem.addActionListener( debugMenuAdapter );
                menuItem.setMnemonic( KeyEvent.VK_S );
                // Ctrl+Alt+Backspace triggers the server shutdown; the item is state-sensitive, so
                // the shortcut has no effect while logged out.
                menuItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_BACK_SPACE, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK ));
                stateSensitiveComponents.add( menuItem );
                debugMenu.add( menuItem );
                
                // The items for shutting down CSIs and for process control are added only when
                // SYSPDM is not set.
                if( useExternTranslation )
                {
                    menuItem = new JMenuItem( SHUTDOWN_CSIS );
                    menuItem.addActionListener( debugMenuAdapter );
                    menuItem.setMnemonic( KeyEvent.VK_H );
                    debugMenu.add( menuItem );
                    
                    menuItem = new JMenuItem( PROCESS_CONTROL );
                    menuItem.addActionListener( debugMenuAdapter );
                    menuItem.setMnemonic( KeyEvent.VK_P );
                    debugMenu.add( menuItem );
                }
                
                debugMenu.add( new JSeparator() );
                menuItem = new JMenuItem( GENERATE_WARNING );
                menuItem.addActionListener( debugMenuAdapter );
                menuItem.setMnemonic( KeyEvent.VK_W );
                debugMenu.add( menuItem );
                menuItem = new JMenuItem( GENERATE_ERROR );
                menuItem.addActionListener( debugMenuAdapter );
                menuItem.setMnemonic( KeyEvent.VK_E );
                debugMenu.add( menuItem );
                menuItem = new JMenuItem( GENERATE_EXCEPTION );
                menuItem.addActionListener( debugMenuAdapter );
                menuItem.setMnemonic( KeyEvent.VK_X );
                debugMenu.add( menuItem );
                menuItem = new JMenuItem( FREEZE_EDT );
                menuItem.addActionListener( debugMenuAdapter );
                menuItem.setMnemonic( KeyEvent.VK_R );
                debugMenu.add( menuItem );
                
                debugMenu.add( new JSeparator() );
                // Toggles between logging in and logging out, depending on isConnected.
                menuItem = new JMenuItem( CONNECT_DISCONNECT );
                menuItem.addActionListener( debugMenuAdapter );
                menuItem.setMnemonic( KeyEvent.VK_O );
                debugMenu.add( menuItem );
                
                
                debugMenu.add( new JSeparator() );                
                menuItem = new JMenuItem( CREATE_TRANSLATION_ENUM );
                menuItem.addActionListener( debugMenuAdapter );
                debugMenu.add( menuItem );
                
                menuItem = new JMenuItem( LAUNCH_PARAMETER_UPDATE_DIALOG );
                menuItem.addActionListener( debugMenuAdapter );
                debugMenu.add( menuItem );
    
                menuBar.add( debugMenu );
            }
            
            // HELP
            JMenu helpMenu = new JMenu( HELP );
            // The help menu is not state-sensitive, so the about box stays reachable while logged
            // out.
            helpMenu.setMnemonic( KeyEvent.VK_H );
            menuBar.add( helpMenu );
            
            JMenuItem helpAboutDialog = new JMenuItem( OPEN_ABOUT );
            helpAboutDialog.setMnemonic( KeyEvent.VK_A );
            helpAboutDialog.addActionListener( helpListener );
            helpMenu.add( helpAboutDialog );
        }
        
        // The caller must place the returned bar in the panel; build and refreshMenuBar both do
        // this at grid row 0.
        return menuBar;
    }

    public JPanel getPanel()
    {
        return panel;
    }

    /**
     * Dispatches by comparing the action command with label constants by reference. A menu item
     * without an explicit command returns its text, which is the constant object passed to its
     * constructor, so the comparison holds for items created with these constants.
     */
    private final class FileMenuListener implements ActionListener
    {
        public void actionPerformed( ActionEvent ev )
        {
            if( ev.getActionCommand() == IMPORT_SOFTWARE )
            {
                FileImportDialog.importSoftwareFiles( panel, model.getSoftwareManager(), model.getPackageManager() );
            }
            else if ( ev.getActionCommand() == IMPORT_DEFINITION )
            {
                FileImportDialog.importDefinitionFiles( panel, model.getDefinitionManager(), model.getPackageManager() );
            }
            else if( ev.getActionCommand() == EXIT )
            {
                // Each shutdown listener is queued separately with invokeLater, so all of them run
                // after the current menu event has finished, in the order they were registered.
                for( final ShutdownRequestListener listener : shutdownRequestListeners )
                {
                    SwingUtilities.invokeLater( new Runnable()
                    {
                        public void run()
                        {
                            listener.requestShutdown();
                        }
                    }
                    );
                }
            }
        }
    }
    
    /**
     * Runs the debug menu actions, dispatching by reference comparison of the action command with
     * the untranslated label constants.
     */
    private class DebugActionListener implements ActionListener
    {
        public void actionPerformed( ActionEvent ev )
        {
            if( ev.getActionCommand() == OPEN_LOG_VIEWER )
            {
                LogPresenterDialog.displayDialog();
            }
            else if( ev.getActionCommand() == SHUTDOWN_PMBL )
            {
                // Asks the model's shutdown manager to shut down the server side.
                model.getShutdownManager().shutdown();
            }
            else if( ev.getActionCommand() == SYSTEM_SETTINGS )
            {
                new SystemSettingsDialog( panel ).showDialog();
            }
            else if( ev.getActionCommand() == PROCESS_CONTROL )
            {
                new ProcessControlDialog( panel ).showDialog();
            }
            else if( ev.getActionCommand() == SHUTDOWN_CSIS )
            {
                ProcessTools.killCSIs();
            }
            else if( ev.getActionCommand() == GENERATE_WARNING )
            {
                logger.warning( "This is a manually generated warning" );
            }
            else if( ev.getActionCommand() == GENERATE_ERROR )
            {
                logger.severe( "This is a manually generated error" );
            }
            else if( ev.getActionCommand() == GENERATE_EXCEPTION )
            {
                // The exception propagates out of actionPerformed on the event dispatch thread,
                // which lets the handling of uncaught exceptions be tried by hand.
                throw new RuntimeException( "This is a manually generated runtime exception" );
            }
            else if( ev.getActionCommand() == FREEZE_EDT )
            {
                try
                {
                    // Sleeps on the event dispatch thread, so the whole GUI stops repainting and
                    // handling input for 2000 ms.
                    Thread.sleep( 2000 );
                }
                catch( InterruptedException e )
                {
                    // Ignore
                }
            }
            else if( ev.getActionCommand() == BASE64_ENCODE_DECODE )
            {
                Base64DecodeEncodeDialog dialog = new Base64DecodeEncodeDialog( panel );
                dialog.showDialog();
            }
            else if( ev.getActionCommand() == XML_ENCODE_DECODE )
            {
                XmlEncodeDecodeDialog dialog = new XmlEncodeDecodeDialog( panel );
                dialog.showDialog();
            }
            else if( ev.getActionCommand() == CREATE_PACKAGE )
            {
                CreatePackageDialog dialog = new CreatePackageDialog( panel, model.getPackageManager() );
                dialog.showDialog();
            }
            else if( ev.getActionCommand() == CONNECT_DISCONNECT )
            {
                // isConnected decides the direction: when connected it logs out, otherwise it logs
                // in. The GUI itself changes only when LoginListener receives the resulting
                // status.
                if( isConnected )
                {
                    model.getLoginManager().logout();
                }
                else
                {
                    model.getLoginManager().login();
                }
            }
            else if( ev.getActionCommand() == CREATE_TRANSLATION_ENUM )
            {
                try
                {
                    CreateTranslationEnum.createEnumFile();
                    JOptionPane.showMessageDialog( panel, "TRanslation enumeration recreated" );
                }
                catch( IOException ex )
                {
                    // A failure is logged at INFO level and the exception is shown to the user in
                    // a message box.
                    logger.log( Level.INFO, "An error occured when creating the enum file", ex );
                    JOptionPane.showMessageDialog( panel, ex );
                }
            }
            else if( ev.getActionCommand() == LAUNCH_DEVICE_SIMULATOR_REMOTE_CONTROL )
            {
                new SimulatorRemoteControlDialog( panel ).showDialog();
            }
            else if( ev.getActionCommand() == LAUNCH_PARAMETER_UPDATE_DIALOG )
            {
                // This dialog receives no parent component, unlike the other dialogs opened here.
                new ParameterUpdateDialog( model.getParameterUpdateManager() ).showDialog();
            }
        }
    }
    
    /**
     * Runs on every tab selection change. It updates activeView, enables the matching panel menu,
     * shows that view's selection count and stores the choice in the user settings.
     */
    private class ViewActionListener implements ChangeListener
    {
        public void stateChanged( final ChangeEvent ev )
        {
            // Each tab was added under its views key, so the selected title is always a key of
            // views.
            activeView = tabbedPane.getTitleAt( tabbedPane.getSelectedIndex() );
            
            activateView();
            
            // RowCountListener reports only tables that are showing, so the newly shown view's
            // count has to be fetched here explicitly.
            statusBar.setSelectionCount( views.get( activeView ).getSelectedRowCount() );
            
            // The choice is stored on every switch, so the next start reopens this view through
            // selectTab.
            UserSettings.getInstance().setString( ACTIVE_VIEW_PROPERTY, activeView );
        }
    }
    
    /**
     * Serves the file handling, preferences, language, import and baseline items. Each branch
     * opens a new dialog with the model managers it needs, matched by reference against the
     * translated label constants.
     */
    private class EditActionListener implements ActionListener
    {
        public void actionPerformed( ActionEvent ev )
        {
            if( ev.getActionCommand() == FILE_HANDLING_DIALOG )
            {
                new FileHandlerDialog
                    ( panel
                     ,model.getDefinitionManager()
                     ,model.getSoftwareManager()
                     ,model.getLanguageManager()
                     ,model.getPhoneBookManager()
                     ,model.getPackageManager()
                     ,model.getUserFileManager()
                     ,model.getBaselineManager()
                     ,model.getParameterConversionManager()
                     ,model.getGenericFileManager() ).showDialog();
            }
            else if( ev.getActionCommand() == SETTINGS_DIALOG )
            {
                new ServerSettingsDialog( panel, model.getLoginManager(), model.getSettingManager() ).showDialog();
            }
            else if( ev.getActionCommand() == SETTINGS_LANGUAGE )
            {
                new TranslationSelectionDialog( panel, model.getTranslationManager() ).showDialog();
            }
            else if( ev.getActionCommand() == IMPORT_VSIMS )
            {
                // Importing vsims also needs the definition manager, while templates and licenses
                // each need only their own manager.
                ImportHandling.showImportVsimDialog( panel, model.getVsimManager(), model.getDefinitionManager() );
            }
            else if( ev.getActionCommand() == IMPORT_TEMPLATES )
            {
                ImportHandling.showImportTemplateDialog( panel, model.getTemplateManager() );
            }
            else if( ev.getActionCommand() == IMPORT_LICENSES )
            {
                ImportHandling.showImportLicenseDialog( panel, model.getDeviceLicenseManager() );
            }
            else if( ev.getActionCommand() == BASELINE )
            {
                FancyBaselineDialog baselineDialog = new FancyBaselineDialog( panel, 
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
                                                                              model.getParameterConversionManager(),
                                                                              model.getGenericFileManager(),
                                                                              model.getAppManager() );
                baselineDialog.showDialog();
            }
        }
    }
    
    /**
     * Opens a new about box each time the about item is chosen; no other help item exists.
     */
    private class HelpActionListener implements ActionListener
    {
        public void actionPerformed( ActionEvent ev )
        {
            if( ev.getActionCommand() == OPEN_ABOUT )
            {
                new AboutBox( panel ).showDialog();
            }
        }
    }
    
    /**
     * Records the state in isConnected, switches the devices, vsims, templates and license panels,
     * the options menu and every registered component, and when enabling calls activateView. That
     * last step must follow the loop, because the loop enables every panel menu and activateView
     * then disables those of inactive views.
     */
    private void enableGui( boolean enabled )
    {
        isConnected = enabled;
        
        devicesPanel.setEnabled( enabled );
        vsimsPanel.setEnabled( enabled );
        templatesPanel.setEnabled( enabled );
        licensePanel.setEnabled( enabled );

        settingsMenu.setEnabled( enabled );
        
        // The loop takes the same lock that createMenuBar holds while refilling the set, so it
        // never walks a set that is being rebuilt.
        synchronized( stateSensitiveComponents )
        {
            for ( Component component : stateSensitiveComponents )
            {
                component.setEnabled( enabled );
            }
        }
        
        // When disabling, all panel menus stay disabled, so activateView is not needed.
        if( enabled )
        {
            activateView();
        }
    }
    
    /**
     * Passes true to enableMenu only for the view whose key equals activeView and false to every
     * other view, including views without a tab. For example, with activeView equal to TEMPLATES,
     * the devices, vsims, apps and licenses menus are disabled.
     */
    private void activateView()
    {
        for ( String viewname : views.keySet() )
        {
            views.get( viewname ).enableMenu( viewname.equals( activeView ));
        }
    }
    
    /**
     * Brings the licenses tab and the menu bar in line with the current settings. The licenses tab
     * is added when licensing is enabled and the tab is missing, and removed otherwise. The old
     * menu bar is then swapped for a newly built one in grid row 0.
     */
    private void refreshMenuBar()
    {
        if ( Config.isSet( BrandSetting.ENABLE_LICENSING ))
        {
            // The index check keeps repeated refreshes from adding a second licenses tab.
            if ( getPaneIndex( LICENSES ) < 0 )
            {
                // The tab is appended at the end and without an icon, whatever position it had
                // when build created it.
                tabbedPane.add( licensePanel.getPanel(), LICENSES );
            }
        }
        else
        {
            // Removal is attempted whether or not the tab is currently present.
            tabbedPane.remove( licensePanel.getPanel() );
        }
        
        panel.remove( menuBar );
        menuBar = createMenuBar();
        menuBar.setMinimumSize( menuBar.getPreferredSize() );
        panel.add( menuBar, new GridBagConstraints( 0,0,   1,1,   0.0,0.0,   GridBagConstraints.CENTER,   GridBagConstraints.BOTH,   new Insets( 0,0,0,0 ), 0,0 ) );
        // validate lays the panel out again so the replaced menu bar is sized and shown.
        panel.validate();
        
        // New menu components start enabled, so the current login state is applied again. Without
        // this call, a user who is logged out would get working menu items after a settings
        // change.
        enableGui( isConnected );
    }
    
    /**
     * Returns the index of the first tab whose title equals paneName, or -1 when no tab has that
     * title.
     */
    private int getPaneIndex( final String paneName )
    {
        for( int index = 0; index < tabbedPane.getTabCount(); index++ )
        {
            if( tabbedPane.getTitleAt( index ).equals( paneName ))
            {
                return index;
            }
        }
        
        return -1;
    }

    
    /***********************************************************************************************
     *
     *   CommunicationStatusListener
     *
     ***********************************************************************************************/
    private class CommunicationStatusListener implements ModelObjectListener
    {
        /**
         * Shows the pending server jobs of the communication object in the status bar; the source
         * is cast to Communication without a check. With jobs A and B pending, the status text is
         * A and the progress text is <html>A<br>B<br></html>; with no pending jobs the status bar
         * is cleared.
         */
        public void modelObjectChanged( final ModelObject source,
                                        final Object      param,
                                        final Object      paramValue )
        {
            ArrayList<ServerJob> jobs = ((Communication)source).getPendingJobs();
            if( jobs.size() > 0 )
            {
                // Set the first pending job as the status text (header)
                statusBar.setText( jobs.get( 0 ).getDescription() );
                
                // HTML markup puts each job description on its own line in the progress text.
                StringBuffer progressText = new StringBuffer();
                progressText.append( "<html>" );
                
                for( ServerJob job : jobs )
                {
                    progressText.append( job.getDescription() );
                    progressText.append( "<br>" );
                }
                
                progressText.append( "</html>" );
                statusBar.enableProgressBar( true, progressText.toString() );
            }
            else
            {
                statusBar.clear();
            }
        }
    }

    
    /***********************************************************************************************
     *
     *   LoginListener
     *
     ***********************************************************************************************/
    private class LoginListener implements ModelObjectListener
    {
        /**
         * Reacts only when param is a LoginStatus and ignores other notifications from the login
         * manager. The GUI is enabled only for LOGGED_IN and disabled for every other status,
         * before the status text is set.
         */
        public void modelObjectChanged( final ModelObject source,
                                        final Object      param,
                                        final Object      paramValue )
        {
            if( param instanceof LoginManager.LoginStatus )
            {
                LoginManager.LoginStatus status = (LoginManager.LoginStatus) param;
                enableGui( status == LoginManager.LoginStatus.LOGGED_IN );
                
                // LOGGED_IN and any status not listed leave the status bar text unchanged.
                switch( status )
                {
                case LOGGED_OUT:
                    statusBar.setText( Translator.translate( TranslationId.MAIN_PNL_LOGIN_TXT_LOGGED_OUT ) );
                    break;
                case PASSWORD_FAIL:
                    statusBar.setText( Translator.translate( TranslationId.MAIN_PNL_LOGIN_TXT_WRONG_USER ) );
                    break;
                case COMMUNICATION_ERROR:
                    // A communication error shows the text under MAIN_PNL_LOGIN_TXT_CONNECTING
                    // rather than a separate error text.
                    statusBar.setText( Translator.translate( TranslationId.MAIN_PNL_LOGIN_TXT_CONNECTING ) );
                    break;
                default:
                    ;
                }
            }
        }
    }
    
    /***********************************************************************************************
     *
     *   SettingsListener
     *
     ***********************************************************************************************/
    private class SettingsListener implements ModelObjectListener
    {
        /**
         * Any Config property change rebuilds the menu bar and the licenses tab, whichever
         * property changed, because both read several Config flags.
         */
        public void modelObjectChanged( final ModelObject source,
                                        final Object      param,
                                        final Object      paramValue )
        {
            refreshMenuBar();
        }
    }

    /***********************************************************************************************
     *
     *   RowCountListener
     *
     ***********************************************************************************************/
    private class RowCountListener implements ListSelectionListener
    {
        /**
         * Defers the update with invokeLater so the count is read after the selection event has
         * been processed. Only a table that is showing, the one in the selected tab, updates the
         * count, and the source is cast to JTable, so every registered source must be a table.
         * Selecting 3 rows in the visible vsim table shows 3; a change in a hidden tab is ignored.
         */
        public void valueChanged( final ListSelectionEvent e )
        {
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    if( ((Component)e.getSource()).isShowing() )
                    {
                        statusBar.setSelectionCount( ((JTable)e.getSource()).getSelectedRowCount() );
                    }
                }
            }
            );
        }
    }
    
    /**
     * Adds a shutdown request listener.
     *
     * @param listener Listener
     */
    public void addShutdownRequestListener( final ShutdownRequestListener listener )
    {
      // Listeners are kept in a plain list in the order they were added; a listener added twice is
      // notified twice on Exit.
      shutdownRequestListeners.add( listener );
    }
    
    /***********************************************************************************************
     *
     *   FileDropListener
     *
     ***********************************************************************************************/
    private class FileDropListener implements FileDrop.Listener
    {
        /**
         * Sorts the dropped files by name suffix into six lists, starts one import per list and
         * joins the six resulting transactions into one combined transaction watched by an
         * ImportListenerThread. Matching uses endsWith and is not exclusive: a name ending in
         * suffixes from several groups lands in each of them, and a file that matches none goes to
         * the generic list.
         */
        public void filesDropped( final File[] files )
        {
            List<File> packages = new ArrayList<File>();
            List<File> definitions = new ArrayList<File>();
            List<File> software = new ArrayList<File>();
            List<File> templates = new ArrayList<File>();
            List<File> generics = new ArrayList<File>();
            List<File> application = new ArrayList<File>();
            // The combined transaction starts empty; MultipleTransactionListener links it to the
            // six import transactions further down.
            Transaction combinedTransaction = new Transaction();
            
            for( File file : files )
            {
                boolean found = false;

                for( String extension : FileImportDialog.PACKAGE_EXTENSIONS )
                {
                    if( file.getName().endsWith( extension ))
                    {
                        packages.add( file );
                        found = true;
                    }
                }
                
                for( String extension : FileImportDialog.DEFINITION_EXTENSIONS )
                {
                    if( file.getName().endsWith( extension ))
                    {
                        definitions.add( file );
                        found = true;
                    }
                }
                
                for( String extension : FileImportDialog.SOFTWARE_EXTENSIONS )
                {
                    if( file.getName().endsWith( extension ))
                    {
                        software.add( file );
                        found = true;
                    }
                }
                
                for( String extension : FileImportDialog.APP_EXTENSIONS )
                {
                    if( file.getName().endsWith( extension ))
                    {
                        application.add( file );
                        found = true;
                    }
                }
                
                // Both .tpl and .xcp files go to the templates list and are imported through
                // PdmExportFileImporter, which gets the vsim, definition and template managers.
                if ( file.getName().endsWith( ".tpl" ))
                {
                    templates.add( file );
                    found = true;
                }
                
                if ( file.getName().endsWith( ".xcp" ))
                {
                    templates.add( file );
                    found = true;
                }
                
                // A file that matches no suffix goes to the generic list, so every dropped file
                // lands in at least one list.
                if( ! found )
                {
                    generics.add( file );
                }
            }
            
            // Classification runs first, but nothing is imported while not logged in.
            if( ! isConnected ) return;
            
            // Every file lands in at least one list, so this sum is zero only when the drop held
            // no files.
            if( packages.size() + definitions.size()
                    + software.size() + templates.size()
                    + generics.size() + application.size() == 0 ) return;
            
            // All six imports are started even when their list is empty, and each then receives an
            // empty array.
            Transaction packageTransaction = model.getPackageManager().importPackages( packages.toArray( new File[0] ) );
            Transaction definitionTransaction = model.getDefinitionManager().importDefinitions( definitions.toArray( new File[0] ) );
            Transaction softwareTransaction = model.getSoftwareManager().importSoftwares( software.toArray( new File[0] ) );
            Transaction templateTransaction = new PdmExportFileImporter( model.getVsimManager(), model.getDefinitionManager(), model.getTemplateManager() ).importFiles( templates.toArray( new File[0] ) );
            Transaction genericTransaction = model.getGenericFileManager().importGenericFiles( generics.toArray( new File[0] ) );
            Transaction appTransaction = model.getAppManager().importApps( application.toArray( new File[0] ) );
            
            // The combined transaction is linked to the six import transactions before the import
            // listener is attached, so that listener follows all six imports through one object.
            new MultipleTransactionListener( combinedTransaction )
                 .addTransactions( packageTransaction, definitionTransaction, softwareTransaction, templateTransaction, genericTransaction, appTransaction );
            
            
            // The import listener receives the main panel as its parent component.
            combinedTransaction.addListener( new ImportListenerThread( panel ) );
        }

        /**
         * Decides whether a drop is allowed. It is refused while not logged in and allowed in
         * debug mode. Otherwise it is allowed only when every file name ends in a package,
         * definition, software or app suffix, or in .tpl or .xcp. One unknown file rejects the
         * whole drop, and an empty array is accepted.
         */
        public boolean accept( final File[] files )
        {
            if( ! isConnected ) return false;
            
            // Debug mode lets unknown files through; filesDropped then sends them to the generic
            // file import.
            if( Config.getDebugMode() ) return true;
            
            for( File file : files )
            {
                boolean found = false;

                for( String extension : FileImportDialog.PACKAGE_EXTENSIONS )
                {
                    if( file.getName().endsWith( extension ))
                    {
                        found = true;
                    }
                }
                
                for( String extension : FileImportDialog.DEFINITION_EXTENSIONS )
                {
                    if( file.getName().endsWith( extension ))
                    {
                        found = true;
                    }
                }
                
                for( String extension : FileImportDialog.SOFTWARE_EXTENSIONS )
                {
                    if( file.getName().endsWith( extension ))
                    {
                        found = true;
                    }
                }
                
                for( String extension : FileImportDialog.APP_EXTENSIONS )
                {
                    if( file.getName().endsWith( extension ))
                    {
                        found = true;
                    }
                }
                
                if ( file.getName().endsWith( ".tpl" ))
                {
                    found = true;
                }
                
                if ( file.getName().endsWith( ".xcp" ))
                {
                    found = true;
                }
                
                // The first file with an unknown suffix ends the check, so the files after it are
                // not examined.
                if( ! found )
                {
                    return false;
                }
            }
            return true;
        }
    }
}

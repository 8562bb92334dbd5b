/*
 * Builds the Swing license view: a toolbar, a device-type list, a text filter and an advanced
 * options filter sit above a license table, with an information panel below it. Selection changes,
 * key presses, popup triggers and change events from the device license and definition managers
 * all lead to updateFromSelection. That method works out which import, export, refresh, replace,
 * delete and properties actions are enabled or visible, then passes the selected licenses to the
 * information panel and to any open information dialog. A single PanelActionListener handles
 * toolbar, popup and menu-bar actions by comparing the event source with the stored item fields.
 * The constructor builds every widget before it registers model listeners and runs the first
 * update.
 */
package com.ralvenex.pdmgui.presentation.licenses;

import com.ralvenex.gui.DeviceTypeList;
import com.ralvenex.gui.FilterPanel;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.licenses.DeviceLicense;
import com.ralvenex.pdmgui.model.licenses.DeviceLicenseManager;
import com.ralvenex.pdmgui.model.loginhandling.LicenseOption;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.model.loginhandling.ModuleOption;
import com.ralvenex.pdmgui.presentation.PdmMainPanel;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.pdmgui.presentation.packages.ImportHandling;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

public class LicensePanel extends PdmMainPanel
{
    private static Logger logger = Logger.getLogger(LicensePanel.class.getName());
    /**
     * UserSettings key for the last export directory; exportDevices writes it after an approved
     * save dialog and createExportDeviceFileChooser reads it back to open the chooser there.
     */
    private static final String EXPORT_LICENSE_DIR = "com.ralvenex.pdmgui.export.licenses.directory";

    /**
     * These labels are translated once, when the class is initialised, and the same strings are
     * reused for the popup and the menu-bar copies of each action.
     */
    private static String MENU_HEADER_LICENSE = Translator.translate(TranslationId.LCSN_PNL_TITLE);
    private static String MENU_ITEM_FIND = Translator.translate(TranslationId.LCSN_PNL_LBL_FIND);
    private static String MENU_ITEM_EXPORT = Translator.translate(TranslationId.LCSN_PNL_LBL_EXPORT);
    private static String MENU_ITEM_IMPORT = Translator.translate(TranslationId.LCSN_PNL_LBL_IMPORT);
    private static String MENU_ITEM_REFRESH = Translator.translate(TranslationId.LCSN_PNL_LBL_REFRESH);
    private static String MENU_ITEM_REPLACE = Translator.translate(TranslationId.LCSN_PNL_LBL_REPLACE);
    private static String MENU_ITEM_PROPERTIES = Translator.translate(TranslationId.LCSN_PNL_LBL_PROPERTIES);
    private static String MENU_ITEM_DELETE = Translator.translate(TranslationId.LCSN_PNL_LBL_DELETE);

    /**
     * Combined with the extension below, the chooser preselects "LicenseCredentials.xml"; the
     * extension also drives the chooser's file filter.
     */
    private static String DEFAULT_EXPORT_FILE_NAME = "LicenseCredentials";
    private static String DEFAULT_EXPORT_FILE_EXTENSION = "xml";

    /**
     * Root component returned by getPanel and used as the parent of every dialog and option pane
     * this class opens.
     */
    private JPanel panel;
    private LicenseTable table;
    private DeviceTypeList deviceTypeList;
    private JPopupMenu popupMenu;
    private JMenu barMenu;
    private PdmTableScrollPane tableScrollPanel;
    /**
     * Most actions exist as a menu-bar item and a popup item, and import and export also have a
     * toolbar button; PanelActionListener tells them apart only by object identity against these
     * fields.
     */
    private JMenuItem exportDevicesPopupMenuItem;
    private JMenuItem exportDevicesMenuItem;
    private JButton exportDevicesButton;
    private JMenuItem propertiesPopupMenuItem;
    private JMenuItem propertiesMenuItem;
    private JMenuItem deletePopupMenuItem;
    private JMenuItem deleteMenuItem;
    private JMenuItem importLicensesPopupMenuItem;
    private JMenuItem importLicensesMenuItem;
    private JButton importLicensesButton;
    private JMenuItem refreshDevicesPopupMenuItem;
    private JMenuItem refreshDevicesMenuItem;
    private JMenuItem replaceDevicePopupMenuItem;
    private JMenuItem replaceDeviceMenuItem;
    private LicenseInformationPanel informationPanel;

    private LoginManager loginManager;
    private DeviceLicenseManager deviceLicenseManager;
    private DefinitionManager definitionManager;
    /**
     * Stays null unless a properties action or a double click opens it in debug mode;
     * updateLicenseInformationDialog skips the update while it is null.
     */
    private LicenseInformationDialog licenseInformationDialog;
    /**
     * A new dialog instance is created each time the advanced find button is pressed while no
     * earlier one is visible.
     */
    private OptionsFilterDialog optionsFilterDialog;


    /**
     * Order matters: build must run first because the model listeners and updateFromSelection use
     * the widgets it creates, and a callback arriving before build would find null fields.
     */
    public LicensePanel(LoginManager loginManager, DeviceLicenseManager deviceLicenseManager,
        DefinitionManager definitionManager)
    {
        this.loginManager = loginManager;
        this.deviceLicenseManager = deviceLicenseManager;
        this.definitionManager = definitionManager;

        build();

        deviceLicenseManager.addListener(new DeviceLicenseModelListener());
        definitionManager.addListener(new DefinitionModelListener());

        // Sets the starting enable and visibility states; with nothing selected, export, delete,
        // refresh, replace and properties all start disabled.
        updateFromSelection();
    }


    /**
     * GridBag layout: row 0 holds the toolbar across all columns, and column 0 holds the
     * device-type list across rows 1 to 3. Row 1 holds the text filter, a separator, the advanced
     * find button and the filter icon, and the icon's weightx of 1 takes up spare width. Row 2
     * holds the table with both weights at 1, so it takes the remaining space. Row 3 holds the
     * information panel, which stretches only horizontally.
     */
    private void build()
    {
        panel = new JPanel(new GridBagLayout());

        PanelActionListener listener = new PanelActionListener();

        JToolBar bar = createToolBar(listener);
        panel.add(bar, new GridBagConstraints(0, 0, GridBagConstraints.REMAINDER, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // One OptionsFilter instance is shared by the table, each advanced find dialog and the
        // filter-icon listener below, so the icon always describes the filter the table is using.
        OptionsFilter optionsFilter = new OptionsFilter(deviceLicenseManager, definitionManager);
        table = new LicenseTable(optionsFilter);

        deviceTypeList = new DeviceTypeList(table, deviceLicenseManager);
        panel.add(deviceTypeList, new GridBagConstraints(0, 1, 1, 3, 0.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        final FilterPanel filterPanel = new FilterPanel(table);
        panel.add(filterPanel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        final JButton optionsFilterButton = new JButton(Translator.translate(TranslationId.LCSN_PNL_BTN_ADV_FIND));
        optionsFilterButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Keeps at most one visible advanced find dialog; the text filter and device-type
                // selection are reset only when a new dialog is actually opened.
                if (optionsFilterDialog != null && optionsFilterDialog.isVisible())
                    return;
                filterPanel.clear();
                deviceTypeList.setDefaultSelection();
                optionsFilterDialog = new OptionsFilterDialog(panel, deviceLicenseManager, definitionManager, optionsFilter);
                optionsFilterDialog.showDialog();
            }
        });

        final JLabel filterIcon = new JLabel();
        filterIcon.setVisible(false);
        // Runs on every options-filter change. While the filter is active, a non-empty result
        // shows the info icon and the normal button colour. An empty result shows the warning icon
        // and turns the button text red. An inactive filter hides the icon and restores the
        // colour.
        optionsFilter.addListener(new ModelObjectListener()
        {
            // Never added to the layout; it only supplies the look-and-feel default foreground
            // used to restore the advanced find button's colour.
            private JButton defaultButton = new JButton();
            private URL infoUrl = getClass().getResource("/com/ralvenex/pdmgui/presentation/images/info-alpha.png");
            private URL warningUrl = getClass().getResource("/com/ralvenex/pdmgui/presentation/images/warning-alpha.png");

            public void modelObjectChanged(ModelObject object, Object oldValue, Object newValue)
            {
                if (optionsFilter.isFilterActive())
                {
                    Object[] items = optionsFilter.getItems();
                    if (items.length > 0)
                    {
                        optionsFilterButton.setForeground(defaultButton.getForeground());
                        filterIcon.setIcon(new ImageIcon(infoUrl));
                    }
                    else
                    {
                        optionsFilterButton.setForeground(new Color(255, 102, 102));
                        filterIcon.setIcon(new ImageIcon(warningUrl));
                    }
                    // The count compares the filtered items with every item the manager holds;
                    // with 3 matches out of 20 licenses it reads "List is filtered. 3 of 20 items
                    // shown".
                    filterIcon.setToolTipText("List is filtered. " + items.length + " of " +
                        deviceLicenseManager.getItems().length + " items shown");
                    filterIcon.setVisible(true);
                }
                else
                {
                    optionsFilterButton.setForeground(defaultButton.getForeground());
                    filterIcon.setVisible(false);
                }
            }
        });
        panel.add(new JSeparator(JSeparator.VERTICAL), new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(8, 4, 8, 4), 0, 0));
        panel.add(optionsFilterButton, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0, 0));
        panel.add(filterIcon, new GridBagConstraints(4, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0, 0));

        // The filter panel is passed in so the Find menu item can move focus into its search
        // field.
        createMenus(listener, filterPanel);

        tableScrollPanel = new PdmTableScrollPane(table);
        tableScrollPanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // One listener instance is attached to both the table and its scroll pane, so presses in
        // the viewport area outside the rows can still open the popup menu.
        MouseListener mouseListener = new MouseListener();
        table.addMouseListener(mouseListener);
        tableScrollPanel.addMouseListener(mouseListener);
        table.addKeyListener(new TableKeyListener());
        // Selection changes drive action enabling and the information panel through
        // TableSelectionListener.
        table.getSelectionModel().addListSelectionListener(new TableSelectionListener());
        // A 100 by 50 minimum size stops GridBagLayout from collapsing the table to nothing when
        // the window becomes too small for every row.
        Dimension dimension = new Dimension(100, 50);
        tableScrollPanel.setMinimumSize(dimension);
        panel.add(tableScrollPanel, new GridBagConstraints(1, 2, 4, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        informationPanel = new LicenseInformationPanel(definitionManager, false);
        panel.add(informationPanel, new GridBagConstraints(1, 3, 4, 1, 1.0, 0.0,
            GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }


    /**
     * The toolbar is fixed in place and holds only the import and export buttons; both send their
     * events to the shared action listener. Each tooltip uses the help-text translation of the
     * same id as its label.
     */
    private JToolBar createToolBar(ActionListener listener)
    {
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);

        importLicensesButton = new JButton(
            new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/license_import.png")));
        prepareToolbarButton(importLicensesButton, Translator.translate(TranslationId.LCSN_PNL_TOOLBAR_IMPORT));
        importLicensesButton.setToolTipText(Translator.translateHelptext(TranslationId.LCSN_PNL_TOOLBAR_IMPORT));
        importLicensesButton.addActionListener(listener);
        bar.add(importLicensesButton);

        exportDevicesButton = new JButton(
            new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/license_export.png")));
        prepareToolbarButton(exportDevicesButton, Translator.translate(TranslationId.LCSN_PNL_TOOLBAR_EXPORT));
        exportDevicesButton.setToolTipText(Translator.translateHelptext(TranslationId.LCSN_PNL_TOOLBAR_EXPORT));
        exportDevicesButton.addActionListener(listener);
        bar.add(exportDevicesButton);

        return bar;
    }


    /**
     * Puts the label under the icon. The button is made unfocusable, so clicking it does not take
     * keyboard focus away from the table and its Delete and Enter accelerators.
     */
    private void prepareToolbarButton(JButton button, String text)
    {
        button.setText(text);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setFocusable(false);
    }


    /**
     * Builds the popup menu and the menu-bar menu with the same items in the same order. Refresh
     * and replace start hidden, and updateFromSelection shows them only when the login options
     * allow. The properties items are always created, because updateFromSelection sets their
     * enabled state, but they are wired and added to a menu only in debug mode.
     */
    private void createMenus(ActionListener listener, final FilterPanel filterPanel)
    {
        popupMenu = new JPopupMenu();

        importLicensesPopupMenuItem = new JMenuItem(MENU_ITEM_IMPORT);
        importLicensesPopupMenuItem.addActionListener(listener);
        popupMenu.add(importLicensesPopupMenuItem);

        exportDevicesPopupMenuItem = new JMenuItem(MENU_ITEM_EXPORT);
        exportDevicesPopupMenuItem.addActionListener(listener);
        popupMenu.add(exportDevicesPopupMenuItem);

        refreshDevicesPopupMenuItem = new JMenuItem(MENU_ITEM_REFRESH);
        refreshDevicesPopupMenuItem.addActionListener(listener);
        refreshDevicesPopupMenuItem.setVisible(false);
        popupMenu.add(refreshDevicesPopupMenuItem);

        replaceDevicePopupMenuItem = new JMenuItem(MENU_ITEM_REPLACE);
        replaceDevicePopupMenuItem.addActionListener(listener);
        replaceDevicePopupMenuItem.setVisible(false);
        popupMenu.add(replaceDevicePopupMenuItem);
        
        popupMenu.add(new JSeparator());

        deletePopupMenuItem = new JMenuItem(MENU_ITEM_DELETE);
        deletePopupMenuItem.addActionListener(listener);
        popupMenu.add(deletePopupMenuItem);

        propertiesPopupMenuItem = new JMenuItem(MENU_ITEM_PROPERTIES);
        if (Config.isDebug())
        {
            popupMenu.add(new JSeparator());
            propertiesPopupMenuItem.addActionListener(listener);
            popupMenu.add(propertiesPopupMenuItem);
        }

        barMenu = new JMenu(MENU_HEADER_LICENSE);
        // Recomputes item states whenever the menu itself fires an action event, so the items
        // match the current selection.
        barMenu.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updateFromSelection();
            }
        });

        importLicensesMenuItem = new JMenuItem(MENU_ITEM_IMPORT);
        importLicensesMenuItem.addActionListener(listener);
        importLicensesMenuItem.setMnemonic(KeyEvent.VK_I);
        barMenu.add(importLicensesMenuItem);

        exportDevicesMenuItem = new JMenuItem(MENU_ITEM_EXPORT);
        exportDevicesMenuItem.addActionListener(listener);
        exportDevicesMenuItem.setMnemonic(KeyEvent.VK_E);
        barMenu.add(exportDevicesMenuItem);

        refreshDevicesMenuItem = new JMenuItem(MENU_ITEM_REFRESH);
        refreshDevicesMenuItem.addActionListener(listener);
        refreshDevicesMenuItem.setMnemonic(KeyEvent.VK_R);
        refreshDevicesMenuItem.setVisible(false);
        barMenu.add(refreshDevicesMenuItem);

        replaceDeviceMenuItem = new JMenuItem(MENU_ITEM_REPLACE);
        replaceDeviceMenuItem.addActionListener(listener);
        replaceDeviceMenuItem.setMnemonic(KeyEvent.VK_L);
        replaceDeviceMenuItem.setVisible(false);
        barMenu.add(replaceDeviceMenuItem);
        
        barMenu.add(new JSeparator());

        deleteMenuItem = new JMenuItem(MENU_ITEM_DELETE);
        deleteMenuItem.addActionListener(listener);
        deleteMenuItem.setMnemonic(KeyEvent.VK_D);
        // Delete with no modifier triggers deletion through the menu-bar item, which still asks
        // for confirmation in deleteLicenses.
        deleteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        barMenu.add(deleteMenuItem);

        propertiesMenuItem = new JMenuItem(MENU_ITEM_PROPERTIES);
        if (Config.isDebug())
        {
            barMenu.add(new JSeparator());
            propertiesMenuItem.addActionListener(listener);
            propertiesMenuItem.setMnemonic(KeyEvent.VK_P);
            // Enter opens the properties dialog, but this accelerator exists only in debug mode.
            propertiesMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
            barMenu.add(propertiesMenuItem);
        }
        barMenu.add(new JSeparator());

        JMenuItem findMenuItem = new JMenuItem(MENU_ITEM_FIND);
        findMenuItem.setMnemonic(KeyEvent.VK_F);
        // Ctrl+F moves focus to the text filter's search field and does not open the advanced find
        // dialog.
        findMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK));
        findMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                filterPanel.setFocusInSearchField();
            }
        });
        barMenu.add(findMenuItem);
    }


    /**
     * Central state update. Example: with two selected licenses that both have a hardware id and a
     * software version, and with server communication and move both enabled, export, refresh and
     * delete are enabled. Replace is visible but disabled because it needs exactly one online
     * device, and properties is disabled because it needs exactly one selection. The method ends
     * by refreshing the information views.
     */
    private void updateFromSelection()
    {
        DeviceLicense[] devices = getSelectedDevices();
        boolean hasSelection = devices.length > 0;
        boolean singleSelected = devices.length == 1;

        boolean onlyExportableSelected = onlyExportableSelected();
        boolean serverCommunication = loginManager.hasOption(ModuleOption.LICENSE_SERVER_COMMUNICATION_ENABLED);
        boolean moveEnabled = loginManager.hasOption(LicenseOption.LICENSE_MOVE_ENABLED);
        setEnabled(exportDevicesMenuItem, onlyExportableSelected, Translator.translateHelptext(TranslationId.LCSN_PNL_LBL_EXPORT));
        setEnabled(exportDevicesPopupMenuItem, onlyExportableSelected, Translator.translateHelptext(TranslationId.LCSN_PNL_LBL_EXPORT));
        setEnabled(exportDevicesButton, onlyExportableSelected, Translator.translateHelptext(TranslationId.LCSN_PNL_LBL_EXPORT));

        boolean refreshEnabled = serverCommunication && hasSelection;
        setEnabled(refreshDevicesMenuItem, refreshEnabled, Translator.translateHelptext(TranslationId.LCSN_PNL_LBL_REFRESH));
        setEnabled(refreshDevicesPopupMenuItem, refreshEnabled, Translator.translateHelptext(TranslationId.LCSN_PNL_LBL_REFRESH));
        // Refresh is hidden entirely when the login lacks the server-communication option, and is
        // merely disabled when nothing is selected.
        refreshDevicesMenuItem.setVisible(serverCommunication);
        refreshDevicesPopupMenuItem.setVisible(serverCommunication);

        // The && chain tests singleSelected before reading devices[0], so an empty selection never
        // reaches the array access.
        boolean replaceEnabled = serverCommunication && moveEnabled && singleSelected && devices[0].isOnline();
        setEnabled(replaceDeviceMenuItem, replaceEnabled, Translator.translateHelptext(TranslationId.LCSN_PNL_LBL_REPLACE));
        setEnabled(replaceDevicePopupMenuItem, replaceEnabled, Translator.translateHelptext(TranslationId.LCSN_PNL_LBL_REPLACE));
        replaceDeviceMenuItem.setVisible(serverCommunication && moveEnabled);
        replaceDevicePopupMenuItem.setVisible(serverCommunication && moveEnabled);

        setEnabled(deletePopupMenuItem, hasSelection, Translator.translateHelptext(TranslationId.LCSN_PNL_LBL_DELETE));
        setEnabled(deleteMenuItem, hasSelection, Translator.translateHelptext(TranslationId.LCSN_PNL_LBL_DELETE));

        setEnabled(propertiesMenuItem, singleSelected, Translator.translateHelptext(TranslationId.LCSN_PNL_LBL_PROPERTIES));
        setEnabled(propertiesPopupMenuItem, singleSelected, Translator.translateHelptext(TranslationId.LCSN_PNL_LBL_PROPERTIES));

        // The system setting only shows or hides the import menu items; the toolbar import button
        // is not affected here.
        boolean show = Config.isSet(SystemSetting.SHOW_LICENSE_IMPORT_MENUITEM);
        importLicensesMenuItem.setVisible(show);
        importLicensesPopupMenuItem.setVisible(show);

        updateLicenseInformation();
    }


    /**
     * Returns false for an empty selection, and also if any selected license has an empty hardware
     * id or an empty software version. One such license among five disables export for all five.
     */
    private boolean onlyExportableSelected()
    {
        DeviceLicense[] devices = getSelectedDevices();
        if (devices.length == 0)
            return false;
        for (DeviceLicense device : devices)
        {
            if (device.getHardwareId().isEmpty())
                return false;
            if (device.getSoftwareVersion().isEmpty())
                return false;
        }
        return true;
    }


    /**
     * Both views receive the same array, taken from the table at this moment.
     */
    private void updateLicenseInformation()
    {
        DeviceLicense[] devices = getSelectedDevices();
        updateLicenseInformationDialog(devices);
        updateLicenseInformationPanel(devices);
    }


    private void updateLicenseInformationDialog(DeviceLicense[] devices)
    {
        if (licenseInformationDialog != null)
        {
            licenseInformationDialog.updateInformation(devices);
        }
    }


    /**
     * The panel is revalidated because updating the information panel can change its preferred
     * size and therefore the layout of the rows above it.
     */
    private void updateLicenseInformationPanel(DeviceLicense[] devices)
    {
        informationPanel.updatePanel(devices);
        panel.validate();
    }


    private void showLicenseInformationDialog()
    {
        showLicenseInformationDialog(getSelectedDevices());
    }


    /**
     * Does nothing outside debug mode. A visible dialog is reused; otherwise a new one is created
     * and shown, and then the given licenses are pushed to it.
     */
    private void showLicenseInformationDialog(DeviceLicense[] devices)
    {
        if (!Config.isDebug())
            return;

        if (licenseInformationDialog == null || !licenseInformationDialog.isVisible())
        {
            licenseInformationDialog = new LicenseInformationDialog(panel, definitionManager);
            licenseInformationDialog.showDialog();
        }
        updateLicenseInformationDialog(devices);
    }


    /**
     * Returns an empty array before build has created the table. Selected row indices are passed
     * to getObjectAtRow one by one. If a lookup throws IndexOutOfBoundsException, the error is
     * logged and that slot stays null, so the array length always equals the selected row count.
     */
    private DeviceLicense[] getSelectedDevices()
    {
        if (table == null)
            return new DeviceLicense[0];

        int[] rows = table.getSelectedRows();
        DeviceLicense[] devices = new DeviceLicense[rows.length];
        for (int i = 0; i < rows.length; i++)
        {
            try
            {
                devices[i] = table.getObjectAtRow(rows[i]);
            }
            catch (IndexOutOfBoundsException e)
            {
                logger.log(Level.SEVERE, "Index out of bounds", e);
            }
        }
        return devices;
    }


    /**
     * Export flow: nothing happens without a selection. The user picks a file, confirms any
     * overwrite, and then the manager's export call returns a transaction, and ExportListener
     * reports only its errors.
     */
    private void exportDevices()
    {
        DeviceLicense[] devices = getSelectedDevices();
        if (devices.length > 0)
        {
            JFileChooser chooser = createExportDeviceFileChooser();
            if (chooser.showSaveDialog(panel) == JFileChooser.APPROVE_OPTION)
            {
                // The directory is stored before the overwrite check, so it is remembered even
                // when the user then declines to overwrite.
                UserSettings.getInstance().setString(EXPORT_LICENSE_DIR, chooser.getCurrentDirectory().getAbsolutePath());
                File selectedFile = chooser.getSelectedFile();
                if (selectedFile.exists())
                {
                    String msg = Translator.translate(TranslationId.LCSN_PNL_EXP_FILE_EXISTS_MSG);
                    String title = Translator.translate(TranslationId.LCSN_PNL_EXP_FILE_EXISTS_TITLE);
                    // Only an explicit Yes overwrites; closing the confirm dialog cancels.
                    if (JOptionPane.showConfirmDialog(panel, msg, title, JOptionPane.YES_NO_OPTION) !=
                        JOptionPane.YES_OPTION)
                        return;
                }
                // The manager returns an object that accepts listeners; ExportListener assumes it
                // is a Transaction and reacts to its status changes.
                deviceLicenseManager.exportDevices(devices, selectedFile).addListener(new ExportListener());
            }
        }
    }


    private void importLicenses()
    {
        // Import is handed entirely to ImportHandling, with the panel as the dialog parent; it
        // does not depend on the current selection.
        ImportHandling.showImportLicenseDialog(panel, deviceLicenseManager);
    }


    /**
     * Deletes every selected license after a single confirmation; closing the dialog or answering
     * No leaves all of them untouched.
     */
    private void deleteLicenses()
    {
        DeviceLicense[] devices = getSelectedDevices();
        if (devices.length == 0)
            return;

        String msg = Translator.translate(TranslationId.LCSN_PNL_DEL_DEV_CONFIRM_MSG);
        String title = Translator.translate(TranslationId.LCSN_PNL_DEL_DEV_CONFIRM_TITLE);

        if (JOptionPane.showConfirmDialog(panel, msg, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            deviceLicenseManager.deleteLicenses(devices);
    }


    /**
     * Unlike delete, refresh sends the whole selection to the manager without asking for
     * confirmation.
     */
    private void refreshLicenses()
    {
        DeviceLicense[] devices = getSelectedDevices();
        if (devices.length == 0) return;

        deviceLicenseManager.refreshLicenses(devices);
    }


    /**
     * Needs exactly one selected license; the dialog receives that license and the manager to
     * carry out the replacement.
     */
    private void replaceDevice()
    {
        DeviceLicense[] devices = getSelectedDevices();
        if (devices.length != 1) return;

        ReplaceLicenseDialog replaceLicenseDialog = new ReplaceLicenseDialog(panel, devices[0], deviceLicenseManager);
        replaceLicenseDialog.showDialog();
    }


    /**
     * The filter accepts directories, so the user can still navigate, and files whose names end in
     * ".xml". The check is case-sensitive, so "a.XML" is hidden. The chooser starts in the last
     * stored export directory when one exists, with the default file name preselected.
     */
    private JFileChooser createExportDeviceFileChooser()
    {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(Translator.translate(TranslationId.LCSN_PNL_EXPORT_DEVICES));
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setFileFilter(new FileFilter()
        {
            public boolean accept(File file)
            {
                return file.getName().endsWith("." + DEFAULT_EXPORT_FILE_EXTENSION) || file.isDirectory();
            }


            public String getDescription()
            {
                String format = Translator.translate(TranslationId.LCSN_PNL_EXP_PDM_EXPORT_FORMAT);
                return format + " (." + DEFAULT_EXPORT_FILE_EXTENSION + ")";
            }
        });
        chooser.setMultiSelectionEnabled(false);
        chooser.setSelectedFile(new File(DEFAULT_EXPORT_FILE_NAME + "." + DEFAULT_EXPORT_FILE_EXTENSION));

        UserSettings userSettings = UserSettings.getInstance();
        String directory = userSettings.getString(EXPORT_LICENSE_DIR);
        if (directory != null)
            chooser.setCurrentDirectory(new File(directory));

        return chooser;
    }


    @Override
    public void enableMenu(boolean on)
    {
        barMenu.setEnabled(on);
    }


    @Override
    public JMenu getMenu()
    {
        return barMenu;
    }


    @Override
    public JPanel getPanel()
    {
        return panel;
    }


    @Override
    protected JTable getTable()
    {
        return table;
    }


    /**
     * Turns the table, import button, device-type list and every popup component on or off.
     * Disabling also clears the device-type list and the menu-bar menu; enabling leaves the menu
     * to enableMenu. The final updateFromSelection then recomputes the state of each action from
     * the current selection.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        table.setEnabled(enabled);
        importLicensesButton.setEnabled(enabled);
        deviceTypeList.setEnabled(enabled);
        Component[] children = popupMenu.getComponents();
        for (Component child : children)
        {
            child.setEnabled(enabled);
        }
        if (!enabled)
        {
            deviceTypeList.clear();
            barMenu.setEnabled(false);
        }
        updateFromSelection();
    }


    /**
     * Press, click and release handling for the table and its scroll pane, covering selection, the
     * popup menu and the information dialog.
     */
    private class MouseListener extends MouseAdapter
    {
        public void mousePressed(MouseEvent e)
        {
            // Example: with one row selected, right-clicking another row moves the selection there
            // so the popup acts on it. With rows 2 to 5 selected, a press anywhere keeps all four,
            // so the popup acts on the whole group.
            int rowIndex = table.rowAtPoint(e.getPoint());
            // Select the row under the pointer unless several rows are already selected.
            if (rowIndex >= 0 && (table.getSelectedRowCount() <= 1))
            {
                table.setRowSelectionInterval(rowIndex, rowIndex);
            }
        }


        /**
         * A double left click opens the information dialog, which only appears in debug mode. Any
         * other click is checked as a popup trigger, and so is mouseReleased, because platforms
         * differ on which mouse event carries the trigger.
         */
        public void mouseClicked(MouseEvent e)
        {
            if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1)
            {
                showLicenseInformationDialog();
            }
            else
                maybeShowPopup(e);
        }


        public void mouseReleased(MouseEvent e)
        {
            maybeShowPopup(e);
        }


        /**
         * Item states are recomputed just before showing, so the popup always matches the
         * selection under the pointer.
         */
        private void maybeShowPopup(MouseEvent e)
        {
            if (e.isPopupTrigger())
            {
                updateFromSelection();
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }


    /**
     * Keyboard handling for the table: every key press triggers a state update. The context-menu
     * key opens the popup at the top-left corner of the selected cell instead of at a mouse
     * position.
     */
    private final class TableKeyListener implements KeyListener
    {
        public void keyReleased(KeyEvent e)
        {
            switch (e.getKeyCode())
            {
                case KeyEvent.VK_CONTEXT_MENU:
                    updateFromSelection();
                    Point p = table.getCellRect(table.getSelectedRow(), table.getSelectedColumn(), false).getLocation();
                    popupMenu.show(e.getComponent(), p.x, p.y);
                    break;
            }
        }


        public void keyTyped(KeyEvent e)
        {
        }


        public void keyPressed(KeyEvent e)
        {
            updateFromSelection();
        }
    }


    private final class TableSelectionListener implements ListSelectionListener
    {
        /**
         * The state update waits for the final event of a selection gesture, but listeners of the
         * main panel are notified for every event, including intermediate ones.
         */
        public void valueChanged(ListSelectionEvent e)
        {
            if (!e.getValueIsAdjusting())
                updateFromSelection();
            fireListSelectionChanged();
        }
    }


    private final class ExportListener implements ModelObjectListener
    {
        /**
         * Only the ERROR status is handled, and other statuses are ignored. The transaction data
         * is cast to a list of strings, and each entry goes on its own line under the translated
         * heading; two messages "a" and "b" yield heading, "a" and "b" on three lines.
         */
        public void modelObjectChanged(ModelObject object, Object oldValue, Object newValue)
        {
            Transaction transaction = (Transaction)object;
            switch (transaction.getStatus())
            {
                case ERROR:
                    String message = Translator.translate(TranslationId.LCSN_PNL_EXP_ERROR_MESSAGE) + "\n";
                    for (String s : (List<String>)transaction.getData())
                    {
                        message += s + "\n";
                    }
                    String title = Translator.translate(TranslationId.LCSN_PNL_EXP_ERROR_TITLE);
                    JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
                    break;
            }
        }
    }


    private final class PanelActionListener implements ActionListener
    {
        /**
         * Because the stored toolbar, popup and menu-bar items are compared by identity, any other
         * source is silently ignored. A new action item therefore needs both a field and a branch
         * here.
         */
        public void actionPerformed(ActionEvent e)
        {
            Object source = e.getSource();
            if (source == exportDevicesMenuItem || source == exportDevicesPopupMenuItem || source == exportDevicesButton)
                exportDevices();
            else if (source == importLicensesButton || source == importLicensesPopupMenuItem || source == importLicensesMenuItem)
                importLicenses();
            else if (source == propertiesMenuItem || source == propertiesPopupMenuItem)
                showLicenseInformationDialog();
            else if (source == deleteMenuItem || source == deletePopupMenuItem)
                deleteLicenses();
            else if (source == refreshDevicesMenuItem || source == refreshDevicesPopupMenuItem)
                refreshLicenses();
            else if (source == replaceDeviceMenuItem || source == replaceDevicePopupMenuItem)
                replaceDevice();
        }
    }


    private final class DefinitionModelListener implements ModelObjectListener
    {
        /**
         * Any change to the definitions recomputes action states and refreshes the information
         * views for the current selection.
         */
        public void modelObjectChanged(ModelObject object, Object oldValue, Object newValue)
        {
            updateFromSelection();
        }
    }


    private final class DeviceLicenseModelListener implements ModelObjectListener
    {
        /**
         * Any change to the license data, such as an import, delete or refresh finishing,
         * recomputes action states, since fields like online state or hardware id may have
         * changed.
         */
        public void modelObjectChanged(ModelObject object, Object oldValue, Object newValue)
        {
            updateFromSelection();
        }
    }
}

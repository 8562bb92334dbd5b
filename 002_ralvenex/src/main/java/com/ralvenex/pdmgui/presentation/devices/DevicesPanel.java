/*
 * Shows the devices as a table, alongside a device-type list, a filter panel, a log-error summary
 * and a status area, and offers device actions through a popup menu, a menu-bar menu and three
 * toolbar buttons. Every menu item and button feeds one shared action listener, which compares the
 * event source to the stored fields and calls the matching action method. Each action reads the
 * current table selection through getSelectedDevices, checks it, and then calls a manager or opens
 * a dialog. Enabled and visible states are recomputed from that same selection when a menu opens,
 * a table key is pressed, the selection settles or a model listener fires. build must run before
 * any listener is registered, because every refresh method uses the components it creates.
 */
package com.ralvenex.pdmgui.presentation.devices;

import com.ralvenex.gui.DeviceTypeList;
import com.ralvenex.gui.FilterPanel;
import com.ralvenex.pdmgui.model.Change;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.apps.AppManager;
import com.ralvenex.pdmgui.model.baselines.Baseline;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.definitions.DownloadTarget;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceCapability;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.devices.DownloadInformation;
import com.ralvenex.pdmgui.model.devices.DownloadType;
import com.ralvenex.pdmgui.model.genericfiles.GenericFileManager;
import com.ralvenex.pdmgui.model.language.LanguageManager;
import com.ralvenex.pdmgui.model.loginhandling.LicenseOption;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.model.logs.Log;
import com.ralvenex.pdmgui.model.logs.LogManager;
import com.ralvenex.pdmgui.model.packages.PackageManager;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability.DefinitionCapabilityType;
import com.ralvenex.pdmgui.model.phonebook.PhoneBookManager;
import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmMainPanel;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.pdmgui.presentation.SelectDeviceRequestListener;
import com.ralvenex.pdmgui.presentation.SelectVsimRequestListener;
import com.ralvenex.pdmgui.presentation.apps.DeviceAppsListDialog;
import com.ralvenex.pdmgui.presentation.filehandling.genericfiles.GenericFileDownloadDialog;
import com.ralvenex.pdmgui.presentation.filehandling.genericfiles.GenericFileListDialog;
import com.ralvenex.pdmgui.presentation.filehandling.languages.LanguageUpgradeDialog;
import com.ralvenex.pdmgui.presentation.filehandling.phonebook.PhoneBookUpgradeDialog;
import com.ralvenex.pdmgui.presentation.filehandling.softwares.BootUpgradeDialog;
import com.ralvenex.pdmgui.presentation.filehandling.softwares.FirmwareUpgradeDialog;
import com.ralvenex.pdmgui.presentation.logs.LogErrorsListDialog;
import com.ralvenex.pdmgui.presentation.parameters.EditParametersDialog;
import com.ralvenex.pdmgui.presentation.parameters.templates.RunTemplateDialog;
import com.ralvenex.pdmgui.settings.BrandSetting;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Main view for devices; the host reaches its menu, table and root panel through the PdmMainPanel
 * overrides below.
 */
@SuppressWarnings("serial")
public class DevicesPanel extends PdmMainPanel {
  private static Logger logger = Logger.getLogger(DevicesPanel.class.getName());

  /**
   * Menu labels are translated once, when the class is initialised, and then reused. The enable
   * and disable labels are swapped onto one item by updateFromSelection rather than being held by
   * two separate items.
   */
  private static final String MENU_HEADER_DEVICE = Translator.translate(TranslationId.DEV_PNL_MENU_DEVICE);
  private static final String MENU_ITEM_ADD = Translator.translate(TranslationId.DEV_PNL_MENU_ADD);
  private static final String MENU_ITEM_EDIT_PARAM = Translator.translate(TranslationId.DEV_PNL_LABEL_EDIT_PARAM);
  private static final String MENU_ITEM_APPLY_TEMPL = Translator.translate(TranslationId.DEV_PNL_LABEL_APPLY_TEMPL);
  private static final String MENU_ITEM_EDIT = Translator.translate(TranslationId.DEV_PNL_MENU_EDIT);
  private static final String MENU_ITEM_UPGRADE_SOFTWARE = Translator.translate(TranslationId.DEV_PNL_MENU_UPGRADE_SOFTWARE);
  private static final String MENU_ITEM_UPGRADE_BOOTSOFTWARE = Translator.translate(TranslationId.DEV_PNL_MENU_UPGRADE_BOOT);
  private static final String MENU_ITEM_UPLOAD_LANGUAGE = Translator.translate(TranslationId.DEV_PNL_MENU_UPGRADE_LANGUAGE);
  private static final String MENU_ITEM_UPLOAD_PHONEBOOK = Translator.translate(TranslationId.DEV_PNL_MENU_UPGRADE_PHONEBOOK);
  private static final String MENU_ITEM_CANCEL_UPGRADE = Translator.translate(TranslationId.DEV_PNL_MENU_CANCEL_UPGRADE);
  private static final String MENU_ITEM_REBOOT_DEVICE = Translator.translate(TranslationId.DEV_PNL_MENU_REBOOT_DEVICE);
  private static final String MENU_ITEM_LOCK_DEVICE = Translator.translate(TranslationId.DEV_PNL_MENU_LOCK_DEVICE);
  private static final String MENU_ITEM_UPLOAD_FILE = Translator.translate(TranslationId.DEV_PNL_MENU_UL_FILE);
  private static final String MENU_ITEM_LIST_FILE = Translator.translate(TranslationId.DEV_PNL_MENU_LIST_FILES);
  private static final String MENU_ITEM_LIST_APPS = Translator.translate(TranslationId.DEV_PNL_MENU_LIST_APPS);
  private static final String MENU_ITEM_DELETE = Translator.translate(TranslationId.DEV_PNL_MENU_DELETE);
  private static final String MENU_ITEM_FACTORY_RESET = Translator.translate(TranslationId.DEV_PNL_MENU_FACTORY_RESET);
  private static final String MENU_ITEM_GO_TO_NUMBER = Translator.translate(TranslationId.DEV_PNL_MENU_GO_TO_NUMBER);
  private static final String MENU_ITEM_FIND = Translator.translate(TranslationId.DEV_PNL_MENU_FIND);
  private static final String MENU_ITEM_ASSIGN = Translator.translate(TranslationId.DEV_PNL_MENU_ASSIGN);
  private static final String MENU_ITEM_PROPERTIES = Translator.translate(TranslationId.DEV_PNL_MENU_PROPERTIES);
  private static final String MENU_ITEM_RUN_BASELINE = Translator.translate(TranslationId.DEV_PNL_MENU_RUN_BASELINE);
  private static final String MENU_ITEM_DISABLE_DEVICE = Translator.translate(TranslationId.DEV_PNL_MENU_DISABLE_DEVICE);
  private static final String MENU_ITEM_ENABLE_DEVICE = Translator.translate(TranslationId.DEV_PNL_MENU_ENABLE_DEVICE);

  public static final String ALL_DEVICETYPES = Translator.translate(TranslationId.DEV_PNL_ALL_DEVICETYPES);

  /**
   * Selection-count messages shared by editDeviceDescription, displayProperties and
   * assignVsimIdToDevice; the missing-definition message is used only by assignVsimIdToDevice.
   */
  private static final String MIN_ONE_DEVICE_SELECTED = Translator.translate(TranslationId.DEV_PNL_ASSVSIM_TO_DEV_MIN_ONE);
  private static final String EXACT_ONE_DEVICE_SELECTED = Translator.translate(TranslationId.DEV_PNL_ASSVSIM_TO_DEV_MAX_ONE);
  private static final String NO_COMPATIBLE_DEFINTION = Translator.translate(TranslationId.DEV_PNL_ASSVSIM_TO_DEV_NO_DEF);

  /**
   * Classpath resource paths resolved with getClass().getResource; the large warning icon
   * decorates the error summary built in build.
   */
  private final static String WARNING_LARGE_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/warning_large.png";
  private final static String WARNING_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/warning_small.png";

  /**
   * Root component returned by getPanel; message boxes and dialogs opened by this class use it as
   * their parent.
   */
  private JPanel panel;
  /**
   * Both menus carry a parallel set of items, so most actions exist twice; DeviceActionListener
   * sends the popup item and the menu-bar item (and a toolbar button, where one exists) to the
   * same method.
   */
  private JPopupMenu popupMenu;
  private JMenu barMenu;

  private DeviceTypeList deviceTypeList;
  private DeviceTable deviceTable;
  private FilterPanel filterPanel;
  private JScrollPane tableScrollPanel;

  /**
   * One instance is shared by every item and button; build creates it before createToolBar and
   * createMenus, since those register it on each component they make.
   */
  private DeviceActionListener deviceActionListener;
  private JMenuItem addPopupMenuItem;
  private JMenuItem upgradeSoftwarePopupMenuItem;
  private JMenuItem upgradeBootSoftwarePopupMenuItem;
  private JMenuItem upgradeLanguagePopupMenuItem;
  private JMenuItem upgradePhoneBookPopupMenuItem;
  private JMenuItem cancelPopupMenuItem;
  private JMenuItem deletePopupMenuItem;
  private JMenuItem gotoVsimPopupMenuItem;
  private JMenuItem resetPopupMenuItem;
  private JMenuItem baselinePopupMenuItem;
  private JMenuItem assignPopupMenuItem;
  private JMenuItem propertiesPopupMenuItem;
  private JMenuItem enableDisableDevicePopupMenuItem;
  private JMenuItem editPopupMenuItem;
  private JMenuItem editParamPopupMenuItem;
  private JMenuItem applyTemplatePopupMenuItem;
  /**
   * The generic-file and app items are created only when SYSPDM (and, for apps, ENABLE_APPS) is
   * set, so these fields can be null; the dispatcher compares sources by identity, so a null field
   * never matches an event.
   */
  private JMenuItem downloadGenericFilePopupMenuItem;
  private JMenuItem listGenericFilePopupMenuItem;
  private JMenuItem listAppsPopupMenuItem;
  private JMenuItem rebootDevicePopupMenuItem;
  private JMenuItem lockDevicePopupMenuItem;
  private JMenuItem editCertificatePopupMenuItem;

  private JMenuItem addMenuBarItem;
  private JMenuItem upgradeSoftwareMenuBarItem;
  private JMenuItem upgradeBootSoftwareMenuBarItem;
  private JMenuItem upgradeLanguageMenuBarItem;
  private JMenuItem upgradePhoneBookMenuBarItem;
  private JMenuItem cancelMenuBarItem;
  private JMenuItem deleteMenuBarItem;
  private JMenuItem gotoVsimMenuBarItem;
  private JMenuItem resetMenuBarItem;
  private JMenuItem baselineMenuBarItem;
  private JMenuItem assignMenuBarItem;
  private JMenuItem propertiesMenuBarItem;
  private JMenuItem enableDisableDeviceMenuBarItem;
  private JMenuItem editMenuBarItem;
  private JMenuItem editParamMenuBarItem;
  private JMenuItem applyTemplateMenuBarItem;
  private JMenuItem downloadGenericFileMenuBarItem;
  private JMenuItem listGenericFileMenuBarItem;
  private JMenuItem listAppsMenuBarItem;
  private JMenuItem rebootDeviceMenuBarItem;
  private JMenuItem lockDeviceMenuBarItem;
  private JMenuItem editCertificateMenuBarItem;

  /**
   * Toolbar buttons that mirror the delete, upgrade-software and cancel menu actions;
   * updateToolbarFromSelection refreshes only these.
   */
  private JButton deleteDeviceButton;
  private JButton upgradeSoftwareDeviceButton;
  private JButton cancelDeviceButton;

  /**
   * Warning icon and underlined link-style text above the table; updateErrorDevices hides both
   * when the log manager reports zero devices with errors.
   */
  private JLabel summaryErrorIcon;
  private JLabel summaryErrorText;

  /**
   * A null value means no information panel is active; both updateInformationPanel and the log
   * listener check for null before using it.
   */
  private DeviceInformationPanel deviceInformationPanel = null;
  /**
   * Non-null only while the error list dialog is open, which stops a second click from opening
   * another copy; it is reset to null when the window-closed event arrives.
   */
  private LogErrorsListDialog logErrorsListDialog = null;

  private LoginManager loginManager;
  private DeviceManager deviceManager;
  private VsimManager vsimManager;
  private DefinitionManager definitionManager;
  private SoftwareManager softwareManager;
  private LanguageManager languageManager;
  private PhoneBookManager phoneBookManager;
  private PackageManager packageManager;
  private BaselineManager baselineManager;
  private TemplateManager templateManager;
  private GenericFileManager genericFileManager;
  private AppManager appManager;
  private LogManager logManager;

  private JPanel commonStatusPanel;

  /**
   * Guarded by synchronising on the list itself in add, remove and fire, so registration from
   * another thread does not race with iteration.
   */
  private ArrayList<SelectVsimRequestListener> selectVsimRequestListeners;
  /**
   * Maps each device to the parameter dialog opened for it, so a repeated request focuses the open
   * dialog instead of creating another; lookups rely on Device equals and hashCode.
   */
  private HashMap<Device, PdmDialog> editDialogs;

  /**
   * Stores every manager, builds the components, then subscribes to the login, log, config,
   * baseline and device models. It ends with a toolbar refresh, so the buttons start in the state
   * that matches an empty selection.
   */
  public DevicesPanel(LoginManager loginManager, DeviceManager deviceManager, VsimManager vsimManager, DefinitionManager definitionManager,
          SoftwareManager softwareManager, LanguageManager languageManager, PhoneBookManager phoneBookManager,
          PackageManager packageManager, BaselineManager baselineManager, TemplateManager templateManager, GenericFileManager genericFileManager,
          AppManager appManager, LogManager logManager, JPanel commonStatusPanel) {
    this.deviceManager = deviceManager;
    this.loginManager = loginManager;
    this.vsimManager = vsimManager;
    this.definitionManager = definitionManager;
    this.softwareManager = softwareManager;
    this.languageManager = languageManager;
    this.phoneBookManager = phoneBookManager;
    this.packageManager = packageManager;
    this.baselineManager = baselineManager;
    this.templateManager = templateManager;
    this.genericFileManager = genericFileManager;
    this.appManager = appManager;
    this.logManager = logManager;
    this.commonStatusPanel = commonStatusPanel;
    this.editDialogs = new HashMap<Device, PdmDialog>();

    selectVsimRequestListeners = new ArrayList<SelectVsimRequestListener>();

    // Must precede the listener registrations, because each listener calls refresh methods that
    // dereference deviceTable, the menu items and the summary labels.
    build();
    // Any login change can alter license options such as FILEDOWNLOAD_DISABLED or
    // BASELINE_ENABLED, so every menu and button state is recomputed.
    loginManager.addListener(new ModelObjectListener() {
      @Override
      public void modelObjectChanged(ModelObject object, Object key, Object detail) {
        updateFromSelection();
      }
    });

    // The key decides the reaction. A null key means a general change, so the error summary is
    // rebuilt. A String key with NEW or DELETED detail changes the error count, so the summary is
    // rebuilt and the table repainted. A Log key of normal type is appended to the information
    // panel, if one is active.
    logManager.addListener(new ModelObjectListener() {
      @Override
      public void modelObjectChanged(ModelObject object, Object key, Object detail) {
        if (key == null) {
          updateErrorDevices();
        } else if (key instanceof String) {
          // Requires the detail to be a Change whenever the key is a String; other Change values
          // leave the summary as it is.
          switch ((Change) detail) {
          case NEW:
          case DELETED:
            updateErrorDevices();
            deviceTable.repaint();
            break;
          default:
            break;
          }
        } else if (key instanceof Log) {
          final Log log = (Log) key;
          // Only normal-type logs are shown here; error logs reach the user through the summary
          // count and its dialog.
          if (log.isLogTypeNormal() && deviceInformationPanel != null) {
            deviceInformationPanel.addDeviceInformation(log);
          }
        }
      }
    });

    // Config changes refresh only the toolbar; menu items are refreshed when their menu is about
    // to be shown.
    Config.addPropertyListener(new ModelObjectListener() {
      @Override
      public void modelObjectChanged(ModelObject object, Object key, Object detail) {
        updateToolbarFromSelection();
      }
    });

    // Shared by the baseline and device managers. A non-null key names a changed device, and the
    // toolbar is refreshed only if that device is selected, compared with equals. For example, a
    // change to device A while only device B is selected is ignored. A null key always triggers a
    // refresh.
    ModelObjectListener selectionListener = new ModelObjectListener() {
      @Override
      public void modelObjectChanged(ModelObject object, Object key, Object detail) {
        if (key != null) {
          // This is a note that something has changed for a device
          Device[] selectedDevices = getSelectedDevices();
          for (Device d : selectedDevices) {
            if (d.equals(key)) {
              updateToolbarFromSelection();
              return;
            }
          }
          // Not interested in that particular device
          return;
        }
        updateToolbarFromSelection();
      }
    };

    baselineManager.addListener(selectionListener);
    deviceManager.addListener(selectionListener);

    // Sets the initial toolbar state before the user selects anything; with an empty selection
    // each of the three buttons resolves to disabled.
    updateToolbarFromSelection();
  }

  @Override
  public JMenu getMenu() {
    return barMenu;
  }

  @Override
  public void enableMenu(boolean enabled) {
    barMenu.setEnabled(enabled);
  }

  @Override
  public JTable getTable() {
    return deviceTable;
  }

  /**
   * Disables or enables the table, the type list and every popup component, separators included.
   * Disabling also clears the type list and disables the menu-bar menu; enabling leaves the
   * menu-bar menu to enableMenu. Popup items enabled wholesale here are narrowed again by
   * updateFromSelection when the popup next opens.
   */
  @Override
  public void setEnabled(boolean enabled) {
    deviceTable.setEnabled(enabled);
    deviceTypeList.setEnabled(enabled);
    Component[] menuItems = popupMenu.getComponents();
    for (Component c : menuItems) {
      c.setEnabled(enabled);
    }
    if (!enabled) {
      deviceTypeList.clear();
      barMenu.setEnabled(false);
    }
    updateToolbarFromSelection();
  }

  @Override
  public JPanel getPanel() {
    return panel;
  }

  /**
   * Grid layout: the type list fills column 0 across rows 1 to 3. Row 1 holds the filter, warning
   * icon, summary text and common status panel. Row 2 holds the table, spanning four columns with
   * both weights 1.0, so it absorbs all spare space.
   */
  private void build() {
    logErrorsListDialog = null;
    // Created before createToolBar and createMenus run, so every button and item registers this
    // instance as its handler.
    deviceActionListener = new DeviceActionListener();
    panel = new JPanel(new GridBagLayout());
    createToolBar();

    // The table is created before the type list and filter panel, because both take it as a
    // constructor argument and act on it.
    deviceTable = new DeviceTable(deviceManager, definitionManager, logManager);
    deviceTypeList = new DeviceTypeList(deviceTable, deviceManager);
    panel.add(deviceTypeList, new GridBagConstraints(0, 1, 1, 3, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0,
            0), 0, 0));

    filterPanel = new FilterPanel(deviceTable);
    panel.add(filterPanel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0,
            0), 0, 0));

    // Runs after the filter panel exists, because the Find item's handler moves focus into its
    // search field.
    createMenus(filterPanel);

    summaryErrorIcon = new JLabel();
    // The icon resource must be on the classpath; if it were missing, getResource would return
    // null and the ImageIcon constructor would fail.
    summaryErrorIcon.setIcon(new ImageIcon(getClass().getResource(WARNING_LARGE_ICON_PATH)));
    panel.add(summaryErrorIcon, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0,
            0));

    summaryErrorText = new JLabel();
    summaryErrorText.setOpaque(true);
    summaryErrorText.setBackground(Color.YELLOW);
    summaryErrorText.setForeground(Color.BLUE);
    // Builds an underlined copy of the current font by adding UNDERLINE_ON to its attribute map;
    // together with the blue text and hand cursor, this makes the summary look clickable.
    Font font = summaryErrorText.getFont();
    Map attributes = font.getAttributes();
    attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
    summaryErrorText.setFont(font.deriveFont(attributes));
    summaryErrorText.setCursor(new Cursor(Cursor.HAND_CURSOR));
    summaryErrorText.addMouseListener(new SummaryErrorTextMouseAdapter());
    // The summary text and the status panel both have weightx 1.0, so they share the row's spare
    // width while the icon keeps its natural size.
    panel.add(summaryErrorText, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0,
            0));

    panel.add(commonStatusPanel, new GridBagConstraints(4, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(0, 4, 0, 4), 0, 0));

    tableScrollPanel = new PdmTableScrollPane(deviceTable);
    // An always-present vertical scrollbar keeps the table width steady as the row count crosses
    // the visible height.
    tableScrollPanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    // One listener instance is attached to both the table and its scroll pane, so a popup trigger
    // over the empty area below the rows can also open the popup menu.
    TableMouseListener mouseListener = new TableMouseListener();
    deviceTable.addMouseListener(mouseListener);
    tableScrollPanel.addMouseListener(mouseListener);

    deviceTable.addKeyListener(new TableKeyListener());

    // Selection changes drive the toolbar and the information panel; menu items are refreshed
    // separately when their menu opens.
    deviceTable.getSelectionModel().addListSelectionListener(new TableSelectionListener());

    // Giving the scroll pane a 100 by 50 minimum size keeps GridBagLayout from shrinking the table
    // to nothing in a small window.
    Dimension dim = new Dimension(100, 50);
    tableScrollPanel.setMinimumSize(dim);
    panel.add(tableScrollPanel, new GridBagConstraints(1, 2, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,
            0));
  }

  /**
   * Each button gets a classpath icon, a caption under the icon, a tooltip and the shared action
   * listener; the buttons are kept in fields for the refresh methods.
   */
  private JToolBar createToolBar() {
    JToolBar result = new JToolBar();
    result.setFloatable(false);
    ImageIcon icon;

    icon = new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/phone_del.gif"));
    deleteDeviceButton = new JButton(icon);
    prepareToolbarButton(deleteDeviceButton, MENU_ITEM_DELETE);
    deleteDeviceButton.setToolTipText(Translator.translate(TranslationId.DEV_PNL_TOOLBAR_DELETE));
    deleteDeviceButton.addActionListener(deviceActionListener);
    result.add(deleteDeviceButton);

    icon = new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/phone_upgrade.gif"));
    upgradeSoftwareDeviceButton = new JButton(icon);
    prepareToolbarButton(upgradeSoftwareDeviceButton, Translator.translate(TranslationId.DEV_PNL_TOOLBAR_UPGRADE));
    upgradeSoftwareDeviceButton.setToolTipText(Translator.translateHelptext(TranslationId.DEV_PNL_TOOLBAR_UPGRADE));
    upgradeSoftwareDeviceButton.addActionListener(deviceActionListener);
    result.add(upgradeSoftwareDeviceButton);

    icon = new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/phone_abort_upgrade.gif"));
    cancelDeviceButton = new JButton(icon);
    prepareToolbarButton(cancelDeviceButton, Translator.translate(TranslationId.DEV_PNL_TOOLBAR_CANCEL));
    cancelDeviceButton.setToolTipText(Translator.translateHelptext(TranslationId.DEV_PNL_TOOLBAR_CANCEL));
    cancelDeviceButton.addActionListener(deviceActionListener);
    result.add(cancelDeviceButton);

    return result;
  }

  /**
   * Centres the caption below the icon and makes the button non-focusable, so clicking it leaves
   * keyboard focus on the table, where the key listener and accelerators act on the selection.
   */
  private void prepareToolbarButton(JButton button, String text) {
    button.setText(text);
    button.setVerticalTextPosition(SwingConstants.BOTTOM);
    button.setHorizontalTextPosition(SwingConstants.CENTER);
    button.setFocusable(false);
  }

  /**
   * Builds the popup and menu-bar menus with the same actions in the same order. Neither is
   * refreshed when built; each recomputes its item states just before it is shown.
   */
  private void createMenus(final FilterPanel filterPanel) {

    // POPUP MENU
    popupMenu = new JPopupMenu();
    popupMenu.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      }

      // Recomputing here keeps the popup consistent with the selection, even when the selection
      // changed without any refresh of the menu items.
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        updateFromSelection();
      }
    });

    addPopupMenuItem = new JMenuItem(MENU_ITEM_ADD);
    addPopupMenuItem.addActionListener(deviceActionListener);
    popupMenu.add(addPopupMenuItem);

    enableDisableDevicePopupMenuItem = new JMenuItem(MENU_ITEM_ENABLE_DEVICE);
    enableDisableDevicePopupMenuItem.addActionListener(deviceActionListener);
    popupMenu.add(enableDisableDevicePopupMenuItem);

    assignPopupMenuItem = new JMenuItem(MENU_ITEM_ASSIGN);
    assignPopupMenuItem.addActionListener(deviceActionListener);
    popupMenu.add(assignPopupMenuItem);

    editParamPopupMenuItem = new JMenuItem(MENU_ITEM_EDIT_PARAM);
    editParamPopupMenuItem.addActionListener(deviceActionListener);
    popupMenu.add(editParamPopupMenuItem);

    applyTemplatePopupMenuItem = new JMenuItem(MENU_ITEM_APPLY_TEMPL);
    applyTemplatePopupMenuItem.addActionListener(deviceActionListener);
    popupMenu.add(applyTemplatePopupMenuItem);

    editPopupMenuItem = new JMenuItem(MENU_ITEM_EDIT);
    editPopupMenuItem.addActionListener(deviceActionListener);
    popupMenu.add(editPopupMenuItem);

    upgradeSoftwarePopupMenuItem = new JMenuItem(MENU_ITEM_UPGRADE_SOFTWARE);
    setBoldMenuItem(upgradeSoftwarePopupMenuItem);
    upgradeSoftwarePopupMenuItem.addActionListener(deviceActionListener);
    popupMenu.add(upgradeSoftwarePopupMenuItem);

    editCertificatePopupMenuItem = new JMenuItem(Translator.translate(TranslationId.DEV_PNL_LABEL_EDIT_CERT));
    editCertificatePopupMenuItem.addActionListener(deviceActionListener);
    popupMenu.add(editCertificatePopupMenuItem);

    rebootDevicePopupMenuItem = new JMenuItem(MENU_ITEM_REBOOT_DEVICE);
    rebootDevicePopupMenuItem.addActionListener(deviceActionListener);
    popupMenu.add(rebootDevicePopupMenuItem);

    lockDevicePopupMenuItem = new JMenuItem(MENU_ITEM_LOCK_DEVICE);
    lockDevicePopupMenuItem.addActionListener(deviceActionListener);
    popupMenu.add(lockDevicePopupMenuItem);

    // With SYSPDM unset, the generic-file popup items are never created and their fields stay
    // null; updateFromSelection repeats the same config check before touching them.
    if (Config.isSet(SystemSetting.SYSPDM)) {
      downloadGenericFilePopupMenuItem = new JMenuItem(Translator.translate(TranslationId.DEV_PNL_MENU_UL_FILE));
      downloadGenericFilePopupMenuItem.addActionListener(deviceActionListener);
      popupMenu.add(downloadGenericFilePopupMenuItem);

      listGenericFilePopupMenuItem = new JMenuItem(Translator.translate(TranslationId.DEV_PNL_MENU_LIST_FILES));
      listGenericFilePopupMenuItem.addActionListener(deviceActionListener);
      popupMenu.add(listGenericFilePopupMenuItem);
    }

    if (Config.isSet(SystemSetting.SYSPDM) && Config.isSet(BrandSetting.ENABLE_APPS)) {
      listAppsPopupMenuItem = new JMenuItem(Translator.translate(TranslationId.DEV_PNL_MENU_LIST_APPS));
      listAppsPopupMenuItem.addActionListener(deviceActionListener);
      popupMenu.add(listAppsPopupMenuItem);

    }

    upgradeBootSoftwarePopupMenuItem = new JMenuItem(MENU_ITEM_UPGRADE_BOOTSOFTWARE);
    upgradeBootSoftwarePopupMenuItem.addActionListener(deviceActionListener);
    popupMenu.add(upgradeBootSoftwarePopupMenuItem);

    upgradeLanguagePopupMenuItem = new JMenuItem(MENU_ITEM_UPLOAD_LANGUAGE);
    upgradeLanguagePopupMenuItem.addActionListener(deviceActionListener);
    popupMenu.add(upgradeLanguagePopupMenuItem);

    upgradePhoneBookPopupMenuItem = new JMenuItem(MENU_ITEM_UPLOAD_PHONEBOOK);
    upgradePhoneBookPopupMenuItem.addActionListener(deviceActionListener);
    popupMenu.add(upgradePhoneBookPopupMenuItem);

    cancelPopupMenuItem = new JMenuItem(MENU_ITEM_CANCEL_UPGRADE);
    cancelPopupMenuItem.addActionListener(deviceActionListener);
    popupMenu.add(cancelPopupMenuItem);

    // The license option is read once while building; updateFromSelection re-applies visibility
    // from the current login each time a menu opens.
    boolean enabled = !loginManager.hasOption(LicenseOption.FILEDOWNLOAD_DISABLED);
    debugVisible(upgradeSoftwarePopupMenuItem, enabled);
    debugVisible(upgradeBootSoftwarePopupMenuItem, enabled);
    debugVisible(upgradeLanguagePopupMenuItem, enabled);
    debugVisible(upgradePhoneBookPopupMenuItem, enabled);
    debugVisible(cancelPopupMenuItem, enabled);

    // Separators are popup components too, so the loop in setEnabled enables and disables them
    // along with the items.
    popupMenu.add(new JSeparator());

    deletePopupMenuItem = new JMenuItem(MENU_ITEM_DELETE);
    deletePopupMenuItem.addActionListener(deviceActionListener);
    popupMenu.add(deletePopupMenuItem);

    resetPopupMenuItem = new JMenuItem(MENU_ITEM_FACTORY_RESET);
    resetPopupMenuItem.addActionListener(deviceActionListener);
    popupMenu.add(resetPopupMenuItem);

    baselinePopupMenuItem = new JMenuItem(MENU_ITEM_RUN_BASELINE);
    baselinePopupMenuItem.addActionListener(deviceActionListener);
    popupMenu.add(baselinePopupMenuItem);

    popupMenu.add(new JSeparator());

    gotoVsimPopupMenuItem = new JMenuItem(MENU_ITEM_GO_TO_NUMBER);
    gotoVsimPopupMenuItem.addActionListener(deviceActionListener);
    popupMenu.add(gotoVsimPopupMenuItem);

    propertiesPopupMenuItem = new JMenuItem(MENU_ITEM_PROPERTIES);
    propertiesPopupMenuItem.addActionListener(deviceActionListener);
    popupMenu.add(propertiesPopupMenuItem);

    // BAR MENU
    barMenu = new JMenu(MENU_HEADER_DEVICE);
    barMenu.setMnemonic(KeyEvent.VK_D);
    barMenu.addMenuListener(new MenuListener() {
      @Override
      public void menuCanceled(MenuEvent e) {
      }

      @Override
      public void menuDeselected(MenuEvent e) {
      }

      @Override
      public void menuSelected(MenuEvent e) {
        updateFromSelection();
      }
    });

    addMenuBarItem = new JMenuItem(MENU_ITEM_ADD);
    addMenuBarItem.addActionListener(deviceActionListener);
    // Ctrl+N adds devices. Swing ignores accelerators on disabled items, so this shortcut only
    // works while fewer devices are enabled than the manager's maximum.
    addMenuBarItem.setMnemonic(KeyEvent.VK_N);
    addMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK));
    barMenu.add(addMenuBarItem);

    enableDisableDeviceMenuBarItem = new JMenuItem(MENU_ITEM_ENABLE_DEVICE);
    enableDisableDeviceMenuBarItem.addActionListener(deviceActionListener);
    enableDisableDeviceMenuBarItem.setMnemonic(KeyEvent.VK_E);
    barMenu.add(enableDisableDeviceMenuBarItem);

    assignMenuBarItem = new JMenuItem(MENU_ITEM_ASSIGN);
    assignMenuBarItem.addActionListener(deviceActionListener);
    assignMenuBarItem.setMnemonic(KeyEvent.VK_A);
    barMenu.add(assignMenuBarItem);

    editParamMenuBarItem = new JMenuItem(MENU_ITEM_EDIT_PARAM);
    editParamMenuBarItem.addActionListener(deviceActionListener);
    barMenu.add(editParamMenuBarItem);

    applyTemplateMenuBarItem = new JMenuItem(MENU_ITEM_APPLY_TEMPL);
    applyTemplateMenuBarItem.addActionListener(deviceActionListener);
    barMenu.add(applyTemplateMenuBarItem);

    editMenuBarItem = new JMenuItem(MENU_ITEM_EDIT);
    editMenuBarItem.addActionListener(deviceActionListener);
    editMenuBarItem.setMnemonic(KeyEvent.VK_E);
    // Ctrl+D edits the description, and Enter alone starts a software upgrade, matching a
    // double-click on a row.
    editMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.CTRL_MASK));
    barMenu.add(editMenuBarItem);

    upgradeSoftwareMenuBarItem = new JMenuItem(MENU_ITEM_UPGRADE_SOFTWARE);
    upgradeSoftwareMenuBarItem.addActionListener(deviceActionListener);
    setBoldMenuItem(upgradeSoftwareMenuBarItem);
    // A bare Enter accelerator fires only while the item is enabled, that is, while
    // canStartDownload(SOFTWARE) passes and file download is licensed.
    upgradeSoftwareMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
    upgradeSoftwareMenuBarItem.setMnemonic(KeyEvent.VK_S);
    barMenu.add(upgradeSoftwareMenuBarItem);

    editCertificateMenuBarItem = new JMenuItem(Translator.translate(TranslationId.DEV_PNL_LABEL_EDIT_CERT));
    editCertificateMenuBarItem.addActionListener(deviceActionListener);
    barMenu.add(editCertificateMenuBarItem);

    rebootDeviceMenuBarItem = new JMenuItem(MENU_ITEM_REBOOT_DEVICE);
    rebootDeviceMenuBarItem.addActionListener(deviceActionListener);
    barMenu.add(rebootDeviceMenuBarItem);

    lockDeviceMenuBarItem = new JMenuItem(MENU_ITEM_LOCK_DEVICE);
    lockDeviceMenuBarItem.addActionListener(deviceActionListener);
    barMenu.add(lockDeviceMenuBarItem);

    // The menu-bar generic-file items follow the same SYSPDM condition as their popup twins, so
    // both sets exist or neither does.
    if (Config.isSet(SystemSetting.SYSPDM)) {
      downloadGenericFileMenuBarItem = new JMenuItem(MENU_ITEM_UPLOAD_FILE);
      downloadGenericFileMenuBarItem.addActionListener(deviceActionListener);
      barMenu.add(downloadGenericFileMenuBarItem);

      listGenericFileMenuBarItem = new JMenuItem(MENU_ITEM_LIST_FILE);
      listGenericFileMenuBarItem.addActionListener(deviceActionListener);
      barMenu.add(listGenericFileMenuBarItem);
    }

    if (Config.isSet(SystemSetting.SYSPDM) && Config.isSet(BrandSetting.ENABLE_APPS)) {
      listAppsMenuBarItem = new JMenuItem(MENU_ITEM_LIST_APPS);
      listAppsMenuBarItem.addActionListener(deviceActionListener);
      barMenu.add(listAppsMenuBarItem);
    }

    upgradeBootSoftwareMenuBarItem = new JMenuItem(MENU_ITEM_UPGRADE_BOOTSOFTWARE);
    upgradeBootSoftwareMenuBarItem.addActionListener(deviceActionListener);
    barMenu.add(upgradeBootSoftwareMenuBarItem);

    upgradeLanguageMenuBarItem = new JMenuItem(MENU_ITEM_UPLOAD_LANGUAGE);
    upgradeLanguageMenuBarItem.addActionListener(deviceActionListener);
    upgradeLanguageMenuBarItem.setMnemonic(KeyEvent.VK_L);
    barMenu.add(upgradeLanguageMenuBarItem);

    upgradePhoneBookMenuBarItem = new JMenuItem(MENU_ITEM_UPLOAD_PHONEBOOK);
    upgradePhoneBookMenuBarItem.addActionListener(deviceActionListener);
    upgradePhoneBookMenuBarItem.setMnemonic(KeyEvent.VK_P);
    barMenu.add(upgradePhoneBookMenuBarItem);

    cancelMenuBarItem = new JMenuItem(MENU_ITEM_CANCEL_UPGRADE);
    cancelMenuBarItem.addActionListener(deviceActionListener);
    cancelMenuBarItem.setMnemonic(KeyEvent.VK_C);
    // Ctrl+C cancels the active uploads of the selection, and the Delete key alone removes the
    // selected devices; both take effect only while their items are enabled.
    cancelMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
    barMenu.add(cancelMenuBarItem);

    debugVisible(upgradeSoftwareMenuBarItem, enabled);
    debugVisible(upgradeBootSoftwareMenuBarItem, enabled);
    debugVisible(upgradeLanguageMenuBarItem, enabled);
    debugVisible(upgradePhoneBookMenuBarItem, enabled);
    debugVisible(cancelMenuBarItem, enabled);

    barMenu.add(new JSeparator());

    deleteMenuBarItem = new JMenuItem(MENU_ITEM_DELETE);
    deleteMenuBarItem.addActionListener(deviceActionListener);
    deleteMenuBarItem.setMnemonic(KeyEvent.VK_D);
    deleteMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    barMenu.add(deleteMenuBarItem);

    resetMenuBarItem = new JMenuItem(MENU_ITEM_FACTORY_RESET);
    resetMenuBarItem.addActionListener(deviceActionListener);
    resetMenuBarItem.setMnemonic(KeyEvent.VK_F);
    barMenu.add(resetMenuBarItem);

    baselineMenuBarItem = new JMenuItem(MENU_ITEM_RUN_BASELINE);
    baselineMenuBarItem.addActionListener(deviceActionListener);
    baselineMenuBarItem.setMnemonic(KeyEvent.VK_B);
    barMenu.add(baselineMenuBarItem);

    barMenu.add(new JSeparator());

    gotoVsimMenuBarItem = new JMenuItem(MENU_ITEM_GO_TO_NUMBER);
    gotoVsimMenuBarItem.addActionListener(deviceActionListener);
    gotoVsimMenuBarItem.setMnemonic(KeyEvent.VK_G);
    barMenu.add(gotoVsimMenuBarItem);

    propertiesMenuBarItem = new JMenuItem(MENU_ITEM_PROPERTIES);
    propertiesMenuBarItem.addActionListener(deviceActionListener);
    propertiesMenuBarItem.setMnemonic(KeyEvent.VK_F);
    // KeyStroke.getKeyStroke accepts both the older CTRL_MASK and the newer CTRL_DOWN_MASK, so
    // these accelerators mix them without effect on matching.
    propertiesMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK));
    barMenu.add(propertiesMenuBarItem);

    barMenu.add(new JSeparator());
    // Find is a local item with its own handler, outside DeviceActionListener, and
    // updateFromSelection never changes its state, so it stays usable with any selection.
    JMenuItem findMenuBarItem = new JMenuItem(MENU_ITEM_FIND);
    findMenuBarItem.setMnemonic(KeyEvent.VK_F);
    findMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK));
    findMenuBarItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        filterPanel.setFocusInSearchField();
      }
    });
    barMenu.add(findMenuBarItem);

  }

  /**
   * Needs at least one selected device. A single confirmation covers all of them, and the baseline
   * is then requested per device ID; no result is reported here.
   */
  private void runBaseline() {
    Device[] selectedDevices = getSelectedDevices();
    if (selectedDevices.length < 1)
      return;

    String message = Translator.translate(TranslationId.DEV_PNL_DEL_RUN_BL_CONFIRM_MSG);
    String title = Translator.translate(TranslationId.DEV_PNL_DEL_RUN_BL_CONFIRM_HDR);
    if (JOptionPane.showConfirmDialog(panel, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
      for (Device d : selectedDevices) {
        baselineManager.runBaseline(d.getDeviceId());
      }
    }
  }

  private void deleteDevices() {
    // Deleting online devices is refused unless debug mode is on. This check comes before the
    // empty test, and onlyOfflineDevicesSelected is false for an empty selection, so with nothing
    // selected outside debug mode the refusal message appears.
    if (!onlyOfflineDevicesSelected() && !Config.isDebug()) {
      String message = Translator.translate(TranslationId.DEV_PNL_DEL_DEV_ERROR_MESSAGE);
      String title = Translator.translate(TranslationId.DEV_PNL_DEL_DEV_ERROR_TITLE);
      JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    Device[] selectedDevices = getSelectedDevices();
    if (selectedDevices.length > 0) {
      String message = Translator.translate(TranslationId.DEV_PNL_DEL_DEV_CONFIRM_MSG);
      String title = Translator.translate(TranslationId.DEV_PNL_DEL_DEV_CONFIRM_TITLE);
      if (JOptionPane.showConfirmDialog(panel, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
        // Clearing the selection afterwards keeps the refresh predicates from reading devices that
        // were just removed.
        deviceManager.deleteDevices(selectedDevices);
        deviceTable.clearSelection();
      }
    }
  }

  /**
   * Each download action re-checks canStartDownload when invoked, because Enter, a double-click or
   * a menu enabled for an earlier selection can reach it with a selection that no longer
   * qualifies.
   */
  private void upgradeSoftware() {
    Device[] selectedDevices = getSelectedDevices();
    if (canStartDownload(DownloadType.SOFTWARE)) {
      new FirmwareUpgradeDialog(panel, selectedDevices, deviceManager, softwareManager, packageManager).showDialog();
    }
  }

  /**
   * Opens the generic-file dialog only when canStartDownload(GENERICFILE_DOWNLOAD) passes, which
   * requires every selected device's exact definition to offer download targets covered by the
   * first device's targets.
   */
  private void downloadGenericFile() {
    Device[] selectedDevices = getSelectedDevices();
    if (canStartDownload(DownloadType.GENERICFILE_DOWNLOAD)) {
      new GenericFileDownloadDialog(panel, selectedDevices, deviceManager, genericFileManager, packageManager, definitionManager).showDialog();
    }
  }

  /**
   * Public entry point; canListFiles limits it to a single enabled device whose exact definition
   * declares at least one download target.
   */
  public void listGenericFiles() {
    Device[] selectedDevices = getSelectedDevices();
    if (canListFiles()) {
      new GenericFileListDialog(panel, selectedDevices, deviceManager, genericFileManager, baselineManager, definitionManager).showDialog();
    }
  }

  /**
   * Public entry point; canListApps limits it to a single enabled device whose exact definition
   * declares the apps capability.
   */
  public void listApps() {
    Device[] selectedDevices = getSelectedDevices();
    if (canListApps()) {
      new DeviceAppsListDialog(panel, selectedDevices, deviceManager, genericFileManager, appManager, baselineManager, definitionManager).showDialog();
    }
  }

  /**
   * canEditCertificates guarantees exactly one enabled selected device, so taking index 0
   * afterwards is within bounds.
   */
  private void editCertificates() {
    if (canEditCertificates()) {
      Device[] selectedDevices = getSelectedDevices();
      new DeviceEditCertificatesDialog(panel, selectedDevices[0], deviceManager, definitionManager).showDialog();
    }
  }

  /**
   * Lock and reboot dialogs receive the whole selection; their predicates require a suitable
   * definition for every selected device.
   */
  private void lockDevices() {
    Device[] selectedDevices = getSelectedDevices();
    if (canLockDevices()) {
      new DeviceLockDialog(panel, selectedDevices, deviceManager).showDialog();
    }
  }

  private void rebootDevices() {
    Device[] selectedDevices = getSelectedDevices();
    if (canRebootDevices()) {
      new DeviceRebootDialog(panel, selectedDevices, deviceManager).showDialog();
    }
  }

  /**
   * Boot, language and phonebook upgrades follow the software pattern: check canStartDownload for
   * their own type, then open the matching dialog with the selection.
   */
  private void upgradeBootSoftware() {
    Device[] selectedDevices = getSelectedDevices();
    if (canStartDownload(DownloadType.BOOTSOFTWARE)) {
      new BootUpgradeDialog(panel, selectedDevices, deviceManager, softwareManager, packageManager).showDialog();
    }
  }

  private void upgradeLanguage() {
    Device[] selectedDevices = getSelectedDevices();
    if (canStartDownload(DownloadType.LANGUAGE)) {
      new LanguageUpgradeDialog(panel, selectedDevices, languageManager, deviceManager).showDialog();
    }
  }

  private void upgradePhoneBook() {
    Device[] selectedDevices = getSelectedDevices();
    if (canStartDownload(DownloadType.PHONEBOOK)) {
      new PhoneBookUpgradeDialog(panel, selectedDevices, phoneBookManager, deviceManager, definitionManager).showDialog();
    }
  }

  /**
   * Every selected device must have an active download, and all must be of the same download type.
   * The first device then supplies the file name, type and owner for one cancelUpload call
   * covering all devices. For example, A uploading software and B uploading a language gives the
   * "not same" message. An empty selection skips both the loop and the call.
   */
  private void cancelUpgrades() {
    Device[] selectedDevices = getSelectedDevices();
    Device commonDevice = null;
    for (Device device : selectedDevices) {
      if (device.getActiveDownload() == null || !device.getActiveDownload().isActive()) {
        String message = Translator.translate(TranslationId.DEV_PNL_ABORT_NOACT_ERROR_MSG);
        JOptionPane.showMessageDialog(panel, message);
        return;
      }
      if (commonDevice == null) {
        commonDevice = device;
      } else {
        if (commonDevice.getActiveDownload().getDownloadType() != device.getActiveDownload().getDownloadType()) {
          String message = Translator.translate(TranslationId.DEV_PNL_ABORT_NOSAME_ERROR_MSG);
          JOptionPane.showMessageDialog(panel, message);
          return;
        }
      }
    }
    if (selectedDevices.length > 0) {
      deviceManager.cancelUpload(selectedDevices, commonDevice.getActiveDownload().getFileName(), commonDevice.getActiveDownload().getDownloadType(),
              commonDevice.getActiveDownload().getFileOwner());
    }
  }

  /**
   * Runs only for exactly one device with a non-empty call number; the vsim found by device ID is
   * announced to the registered listeners, which can then select it elsewhere.
   */
  private void gotoVsim() {
    Device[] selectedDevices = getSelectedDevices();
    if (selectedDevices.length != 1) {
      return;
    }
    Device selectedDevice = selectedDevices[0];
    if (selectedDevice.getCallNo().isEmpty()) {
      return;
    }
    Vsim vsim = vsimManager.getVsimByDeviceId(selectedDevice.getDeviceId());
    if (vsim != null) {
      fireSelectVsimEvent(vsim.getId());
    }
  }

  /**
   * The reset is refused for the whole selection if any selected device's vsim is syncing or
   * saving. After one confirmation, each device is reset through its own transaction.
   */
  private void resetDevices() {
    Device[] selectedDevices = getSelectedDevices();
    for (Device device : selectedDevices) {
      Vsim vsim = vsimManager.getVsimByDeviceId(device.getDeviceId());
      if (vsim != null
              && (vsim.getStatus() == Vsim.Status.SYNC_IN_PROGRESS || vsim.getStatus() == Vsim.Status.SAVE_IN_PROGRESS)) {
        String message = Translator.translate(TranslationId.DEV_PNL_RESDEV_ACTIVE_JOBS);
        JOptionPane.showMessageDialog(panel, message);
        return;
      }
    }
    if (selectedDevices.length > 0) {
      String message = Translator.translate(TranslationId.DEV_PNL_RESDEV_CONFIRM_MESSAGE);
      String title = Translator.translate(TranslationId.DEV_PNL_RESDEV_CONFIRM_TITLE);
      if (JOptionPane.showConfirmDialog(getPanel(), message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
        for (final Device device : selectedDevices) {
          final Transaction transaction = deviceManager.resetDevice(device);
          // The listener reacts only when the transaction reports ERROR: it detaches itself from
          // the notifying object and names the failed device ID in quotes. Any other status leaves
          // it attached for later notifications.
          transaction.addListener(new ModelObjectListener() {
            @Override
            public void modelObjectChanged(ModelObject object, Object key, Object detail) {
              switch (transaction.getStatus()) {
              case ERROR:
                object.removeListener(this);
                String message = Translator.translate(TranslationId.DEV_PNL_RESDEV_ERROR_MESSAGE);
                String title = Translator.translate(TranslationId.DEV_PNL_RESDEV_ERROR_TITLE);
                JOptionPane.showMessageDialog(panel, message + " \"" + device.getDeviceId() + "\"", title, JOptionPane.ERROR_MESSAGE);
              default:
                break;
              }
            }
          });
        }
      }
    }
  }

  /**
   * Adding needs at least one known definition; without one, a message is shown instead of the add
   * dialog.
   */
  private void addDevices() {
    if (definitionManager.getItems().length == 0) {
      String message = Translator.translate(TranslationId.DEV_PNL_NEW_DEVICES_ERROR);
      JOptionPane.showMessageDialog(panel, message);
      return;
    }
    new AddDeviceDialog(panel, deviceManager, definitionManager).showDialog();
  }

  /**
   * Builds a fresh array from the table's selected items on every call, so each predicate sees the
   * selection as it is at that moment; an empty selection yields a zero-length array.
   */
  private Device[] getSelectedDevices() {
    return deviceTable.getSelectedItems().toArray(new Device[] {});
  }

  /**
   * All selected devices must share one enabled state, and the target is the opposite of the first
   * device's state. If any device already matches the target, nothing happens.
   */
  private void enableDisableDevice() {
    Device[] selectedDevices = getSelectedDevices();
    if (selectedDevices.length == 0) {
      return;
    }
    // Check that either all selected are enabled or disabled
    boolean enable = !selectedDevices[0].isEnabled();
    for (Device d : selectedDevices) {
      if (d.isEnabled() == enable) {
        return;
      }
    }
    // Only a single device can be disabled at a time
    if (!enable && selectedDevices.length > 1) {
      return;
    }
    // Enabling must not exceed the maximum number of enabled devices
    if (enable && deviceManager.getNumberOfEnabledDevices() + selectedDevices.length > deviceManager.getMaxNumberOfDevices()) {
      JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.DEV_PNL_TOO_MANY_ENABLED));
      return;
    }
    // The result and failure reporting are handed to Tools.handleTransaction, together with the
    // translated failure message.
    Transaction transaction = deviceManager.enableDevice(selectedDevices, enable);
    Tools.handleTransaction(transaction, panel, Translator.translate(TranslationId.DEV_PNL_FAIL_TO_ENABLE_DISABLE));
  }

  /**
   * Dispatches on the identity of the event source. Each component appears in exactly one branch,
   * so branch order does not matter, and events from unlisted sources are ignored.
   */
  private class DeviceActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      if (source == deleteMenuBarItem || source == deletePopupMenuItem || source == deleteDeviceButton) {
        deleteDevices();
      } else if (source == baselineMenuBarItem || source == baselinePopupMenuItem) {
        runBaseline();
      } else if (source == upgradeSoftwareMenuBarItem || source == upgradeSoftwarePopupMenuItem || source == upgradeSoftwareDeviceButton) {
        upgradeSoftware();
      } else if (source == upgradeBootSoftwareMenuBarItem || source == upgradeBootSoftwarePopupMenuItem) {
        upgradeBootSoftware();
      } else if (source == upgradeLanguagePopupMenuItem || source == upgradeLanguageMenuBarItem) {
        upgradeLanguage();
      } else if (source == upgradePhoneBookPopupMenuItem || source == upgradePhoneBookMenuBarItem) {
        upgradePhoneBook();
      } else if (source == cancelMenuBarItem || source == cancelPopupMenuItem || source == cancelDeviceButton) {
        cancelUpgrades();
      } else if (source == gotoVsimMenuBarItem || source == gotoVsimPopupMenuItem) {
        gotoVsim();
      } else if (source == resetMenuBarItem || source == resetPopupMenuItem) {
        resetDevices();
      } else if (source == addMenuBarItem || source == addPopupMenuItem) {
        addDevices();
      } else if (source == assignMenuBarItem || source == assignPopupMenuItem) {
        assignVsimIdToDevice();
      } else if (source == propertiesMenuBarItem || source == propertiesPopupMenuItem) {
        displayProperties();
      } else if (source == enableDisableDeviceMenuBarItem || source == enableDisableDevicePopupMenuItem) {
        enableDisableDevice();
      } else if (source == editMenuBarItem || source == editPopupMenuItem) {
        editDeviceDescription();
      } else if (source == editParamMenuBarItem || source == editParamPopupMenuItem) {
        editParameters();
      } else if (source == applyTemplateMenuBarItem || source == applyTemplatePopupMenuItem) {
        runTemplate();
      } else if (source == downloadGenericFileMenuBarItem || source == downloadGenericFilePopupMenuItem) {
        downloadGenericFile();
      } else if (source == listGenericFileMenuBarItem || source == listGenericFilePopupMenuItem) {
        listGenericFiles();
      } else if (source == listAppsMenuBarItem || source == listAppsPopupMenuItem) {
        listApps();
      } else if (source == rebootDeviceMenuBarItem || source == rebootDevicePopupMenuItem) {
        rebootDevices();
      } else if (source == lockDeviceMenuBarItem || source == lockDevicePopupMenuItem) {
        lockDevices();
      } else if (source == editCertificatePopupMenuItem || source == editCertificateMenuBarItem) {
        editCertificates();
      }
    }
  }

  /**
   * An empty selection is ignored silently, while more than one row produces a message. The single
   * device must have a compatible definition for its type and parameter version.
   */
  private void editParameters() {
    if (deviceTable.getSelectedRowCount() == 0) {
      return;
    }
    if (deviceTable.getSelectedRowCount() != 1) {
      String message = Translator.translate(TranslationId.DEV_PNL_EDITPARM_ONLY_MESSAGE);
      String title = Translator.translate(TranslationId.DEV_PNL_EDITPARM_ONLY_TITLE);
      JOptionPane.showMessageDialog(getPanel(), message, title, JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    int selectedRow = deviceTable.getSelectedRow();
    Device device = deviceTable.getObjectAtRow(selectedRow);
    if (definitionManager.hasCompatibleDefinition(device.getDeviceType(), device.getParameterVersion())) {
      // An existing dialog that is still showing is brought forward. Otherwise the old entry, if
      // any, is replaced with a new dialog, so the map holds at most one dialog per device.
      if (editDialogs.containsKey(device) && editDialogs.get(device).isShowing()) {
        editDialogs.get(device).requestFocus();
      } else {
        editDialogs.remove(device);
        PdmDialog dialog = new EditParametersDialog<Device>(panel, device, deviceManager, definitionManager);
        editDialogs.put(device, dialog);
        dialog.showDialog();
      }
    } else {
      String message = Translator.translate(TranslationId.DEV_PNL_EDITPARM_NO_DEF_MSG);
      String title = Translator.translate(TranslationId.DEV_PNL_EDITPARM_NO_DEF_TITLE);
      JOptionPane.showMessageDialog(getPanel(), message, title, JOptionPane.INFORMATION_MESSAGE);

    }
  }

  /**
   * Every selected device must share the first device's type and parameter version, compared as
   * strings, or a message explains this. A device whose enabled state differs from the first
   * device's stops the action without a message. For example, two devices of the same type, one
   * enabled and one disabled, return silently.
   */
  private void runTemplate() {
    Device[] devices = getSelectedDevices();

    if (devices.length > 0) {
      Device firstDevice = devices[0];
      boolean enabled = firstDevice.isEnabled();
      String paramVersion = firstDevice.getParameterVersion();
      String deviceType = firstDevice.getDeviceType();
      for (Device device : devices) {
        if (!device.getDeviceType().equals(deviceType) || !device.getParameterVersion().equals(paramVersion)) {
          String message = Translator.translate(TranslationId.DEV_PNL_RUN_TMPL_SAME_MESSAGE);
          String title = Translator.translate(TranslationId.DEV_PNL_RUN_TMPL_SAME_TITLE);
          JOptionPane.showMessageDialog(getPanel(), message, title, JOptionPane.INFORMATION_MESSAGE);
          return;
        }
        if (device.isEnabled() != enabled) {
          return;
        }
      }
      new RunTemplateDialog(panel, devices, templateManager, definitionManager).showDialog();
    } else {
      String message = Translator.translate(TranslationId.DEV_PNL_RUN_TMPL_NO_SEL_MSG);
      String title = Translator.translate(TranslationId.DEV_PNL_RUN_TMPL_NO_SEL_TITLE);
      JOptionPane.showMessageDialog(getPanel(), message, title, JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /**
   * Unlike properties and number assignment, the description dialog accepts any number of selected
   * devices.
   */
  private void editDeviceDescription() {
    Device[] devices = getSelectedDevices();

    if (devices.length == 0) {
      JOptionPane.showMessageDialog(panel, MIN_ONE_DEVICE_SELECTED);
      return;
    }
    new EditDeviceDescriptionDialog<Device>(panel, devices, deviceManager).showDialog();
  }

  /**
   * Exactly one device is required; zero and several selections get different messages. The panel
   * passes itself into the properties dialog as well as the managers.
   */
  private void displayProperties() {
    Device[] devices = getSelectedDevices();

    if (devices.length == 0) {
      JOptionPane.showMessageDialog(panel, MIN_ONE_DEVICE_SELECTED);
      return;
    }
    if (devices.length != 1) {
      JOptionPane.showMessageDialog(panel, EXACT_ONE_DEVICE_SELECTED);
      return;
    }
    Device device = devices[0];
    new DevicePropertiesDialog(panel, this, device, deviceManager, baselineManager).showDialog();
  }

  /**
   * Number assignment needs exactly one device and a compatible definition; that definition is
   * passed into the dialog.
   */
  private void assignVsimIdToDevice() {
    Device[] devices = getSelectedDevices();

    if (devices.length == 0) {
      JOptionPane.showMessageDialog(panel, MIN_ONE_DEVICE_SELECTED);
      return;
    }
    if (devices.length != 1) {
      JOptionPane.showMessageDialog(panel, EXACT_ONE_DEVICE_SELECTED);
      return;
    }

    Device device = devices[0];
    DefinitionFile definition = definitionManager.getCompatibleDefinition(device.getDeviceType(), device.getParameterVersion());

    if (definition == null) {
      JOptionPane.showMessageDialog(panel, NO_COMPATIBLE_DEFINTION);
      return;
    }
    new AssignNumberDialog(panel, device, deviceManager, vsimManager, definition).showDialog();
  }

  /**
   * Handles clicks on the table and the scroll pane. Whether a popup trigger comes on press,
   * release or click depends on the platform, so maybeShowPopup is tried on all three.
   */
  private class TableMouseListener extends MouseAdapter {
    @Override
    public void mousePressed(MouseEvent me) {
      int row = deviceTable.rowAtPoint(me.getPoint());
      // Selects the row under the pointer only when at most one row is already selected. For
      // example, right-clicking row 7 while rows 2 to 4 are selected keeps those three rows, and
      // the popup then acts on them.
      if (row >= 0 && deviceTable.getSelectedRowCount() <= 1) {
        deviceTable.setRowSelectionInterval(row, row);
      }
      maybeShowPopup(me);
    }

    @Override
    public void mouseClicked(MouseEvent me) {
      // A left double-click upgrades software only when exactly one row is selected, file download
      // is licensed and deviceIsUpgradable passes; upgradeSoftware then checks
      // canStartDownload(SOFTWARE) again.
      if (me.getButton() == MouseEvent.BUTTON1 && me.getClickCount() > 1) {
        if (deviceTable.getSelectedRowCount() != 1) {
          return;
        }

        int selectedIndex = deviceTable.getSelectedRows()[0];
        Device device = deviceTable.getObjectAtRow(selectedIndex);
        boolean downloadAllowed = !loginManager.hasOption(LicenseOption.FILEDOWNLOAD_DISABLED);
        if (device != null && deviceIsUpgradable(device) && downloadAllowed) {
          upgradeSoftware();
        }
      } else {
        maybeShowPopup(me);
      }
    }

    @Override
    public void mouseReleased(MouseEvent me) {
      maybeShowPopup(me);
    }

    private void maybeShowPopup(MouseEvent me) {
      if (me.isPopupTrigger()) {
        popupMenu.show(me.getComponent(), me.getX(), me.getY());
      }
    }
  }

  /**
   * F12 and the context-menu key are handled on release. Every key press first refreshes all menu
   * states. Swing runs KeyListeners before key bindings, so accelerators pressed in the table see
   * freshly computed enabled states.
   */
  private final class TableKeyListener implements KeyListener {
    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
      int keyCode = e.getKeyCode();
      switch (keyCode) {
      case KeyEvent.VK_F12:
        updateCurrentCellValue();
        break;
      // Opens the popup at the top-left corner of the selected cell. With no row selected,
      // getCellRect gets a negative row and gives y 0, so the popup opens at the table's top edge.
      case KeyEvent.VK_CONTEXT_MENU:
        updateFromSelection();
        int rowNo = deviceTable.getSelectedRow();
        int colNo = deviceTable.getSelectedColumn();
        Rectangle rectangle = deviceTable.getCellRect(rowNo, colNo, false);
        Point point = rectangle.getLocation();
        popupMenu.show(e.getComponent(), point.x, point.y);
      default:
        break;
      }
    }

    @Override
    public void keyPressed(KeyEvent e) {
      updateFromSelection();
    }
  }

  /**
   * The toolbar and information panel update only once the selection stops adjusting, which avoids
   * repeated log requests while a drag selection is in progress. fireListSelectionChanged runs for
   * every event, including intermediate ones.
   */
  private final class TableSelectionListener implements ListSelectionListener {
    @Override
    public void valueChanged(ListSelectionEvent lse) {
      if (!lse.getValueIsAdjusting()) {
        updateToolbarFromSelection();
        updateInformationPanel();
      }
      fireListSelectionChanged();
    }
  }

  /**
   * Consulted by updateFromSelection, where a license that is not OK makes the enable/disable item
   * visible.
   */
  private boolean isLicenseOk() {
    return deviceManager.isLicenseOk();
  }

  /**
   * Copies the text of the selected cell into the filter panel's current-cell field; bound to F12.
   */
  private void updateCurrentCellValue() {
    filterPanel.setCurrentCellValue(deviceTable.getSelectedCellAsString());
  }

  /**
   * Update toolbar buttons state based on current selection(s)
   */
  private void updateToolbarFromSelection() {
    boolean enabled = onlyOfflineDevicesSelected();
    boolean downloadAllowed = !loginManager.hasOption(LicenseOption.FILEDOWNLOAD_DISABLED);
    boolean enableUpgradeSW = canStartDownload(DownloadType.SOFTWARE) && downloadAllowed;
    boolean enableCancel = canCancel();

    debugVisible(upgradeSoftwareMenuBarItem, downloadAllowed);

    setEnabled(deleteDeviceButton, enabled, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_DELETE));
    setEnabled(upgradeSoftwareDeviceButton, enableUpgradeSW, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_UPGRADE_SOFTWARE));
    setEnabled(cancelDeviceButton, enableCancel, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_CANCEL_UPGRADE));
  }

  /**
   * Clears the panel, then, for exactly one selected device, sets its ID and requests all of its
   * logs. The entries arrive later through the log listener, which appends normal logs. With
   * several devices selected, the panel stays empty.
   */
  private void updateInformationPanel() {
    if (deviceInformationPanel == null) {
      // Information panel is not active
      return;
    }
    deviceInformationPanel.clearDeviceInformation();
    Device[] selectedDevices = getSelectedDevices();
    if (selectedDevices.length == 0) {
      return;
    }
    if (selectedDevices.length > 1) {
      deviceInformationPanel.clearDeviceInformation();
    } else {
      deviceInformationPanel.setDeviceId(selectedDevices[0].getDeviceId());
      logManager.getAllDeviceLogsRequest(selectedDevices[0].getDeviceId());
    }
  }

  /**
   * Update all components of the Device View depending on current selection(s)
   */
  private void updateFromSelection() {
    int nrOfRowsSelected = deviceTable.getSelectedRowCount();
    boolean onlyOfflineDevicesSelected = onlyOfflineDevicesSelected();
    boolean disabledDevicesSelected = onlyDisabledDevicesSelected();
    boolean enabledDevicesSelected = onlyEnabledDevicesSelected();
    boolean devicesWithoutNumbersSelected = onlyDevicesWithoutNumbersSelected();
    // The enable/disable item is shown only when the license is not OK or at least one managed
    // device, selected or not, is disabled.
    boolean showEnableDisable = !isLicenseOk() || hasDisabledDevices();

    boolean enabledBaseline = canResetBaseline() && enabledDevicesSelected;
    boolean onlyOnlineDevicesSelected = onlyOnlineDevicesSelected();
    boolean oneDeviceSelected = nrOfRowsSelected == 1;
    // Factory reset needs every selected device online and enabled, and no compatible definition
    // among them carrying noParameters. Devices with no compatible definition do not block it.
    boolean enabledReset = onlyOnlineDevicesSelected && enabledDevicesSelected && canBeFactoryReset();
    boolean singleEnabledSelected = oneDeviceSelected && enabledDevicesSelected;
    boolean anyDeviceSelected = nrOfRowsSelected >= 1;
    boolean assignEnabled = canBeAssignedANumber() && enabledDevicesSelected;
    boolean enableEditParameter = oneDeviceSelected && onlyOnlineDevicesSelected && assignEnabled;
    // Apply Template needs a non-empty selection where every device is online, enabled and has no
    // call number.
    boolean enabledApplyTemplate = anyDeviceSelected && onlyOnlineDevicesSelected && enabledDevicesSelected && devicesWithoutNumbersSelected;
    boolean enableListFiles = canListFiles();
    boolean enableListApps = canListApps();
    boolean enableEditCertificates = canEditCertificates();
    boolean enabledDownloadGenericFile = canStartDownload(DownloadType.GENERICFILE_DOWNLOAD);
    boolean enabledReboot = enabledDevicesSelected && canRebootDevices();
    // Edit is disabled only when every selected device has DESCRIPTION_LOCKED. For example, two
    // devices of which one is locked leave the item enabled.
    boolean enabledEdit = anyDeviceSelected && enabledDevicesSelected && !onlyCapableDevicesSelected(DeviceCapability.DESCRIPTION_LOCKED);
    boolean lockEnabled = enabledDevicesSelected && canLockDevices();

    // Add is possible while the enabled count is below the maximum. For example, 10 enabled out of
    // a maximum of 10 disables it.
    boolean canAddDevice = deviceManager.getNumberOfEnabledDevices() < deviceManager.getMaxNumberOfDevices();

    setEnabled(addMenuBarItem, canAddDevice, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_ADD));
    setEnabled(addPopupMenuItem, canAddDevice, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_ADD));

    setEnabled(editParamMenuBarItem, enableEditParameter, Translator.translateHelptext(TranslationId.DEV_PNL_LABEL_EDIT_PARAM));
    setEnabled(editParamPopupMenuItem, enableEditParameter, Translator.translateHelptext(TranslationId.DEV_PNL_LABEL_EDIT_PARAM));
    // Visibility comes from the brand setting and is set separately from enablement, so a hidden
    // item stays hidden whatever its enabled state.
    editParamMenuBarItem.setVisible(Config.isSet(BrandSetting.ENABLE_DEVICE_PARAMETER_EDIT));
    editParamPopupMenuItem.setVisible(Config.isSet(BrandSetting.ENABLE_DEVICE_PARAMETER_EDIT));

    setEnabled(applyTemplateMenuBarItem, enabledApplyTemplate, Translator.translateHelptext(TranslationId.DEV_PNL_LABEL_APPLY_TEMPL));
    setEnabled(applyTemplatePopupMenuItem, enabledApplyTemplate, Translator.translateHelptext(TranslationId.DEV_PNL_LABEL_APPLY_TEMPL));
    applyTemplateMenuBarItem.setVisible(Config.isSet(BrandSetting.ENABLE_DEVICE_PARAMETER_EDIT));
    applyTemplatePopupMenuItem.setVisible(Config.isSet(BrandSetting.ENABLE_DEVICE_PARAMETER_EDIT));

    setEnabled(editMenuBarItem, enabledEdit, MENU_ITEM_EDIT);
    setEnabled(editPopupMenuItem, enabledEdit, MENU_ITEM_EDIT);

    setEnabled(assignMenuBarItem, assignEnabled, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_ASSIGN));
    setEnabled(assignPopupMenuItem, assignEnabled, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_ASSIGN));
    debugEnable(assignMenuBarItem, MENU_ITEM_ASSIGN, assignEnabled);
    debugEnable(assignPopupMenuItem, MENU_ITEM_ASSIGN, assignEnabled);

    setEnabled(deletePopupMenuItem, onlyOfflineDevicesSelected, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_DELETE));
    setEnabled(deleteMenuBarItem, onlyOfflineDevicesSelected, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_DELETE));
    setEnabled(deleteDeviceButton, onlyOfflineDevicesSelected, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_DELETE));

    setEnabled(baselineMenuBarItem, enabledBaseline, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_RUN_BASELINE));
    setEnabled(baselinePopupMenuItem, enabledBaseline, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_RUN_BASELINE));

    // The list-files items are re-evaluated only when both debug mode and SYSPDM are set; this
    // also keeps setEnabled away from the fields, which stay null without SYSPDM.
    if (Config.isDebug() && Config.isSet(SystemSetting.SYSPDM)) {
      setEnabled(listGenericFileMenuBarItem, enableListFiles, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_LIST_FILES));
      setEnabled(listGenericFilePopupMenuItem, enableListFiles, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_LIST_FILES));
    }

    if (Config.isSet(SystemSetting.SYSPDM) && Config.isSet(BrandSetting.ENABLE_APPS)) {
      setEnabled(listAppsMenuBarItem, enableListApps, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_LIST_APPS));
      setEnabled(listAppsPopupMenuItem, enableListApps, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_LIST_APPS));
    }

    if (Config.isSet(SystemSetting.SYSPDM)) {
      setEnabled(downloadGenericFileMenuBarItem, enabledDownloadGenericFile, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_UL_FILE));
      setEnabled(downloadGenericFilePopupMenuItem, enabledDownloadGenericFile, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_UL_FILE));
    }

    setEnabled(rebootDeviceMenuBarItem, enabledReboot, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_REBOOT_DEVICE));
    setEnabled(rebootDevicePopupMenuItem, enabledReboot, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_REBOOT_DEVICE));
    setEnabled(lockDeviceMenuBarItem, lockEnabled, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_LOCK_DEVICE));
    setEnabled(lockDevicePopupMenuItem, lockEnabled, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_LOCK_DEVICE));
    setEnabled(editCertificateMenuBarItem, enableEditCertificates, Translator.translateHelptext(TranslationId.DEV_PNL_LABEL_EDIT_CERT));
    setEnabled(editCertificatePopupMenuItem, enableEditCertificates, Translator.translateHelptext(TranslationId.DEV_PNL_LABEL_EDIT_CERT));

    // Baseline items are shown only while the login carries BASELINE_ENABLED; when shown, their
    // enabled state comes from canResetBaseline and an all-enabled selection.
    boolean baselineFunctionEnabled = loginManager.hasOption(LicenseOption.BASELINE_ENABLED);
    baselineMenuBarItem.setVisible(baselineFunctionEnabled);
    baselinePopupMenuItem.setVisible(baselineFunctionEnabled);

    setEnabled(resetMenuBarItem, enabledReset, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_FACTORY_RESET));
    setEnabled(resetPopupMenuItem, enabledReset, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_FACTORY_RESET));
    debugEnable(resetMenuBarItem, MENU_ITEM_FACTORY_RESET, enabledReset);
    debugEnable(resetPopupMenuItem, MENU_ITEM_FACTORY_RESET, enabledReset);

    setEnabled(propertiesMenuBarItem, oneDeviceSelected, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_PROPERTIES));
    setEnabled(propertiesPopupMenuItem, oneDeviceSelected, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_PROPERTIES));

    boolean enableCancel = canCancel();
    boolean downloadAllowed = !loginManager.hasOption(LicenseOption.FILEDOWNLOAD_DISABLED);

    // Go-to-number requires exactly one selected device, and exactly one vsim matching its call
    // number and device type; zero or several matches disable it.
    Device selectedDevice = oneDeviceSelected ? getSelectedDevices()[0] : null;
    boolean enableGotoNumber = (selectedDevice != null && vsimManager.findVsimsByCallNo(selectedDevice.getCallNo(), selectedDevice.getDeviceType()).length == 1);
    setEnabled(gotoVsimMenuBarItem, enableGotoNumber, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_GO_TO_NUMBER));
    setEnabled(gotoVsimPopupMenuItem, enableGotoNumber, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_GO_TO_NUMBER));

    boolean enableUpgradeSW = canStartDownload(DownloadType.SOFTWARE) && downloadAllowed;
    // Language, phonebook and boot upgrades additionally require the matching capability in each
    // selected device's compatible definition. Software upgrade needs only canStartDownload and
    // the license.
    boolean enableUpgradeLang = canStartDownload(DownloadType.LANGUAGE) && downloadAllowed &&
            onlyCapableDevicesSelected(DefinitionCapability.DefinitionCapabilityType.translatable);
    boolean enableUpgradePB = canStartDownload(DownloadType.PHONEBOOK) && downloadAllowed &&
            onlyCapableDevicesSelected(DefinitionCapability.DefinitionCapabilityType.companyPhonebook);
    boolean enableUpgradeBoot = canStartDownload(DownloadType.BOOTSOFTWARE) && downloadAllowed &&
            onlyCapableDevicesSelected(DefinitionCapability.DefinitionCapabilityType.bootSoftware);

    debugVisible(upgradeSoftwarePopupMenuItem, downloadAllowed);
    debugVisible(upgradeSoftwareMenuBarItem, downloadAllowed);
    debugVisible(upgradeSoftwareDeviceButton, downloadAllowed);

    debugVisible(upgradeLanguageMenuBarItem, downloadAllowed);
    debugVisible(upgradeLanguagePopupMenuItem, downloadAllowed);

    debugVisible(upgradePhoneBookPopupMenuItem, downloadAllowed);
    debugVisible(upgradePhoneBookMenuBarItem, downloadAllowed);

    debugVisible(cancelDeviceButton, downloadAllowed);
    debugVisible(cancelMenuBarItem, downloadAllowed);
    debugVisible(cancelPopupMenuItem, downloadAllowed);

    setEnabled(upgradeSoftwarePopupMenuItem, enableUpgradeSW, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_UPGRADE_SOFTWARE));
    setEnabled(upgradeSoftwareMenuBarItem, enableUpgradeSW, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_UPGRADE_SOFTWARE));
    setEnabled(upgradeSoftwareDeviceButton, enableUpgradeSW, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_UPGRADE_SOFTWARE));

    setEnabled(upgradeBootSoftwarePopupMenuItem, enableUpgradeBoot, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_UPGRADE_BOOT));
    setEnabled(upgradeBootSoftwareMenuBarItem, enableUpgradeBoot, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_UPGRADE_BOOT));

    setEnabled(upgradeLanguageMenuBarItem, enableUpgradeLang, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_UPGRADE_LANGUAGE));
    setEnabled(upgradeLanguagePopupMenuItem, enableUpgradeLang, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_UPGRADE_LANGUAGE));

    setEnabled(upgradePhoneBookPopupMenuItem, enableUpgradePB, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_UPGRADE_PHONEBOOK));
    setEnabled(upgradePhoneBookMenuBarItem, enableUpgradePB, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_UPGRADE_PHONEBOOK));
    // Phonebook upload items follow a brand setting, applied after their enabled state.
    upgradePhoneBookPopupMenuItem.setVisible(Config.isSet(BrandSetting.ENABLE_COMPANY_PHONEBOOK_UPLOAD));
    upgradePhoneBookMenuBarItem.setVisible(Config.isSet(BrandSetting.ENABLE_COMPANY_PHONEBOOK_UPLOAD));

    setEnabled(cancelPopupMenuItem, enableCancel, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_CANCEL_UPGRADE));
    setEnabled(cancelMenuBarItem, enableCancel, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_CANCEL_UPGRADE));
    setEnabled(cancelDeviceButton, enableCancel, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_CANCEL_UPGRADE));

    // The label reads Enable when every selected device is disabled, and Disable otherwise. The
    // item is active for an all-disabled selection or for exactly one enabled device. For example,
    // two enabled devices show Disable but stay inactive, which matches the single-device limit in
    // enableDisableDevice.
    if (disabledDevicesSelected) {
      enableDisableDeviceMenuBarItem.setText(MENU_ITEM_ENABLE_DEVICE);
      enableDisableDevicePopupMenuItem.setText(MENU_ITEM_ENABLE_DEVICE);
    } else {
      enableDisableDeviceMenuBarItem.setText(MENU_ITEM_DISABLE_DEVICE);
      enableDisableDevicePopupMenuItem.setText(MENU_ITEM_DISABLE_DEVICE);
    }
    setEnabled(enableDisableDeviceMenuBarItem, disabledDevicesSelected || singleEnabledSelected, null);
    setEnabled(enableDisableDevicePopupMenuItem, disabledDevicesSelected || singleEnabledSelected, null);

    debugVisible(enableDisableDeviceMenuBarItem, showEnableDisable);
    debugVisible(enableDisableDevicePopupMenuItem, showEnableDisable);

  }

  /**
   * Update the error summary shown above the device table
   */
  private void updateErrorDevices() {
    summaryErrorText.setText(Translator.translate(TranslationId.DEV_PNL_LOG_ERROR_SUMMARY_START) + " " + logManager.getErrorDeviceCount() + " "
            + Translator.translate(TranslationId.DEV_PNL_LOG_ERROR_SUMMARY_END));
    if (logManager.getErrorDeviceCount() == 0) {
      summaryErrorIcon.setVisible(false);
      summaryErrorText.setVisible(false);
    } else {
      summaryErrorIcon.setVisible(true);
      summaryErrorText.setVisible(true);
    }
  }

  /**
   * Scans every device known to the manager, not just the selection, and stops at the first
   * disabled one.
   */
  private boolean hasDisabledDevices() {
    for (Device d : deviceManager.getItems()) {
      if (!d.isEnabled()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns false for an empty selection, as does its enabled counterpart, so with nothing
   * selected neither all-disabled nor all-enabled holds.
   */
  private boolean onlyDisabledDevicesSelected() {
    Device[] selectedDevices = getSelectedDevices();
    if (selectedDevices.length == 0) {
      return false;
    }
    for (Device d : selectedDevices) {
      if (d.isEnabled()) {
        return false;
      }
    }
    return true;
  }

  private boolean onlyEnabledDevicesSelected() {
    Device[] selectedDevices = getSelectedDevices();
    if (selectedDevices.length == 0) {
      return false;
    }

    for (Device d : selectedDevices) {
      if (!d.isEnabled()) {
        return false;
      }
    }
    return true;
  }

  /**
   * All selected devices must be enabled and of the first device's type, and that type must have a
   * baseline. For example, two devices of different types give false.
   */
  private boolean canResetBaseline() {
    Device[] selectedDevices = getSelectedDevices();
    if (selectedDevices.length == 0) {
      return false;
    }

    String deviceType = selectedDevices[0].getDeviceType();
    for (Device d : selectedDevices) {
      if (!d.getDeviceType().equals(deviceType)) {
        return false;
      }
      if (!d.isEnabled()) {
        return false;
      }
    }
    if (!baselineManager.hasBaseline(deviceType)) {
      return false;
    }

    return true;
  }

  /**
   * Returns true at the first active download whose type is not part of the device type's active
   * baseline. It returns false as soon as any device's download entry, active or not, is of a type
   * the active baseline includes. The baseline test runs before the active test, so an active
   * software upload under a software baseline cannot be cancelled. An active baseline must exist
   * for each device type that has download entries.
   */
  private boolean canCancel() {
    Device[] selectedDevices = getSelectedDevices();
    if (selectedDevices.length == 0) {
      return false;
    }
    for (Device device : selectedDevices) {
      DownloadInformation[] downloadPairs = device.getDownloadInformation();
      for (DownloadInformation pair : downloadPairs) {

        Baseline activeBaseline = baselineManager.getActiveBaseline(device.getDeviceType());
        switch (pair.getDownloadType()) {
        case SOFTWARE:
          if (activeBaseline.hasSoftware()) {
            return false;
          }
          break;
        case LANGUAGE:
          if (activeBaseline.hasLanguage()) {
            return false;
          }
          break;
        case BOOTSOFTWARE:
          if (activeBaseline.hasBootSoftware()) {
            return false;
          }
          break;
        default:
          break;
        }
        if (pair.isActive()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Uses the exact definition from getDefinition, not the compatible one, and needs at least one
   * download target for exactly one enabled device.
   */
  private boolean canListFiles() {
    if (getSelectedDevices().length == 1 && getSelectedDevices()[0].isEnabled()) {
      DefinitionFile definition = definitionManager.getDefinition(getSelectedDevices()[0].getDeviceType(), getSelectedDevices()[0]
              .getParameterVersion());
      if (definition == null) {
        return false;
      }
      if (definition.getDownloadTargets().length > 0) {
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Same single, enabled device rule as listing files, but it checks the exact definition for the
   * apps capability.
   */
  private boolean canListApps() {
    if (getSelectedDevices().length == 1 && getSelectedDevices()[0].isEnabled()) {
      DefinitionFile definition = definitionManager.getDefinition(getSelectedDevices()[0].getDeviceType(), getSelectedDevices()[0]
              .getParameterVersion());
      if (definition == null) {
        return false;
      }
      if (definition.hasCapability(DefinitionCapabilityType.apps)) {
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Same single, enabled device rule, checking the exact definition for the certificateFiles
   * capability; this also secures the index 0 used by editCertificates.
   */
  private boolean canEditCertificates() {
    if (getSelectedDevices().length == 1 && getSelectedDevices()[0].isEnabled()) {
      DefinitionFile definition = definitionManager.getDefinition(getSelectedDevices()[0].getDeviceType(), getSelectedDevices()[0]
              .getParameterVersion());
      if (definition == null) {
        return false;
      }
      if (definition.hasCapability(DefinitionCapabilityType.certificateFiles)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Every selected device's compatible definition must exist and be rebootable. An empty selection
   * skips the loop and returns true, so updateFromSelection combines this with an all-enabled
   * test, which is false when nothing is selected.
   */
  private boolean canRebootDevices() {
    for (Device d : getSelectedDevices()) {
      DefinitionFile definition = definitionManager.getCompatibleDefinition(d.getDeviceType(), d.getParameterVersion());
      if (definition == null) {
        return false;
      }
      if (!definition.hasCapability(DefinitionCapabilityType.rebootable)) {
        return false;
      }
    }
    return true;
  }

  /**
   * A hashed parameter version needs the exact definition, while other versions use a compatible
   * one; either way it must be lockable. As with reboot, an empty selection returns true.
   */
  private boolean canLockDevices() {
    for (Device d : getSelectedDevices()) {
      if (ParameterVersion.isHash(d.getParameterVersion())) {
        // Hashed parameter version: the exact definition is required
        DefinitionFile definition = definitionManager.getDefinition(d.getDeviceType(), d.getParameterVersion());
        if (definition == null) {
          return false;
        }
        if (!definition.hasCapability(DefinitionCapabilityType.lockable)) {
          return false;
        }
      } else {
        // Otherwise a compatible definition is used
        DefinitionFile definition = definitionManager.getCompatibleDefinition(d.getDeviceType(), d.getParameterVersion());
        if (definition == null) {
          return false;
        }
        if (!definition.hasCapability(DefinitionCapabilityType.lockable)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * The selection must be non-empty, all enabled and all of the first device's type, with no
   * active download of the requested type; active generic-file downloads never block. For example,
   * two enabled devices of one type, one with an active software upload, fail for SOFTWARE but can
   * pass for LANGUAGE. The component checks below need an active baseline for the device type.
   */
  private boolean canStartDownload(DownloadType downloadType) {
    Device[] selectedDevices = getSelectedDevices();
    if (selectedDevices.length == 0) {
      return false;
    }
    String deviceType = selectedDevices[0].getDeviceType();
    for (Device d : selectedDevices) {
      if (!d.isEnabled()) {
        // All devices must be enabled, otherwise no one is valid
        return false;
      }
      if (!deviceType.equals(d.getDeviceType())) {
        // All devices must be of same type, otherwise no one is valid
        return false;
      }
      for (DownloadInformation di : d.getDownloadInformation()) {
        if (di.getDownloadType() == downloadType && di.getDownloadType() != DownloadType.GENERICFILE_DOWNLOAD && di.isActive()) {
          return false;
        }
      }
    }

    switch (downloadType) {
    case SOFTWARE:
      if (baselineManager.getActiveBaseline(deviceType).hasSoftware()) {
        return false;
      }
      break;
    case LANGUAGE:
      if (baselineManager.getActiveBaseline(deviceType).hasLanguage()) {
        return false;
      }
      break;
    case BOOTSOFTWARE:
      if (baselineManager.getActiveBaseline(deviceType).hasBootSoftware()) {
        return false;
      }
      break;
    // Targets of the first device's exact definition form the reference set, and every later
    // device's targets must all be in it. For example, first {A,B} with second {A} passes, but
    // first {A} with second {A,B} fails. Matching relies on DownloadTarget equals.
    case GENERICFILE_DOWNLOAD:
      Vector<DownloadTarget> targets = new Vector<DownloadTarget>();
      boolean first = true;
      for (Device d : selectedDevices) {
        DefinitionFile definition = definitionManager.getDefinition(d.getDeviceType(), d.getParameterVersion());
        if (definition == null) {
          return false;
        }
        if (definition.getDownloadTargets().length < 1) {
          return false;
        }
        if (first) {
          for (DownloadTarget t : definition.getDownloadTargets()) {
            targets.add(t);
          }
          first = false;
        } else {
          for (DownloadTarget t : definition.getDownloadTargets()) {
            if (!targets.contains(t)) {
              return false;
            }
          }
        }
      }
      break;
    // Phonebook downloads have no baseline restriction, so only the shared checks above apply to
    // them.
    case PHONEBOOK:
      break;
    default:
      break;
    }
    return true;
  }

  /**
   * Tests a per-device capability on every selected device; an empty selection returns false.
   */
  private boolean onlyCapableDevicesSelected(DeviceCapability capability) {
    Device[] selectedDevices = getSelectedDevices();
    if (selectedDevices.length == 0) {
      return false;
    }
    for (Device d : selectedDevices) {
      if (!d.hasCapability(capability)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Besides the definition capability, every device must be enabled, of the first device's type,
   * pass deviceIsUpgradable and have a compatible definition. An empty selection gives false.
   */
  private boolean onlyCapableDevicesSelected(DefinitionCapabilityType capability) {
    Device[] selectedDevices = getSelectedDevices();
    if (selectedDevices.length == 0) {
      return false;
    }
    for (Device d : selectedDevices) {
      if (!d.isEnabled()) {
        return false;
      }
      if (!d.getDeviceType().equals(selectedDevices[0].getDeviceType())) {
        return false;
      }
      if (!deviceIsUpgradable(d)) {
        return false;
      }
      DefinitionFile definition = definitionManager.getCompatibleDefinition(d.getDeviceType(), d.getParameterVersion());
      if (definition == null) {
        return false;
      }
      if (!definition.hasCapability(capability)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Exactly one enabled, online device with no call number, whose compatible definition exists and
   * does not declare noParameters.
   */
  private boolean canBeAssignedANumber() {
    Device[] selectedDevices = getSelectedDevices();
    if (selectedDevices.length != 1) {
      return false;
    }
    Device device = selectedDevices[0];
    if (!device.isEnabled()) {
      return false;
    }

    if (!device.getCallNo().isEmpty()) {
      return false;
    }
    if (!device.isOnline()) {
      return false;
    }
    DefinitionFile compatibleDefinition = definitionManager.getCompatibleDefinition(device.getDeviceType(), device.getParameterVersion());
    if (compatibleDefinition == null) {
      return false;
    }
    if (compatibleDefinition.hasCapability(DefinitionCapabilityType.noParameters)) {
      return false;
    }
    return true;
  }

  /**
   * An empty selection gives false. Devices without a compatible definition are skipped, and any
   * compatible definition with noParameters vetoes the reset.
   */
  private boolean canBeFactoryReset() {
    if (getSelectedDevices().length == 0) {
      return false;
    }
    for (Device d : getSelectedDevices()) {
      DefinitionFile compatibleDefinition = definitionManager.getCompatibleDefinition(d.getDeviceType(), d.getParameterVersion());
      if (compatibleDefinition == null) {
        continue;
      }
      if (compatibleDefinition.hasCapability(DefinitionCapabilityType.noParameters)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Both online and offline tests return false for an empty selection, which keeps Delete disabled
   * when nothing is selected.
   */
  private boolean onlyOnlineDevicesSelected() {
    if (getSelectedDevices().length == 0) {
      return false;
    }

    for (Device device : getSelectedDevices()) {
      if (!device.isOnline()) {
        return false;
      }
    }
    return true;
  }

  private boolean onlyDevicesWithoutNumbersSelected() {
    if (getSelectedDevices().length == 0) {
      return false;
    }

    for (Device device : getSelectedDevices()) {
      if (!device.getCallNo().isEmpty()) {
        return false;
      }
    }
    return true;
  }

  private boolean onlyOfflineDevicesSelected() {
    if (getSelectedDevices().length == 0) {
      return false;
    }

    for (Device device : getSelectedDevices()) {
      if (device.isOnline()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Tries LANGUAGE, then PHONEBOOK, then SOFTWARE through canStartDownload and returns true at the
   * first that passes. Because PHONEBOOK has no baseline condition, a non-empty, all-enabled,
   * single-type selection with no active phonebook upload already gives true. The result is
   * computed from the current table selection.
   */
  private boolean deviceIsUpgradable(Device d) {
    if (!canStartDownload(DownloadType.LANGUAGE)) {
      if (!canStartDownload(DownloadType.PHONEBOOK)) {
        if (!canStartDownload(DownloadType.SOFTWARE)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Resets the type list to its default selection first, then selects the device and scrolls
   * column 1 of the selected row into view.
   */
  public void setSelectedDevice(String deviceId, String hintText) {
    deviceTypeList.setDefaultSelection();
    Device item = deviceManager.getDevice(deviceId);
    deviceTable.setSelectedObject(item);
    Rectangle rect = deviceTable.getCellRect(deviceTable.getSelectedRow(), 1, false);
    deviceTable.scrollRectToVisible(rect);
  }

  public void addSelectVsimRequestListener(SelectVsimRequestListener listener) {
    synchronized (selectVsimRequestListeners) {
      selectVsimRequestListeners.add(listener);
    }
  }

  public void removeSelectVsimRequestListener(SelectVsimRequestListener listener) {
    synchronized (selectVsimRequestListeners) {
      selectVsimRequestListeners.remove(listener);
    }
  }

  /**
   * Listeners are called while the list is locked and being iterated, so a listener must not add
   * or remove listeners from inside selectVsimRequest.
   */
  private void fireSelectVsimEvent(long vsimId) {
    synchronized (selectVsimRequestListeners) {
      for (SelectVsimRequestListener listener : selectVsimRequestListeners) {
        listener.selectVsimRequest(vsimId);
      }
    }
  }

  /**
   * Adapter that lets other views request a device selection; it forwards to setSelectedDevice.
   */
  public class SelectDeviceListener implements SelectDeviceRequestListener {
    @Override
    public void selectDeviceRequest(String deviceId, String hintText) {
      setSelectedDevice(deviceId, hintText);
    }
  }

  /**
   * Mouse listener for showing up the fault information list
   * 
   */

  private class SummaryErrorTextMouseAdapter extends MouseAdapter {
    public SummaryErrorTextMouseAdapter() {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
      if (e.getButton() == MouseEvent.BUTTON1 && logErrorsListDialog == null) {
        logErrorsListDialog = new LogErrorsListDialog(panel, deviceManager, logManager);
        logErrorsListDialog.showDialog();
        logErrorsListDialog.addWindowListener(new WindowAdapter() {
          @Override
          public void windowClosed(WindowEvent arg0) {
            logErrorsListDialog = null;
          };
        });
      }
    }
  }

}

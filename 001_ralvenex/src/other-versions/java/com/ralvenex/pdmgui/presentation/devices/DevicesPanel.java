/*
 * Builds and runs a device management screen made of a toolbar, a device-type list, a filter panel
 * and a device table, along with a right-click popup menu and a menu-bar menu that offer the same
 * device actions. Every button and menu item is routed through one action listener, which uses the
 * event source to pick an action method. Each action reads the current table selection, checks it,
 * often asks for confirmation, and then hands the work to a manager or opens a dialog. After
 * selection changes, key presses, configuration changes and manager notifications,
 * updateFromSelection recomputes which actions are enabled or visible. Requests to show a device's
 * number leave through registered select-vsim listeners, and select-device requests come in
 * through SelectDeviceListener.
 */
package com.ralvenex.pdmgui.presentation.devices;

import com.ralvenex.gui.DeviceTypeList;
import com.ralvenex.gui.FilterPanel;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.baselines.Baseline;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.devices.DownloadInformation;
import com.ralvenex.pdmgui.model.devices.DownloadType;
import com.ralvenex.pdmgui.model.language.LanguageManager;
import com.ralvenex.pdmgui.model.loginhandling.LicenseOption;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.model.packages.PackageManager;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability;
import com.ralvenex.pdmgui.model.phonebook.PhoneBookManager;
import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmMainPanel;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.pdmgui.presentation.SelectDeviceRequestListener;
import com.ralvenex.pdmgui.presentation.SelectVsimRequestListener;
import com.ralvenex.pdmgui.presentation.filehandling.languages.LanguageUpgradeDialog;
import com.ralvenex.pdmgui.presentation.filehandling.phonebook.PhoneBookUpgradeDialog;
import com.ralvenex.pdmgui.presentation.filehandling.softwares.FirmwareUpgradeDialog;
import com.ralvenex.pdmgui.settings.BrandSetting;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.Dimension;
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
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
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

/**
 * Each action exists as a popup item and as a menu-bar item, and delete, software upgrade and
 * cancel also exist as toolbar buttons. These twins must be kept in step in createMenus,
 * DeviceActionListener and updateFromSelection.
 */
public class DevicesPanel extends PdmMainPanel {

	/**
	 * These labels are translated once, when the class initializes, so they hold the language in
	 * effect at that moment and do not change afterwards.
	 */
	private static final String MENU_HEADER_DEVICE = Translator.translate(TranslationId.DEV_PNL_MENU_DEVICE);
	private static final String MENU_ITEM_ADD = Translator.translate(TranslationId.DEV_PNL_MENU_ADD);
	private static final String MENU_ITEM_UPGRADE_SOFTWARE = Translator.translate(TranslationId.DEV_PNL_MENU_UPGRADE_SOFTWARE);
	private static final String MENU_ITEM_UPLOAD_LANGUAGE = Translator.translate(TranslationId.DEV_PNL_MENU_UPGRADE_LANGUAGE);
	private static final String MENU_ITEM_UPLOAD_PHONEBOOK = Translator.translate(TranslationId.DEV_PNL_MENU_UPGRADE_PHONEBOOK);
	private static final String MENU_ITEM_CANCEL_UPGRADE = Translator.translate(TranslationId.DEV_PNL_MENU_CANCEL_UPGRADE);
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
	 * Messages for the single-device actions, properties and assign: one is shown for an empty
	 * selection and the other for a selection of two or more devices.
	 */
	private final static String MIN_ONE_DEVICE_SELECTED = Translator.translate(TranslationId.DEV_PNL_ASSVSIM_TO_DEV_MIN_ONE);
	private final static String EXACT_ONE_DEVICE_SELECTED = Translator.translate(TranslationId.DEV_PNL_ASSVSIM_TO_DEV_MAX_ONE);
	/**
	 * Shown by assignVsimIdToDevice when the definition manager has no definition compatible with
	 * the device's type and parameter version.
	 */
	private final static String NO_COMPATIBLE_DEFINTION = Translator.translate(TranslationId.DEV_PNL_ASSVSIM_TO_DEV_NO_DEF);

	/**
	 * Root container of the screen, filled by build and returned by getPanel.
	 */
	private JPanel panel;
	private JPopupMenu popupMenu;
	private JMenu barMenu;

	private DeviceTypeList deviceTypeList;
	private DeviceTable deviceTable;
	private JScrollPane tableScrollPanel;
	/**
	 * One shared instance serves every item and button, and it tells them apart by object
	 * identity. Each component therefore has to be stored in its field for a branch to match it.
	 */
	private DeviceActionListener deviceActionListener;

	/**
	 * Popup-menu items, each paired with the menu-bar item of the same action below.
	 */
	private JMenuItem addPopupMenuItem;
	private JMenuItem upgradeSoftwarePopupMenuItem;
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

	/**
	 * Menu-bar twins of the popup items; only these carry mnemonics and accelerators.
	 */
	private JMenuItem addMenuBarItem;
	private JMenuItem upgradeSoftwareMenuBarItem;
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

	/**
	 * Toolbar buttons, enabled and disabled together with their menu twins in updateFromSelection.
	 */
	private JButton deleteDeviceButton;
	private JButton upgradeSoftwareDeviceButton;
	private JButton cancelDeviceButton;

	/**
	 * Managers are injected once in the constructor and never replaced; the action and check
	 * methods read them directly.
	 */
	private LoginManager loginManager;
	private DeviceManager deviceManager;
	private VsimManager vsimManager;
	private DefinitionManager definitionManager;
	private SoftwareManager softwareManager;
	private LanguageManager languageManager;
	private PhoneBookManager phoneBookManager;
	private PackageManager packageManager;
	private BaselineManager baselineManager;
	
	/**
	 * Guarded by synchronizing on the list itself in the add, remove and fire methods.
	 */
	private ArrayList<SelectVsimRequestListener> selectVsimRequestListeners;

	/**
	 * The managers are stored before build runs because build passes them to the table and type
	 * list. build must also finish before any listener is registered, because the listeners call
	 * updateFromSelection, which reads the menu items and table that build creates.
	 */
	public DevicesPanel(final LoginManager loginManager, final DeviceManager deviceManager, final VsimManager vsimManager,
			final DefinitionManager definitionManager, final SoftwareManager softwareManager, final LanguageManager languageManager,
			final PhoneBookManager phoneBookManager, final PackageManager packageManager, final BaselineManager baselineManager) {

		this.deviceManager = deviceManager;
		this.loginManager = loginManager;
		this.vsimManager = vsimManager;
		this.definitionManager = definitionManager;
		this.softwareManager = softwareManager;
		this.languageManager = languageManager;
		this.phoneBookManager = phoneBookManager;
		this.packageManager = packageManager;
		this.baselineManager = baselineManager;
		this.selectVsimRequestListeners = new ArrayList<>();

		build();

		// Any configuration property change re-evaluates the action states, because
		// updateFromSelection reads settings such as the phone book brand option and the debug
		// flag.
		ModelObjectListener selectionListener = new ModelObjectListener() {
			@Override
			public void modelObjectChanged(final ModelObject modelObject, final Object property, final Object value) {
				updateFromSelection();
			}
		};
		Config.addPropertyListener(selectionListener);

		// Refreshes only when the change concerns a selected device, or when no specific object is given
		ModelObjectListener refreshListener = new ModelObjectListener() {
			@Override
			public void modelObjectChanged(final ModelObject modelObject, final Object property, final Object value) {
				// Matching uses Device.equals against the property object, so a specific-object
				// notification refreshes only when the property is one of the selected devices
				// themselves.
				if (property != null) {
					Device[] devices = getSelectedDevices();
					for (Device d : devices) {
						if (d.equals(property)) {
							updateFromSelection();
							break;
						}
					}
				} else {
					updateFromSelection();
				}
			}

		};

		// The same listener instance is registered with both the baseline manager and the device
		// manager.
		baselineManager.addListener(refreshListener);
		deviceManager.addListener(refreshListener);

		// Applies the initial enabled and visible states while the table has no selection yet.
		updateFromSelection();
	}

	@Override
	public JMenu getMenu() {
		return barMenu;
	}

	@Override
	public void enableMenu(final boolean enable) {
		barMenu.setEnabled(enable);
	}

	@Override
	public JTable getTable() {
		return deviceTable;
	}

	@Override
	public void setEnabled(final boolean enabled) {
		deviceTable.setEnabled(enabled);
		deviceTypeList.setEnabled(enabled);
		Component[] components = popupMenu.getComponents();
		for (Component c : components) {
			c.setEnabled(enabled);
		}
		if (!enabled) {
			deviceTypeList.clear();
			barMenu.setEnabled(false);
		}
		updateFromSelection();
	}

	@Override
	public JPanel getPanel() {
		return panel;
	}

	/**
	 * Lays out a GridBagLayout grid. The toolbar in row 0 spans the full width, because gridwidth
	 * 0 equals GridBagConstraints.REMAINDER. The type list takes column 0 across rows 1 and 2, and
	 * the filter panel fills the rest of row 1. The table's scroll pane at column 1, row 2 has the
	 * only non-zero weights, so it receives all extra space.
	 */
	private void build() {
		// Created first because createToolBar and createMenus attach it to every button and item
		// they make.
		deviceActionListener = new DeviceActionListener();
		this.panel = new JPanel(new GridBagLayout());

		JToolBar bar = createToolBar();
		this.panel.add(bar, new GridBagConstraints(0, 0, 0, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// The type list and the filter panel both receive the table, so the table must exist
		// before them.
		this.deviceTable = new DeviceTable(deviceManager, definitionManager);
		this.deviceTypeList = new DeviceTypeList(deviceTable, deviceManager);
		this.panel.add(deviceTypeList, new GridBagConstraints(0, 1, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// This local variable shadows the panel field; this.panel below still refers to the root
		// container.
		FilterPanel panel = new FilterPanel(deviceTable);
		this.panel.add(panel, new GridBagConstraints(1, 1, 0, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// The filter panel is passed in so the Find item can move focus to its search field.
		createMenus(panel);

		this.tableScrollPanel = new PdmTableScrollPane(deviceTable);
		this.tableScrollPanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		// The same listener is attached to the scroll pane as well, so clicks on the area around
		// the rows can still open the popup menu.
		MouseListener listener = new MouseListener();
		deviceTable.addMouseListener(listener);
		tableScrollPanel.addMouseListener(listener);

		deviceTable.addKeyListener(new TableKeyListener());
		deviceTable.getSelectionModel().addListSelectionListener(new TableSelectionListener());

		// A 100 by 50 minimum keeps the scroll pane from being squeezed to nothing when the layout
		// is short of room.
		Dimension dim = new Dimension(100, 50);
		tableScrollPanel.setMinimumSize(dim);

		this.panel.add(tableScrollPanel, new GridBagConstraints(1, 2, 1, 1, 1, 1, 
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Creates the three toolbar buttons, stores them in fields for the action listener and
	 * updateFromSelection, and returns a toolbar that cannot be dragged out. Each icon is loaded
	 * from the classpath; if an image is absent, getResource returns null and the ImageIcon
	 * constructor fails.
	 */
	private JToolBar createToolBar() {
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);

		deleteDeviceButton = new JButton(new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/phone_del.gif")));
		// The delete button reuses the menu label as its text but takes its tooltip from a
		// separate toolbar translation.
		prepareToolbarButton(deleteDeviceButton, MENU_ITEM_DELETE);
		deleteDeviceButton.setToolTipText(Translator.translate(TranslationId.DEV_PNL_TOOLBAR_DELETE));
		deleteDeviceButton.addActionListener(deviceActionListener);
		bar.add(deleteDeviceButton);

		upgradeSoftwareDeviceButton = new JButton(new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/phone_upgrade.gif")));
		prepareToolbarButton(upgradeSoftwareDeviceButton, Translator.translate(TranslationId.DEV_PNL_TOOLBAR_UPGRADE));
		upgradeSoftwareDeviceButton.setToolTipText(Translator.translateHelptext(TranslationId.DEV_PNL_TOOLBAR_UPGRADE));
		upgradeSoftwareDeviceButton.addActionListener(deviceActionListener);
		bar.add(upgradeSoftwareDeviceButton);

		cancelDeviceButton = new JButton(new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/phone_abort_upgrade.gif")));
		prepareToolbarButton(cancelDeviceButton, Translator.translate(TranslationId.DEV_PNL_TOOLBAR_CANCEL));
		cancelDeviceButton.setToolTipText(Translator.translateHelptext(TranslationId.DEV_PNL_TOOLBAR_CANCEL));
		cancelDeviceButton.addActionListener(deviceActionListener);
		bar.add(cancelDeviceButton);

		return bar;
	}

	/**
	 * Puts the text under the icon and keeps the button out of the focus cycle, so a click leaves
	 * keyboard focus where it was, for example on the table.
	 */
	private void prepareToolbarButton(final JButton button, final String name) {
		button.setText(name);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setFocusable(false);
	}

	/**
	 * Builds the popup menu and the bar menu with one item per action, in the same order and with
	 * separators in the same places. Only the bar items receive mnemonics and accelerators.
	 */
	private void createMenus(final FilterPanel filterPanel) {
		this.popupMenu = new JPopupMenu();

		this.addPopupMenuItem = new JMenuItem(MENU_ITEM_ADD);
		this.addPopupMenuItem.addActionListener(deviceActionListener);
		popupMenu.add(addPopupMenuItem);

		// Starts with the enable label; updateFromSelection switches the text between enable and
		// disable.
		this.enableDisableDevicePopupMenuItem = new JMenuItem(MENU_ITEM_ENABLE_DEVICE);
		this.enableDisableDevicePopupMenuItem.addActionListener(deviceActionListener);
		popupMenu.add(enableDisableDevicePopupMenuItem);

		this.assignPopupMenuItem = new JMenuItem(MENU_ITEM_ASSIGN);
		this.assignPopupMenuItem.addActionListener(deviceActionListener);
		popupMenu.add(assignPopupMenuItem);

		this.upgradeSoftwarePopupMenuItem = new JMenuItem(MENU_ITEM_UPGRADE_SOFTWARE);
		this.upgradeSoftwarePopupMenuItem.addActionListener(deviceActionListener);
		this.popupMenu.add(upgradeSoftwarePopupMenuItem);

		this.upgradeLanguagePopupMenuItem = new JMenuItem(MENU_ITEM_UPLOAD_LANGUAGE);
		this.upgradeLanguagePopupMenuItem.addActionListener(deviceActionListener);
		this.popupMenu.add(upgradeLanguagePopupMenuItem);

		this.upgradePhoneBookPopupMenuItem = new JMenuItem(MENU_ITEM_UPLOAD_PHONEBOOK);
		this.upgradePhoneBookPopupMenuItem.addActionListener(deviceActionListener);
		this.popupMenu.add(upgradePhoneBookPopupMenuItem);

		this.cancelPopupMenuItem = new JMenuItem(MENU_ITEM_CANCEL_UPGRADE);
		this.cancelPopupMenuItem.addActionListener(deviceActionListener);
		popupMenu.add(cancelPopupMenuItem);

		popupMenu.add(new JSeparator());

		this.deletePopupMenuItem = new JMenuItem(MENU_ITEM_DELETE);
		this.deletePopupMenuItem.addActionListener(deviceActionListener);
		popupMenu.add(deletePopupMenuItem);

		this.resetPopupMenuItem = new JMenuItem(MENU_ITEM_FACTORY_RESET);
		this.resetPopupMenuItem.addActionListener(deviceActionListener);
		this.popupMenu.add(resetPopupMenuItem);

		this.baselinePopupMenuItem = new JMenuItem(MENU_ITEM_RUN_BASELINE);
		this.baselinePopupMenuItem.addActionListener(deviceActionListener);
		this.popupMenu.add(baselinePopupMenuItem);

		this.popupMenu.add(new JSeparator());

		this.gotoVsimPopupMenuItem = new JMenuItem(MENU_ITEM_GO_TO_NUMBER);
		this.gotoVsimPopupMenuItem.addActionListener(deviceActionListener);
		popupMenu.add(gotoVsimPopupMenuItem);

		this.propertiesPopupMenuItem = new JMenuItem(MENU_ITEM_PROPERTIES);
		this.propertiesPopupMenuItem.addActionListener(deviceActionListener);
		popupMenu.add(propertiesPopupMenuItem);

		this.barMenu = new JMenu(MENU_HEADER_DEVICE);
		this.barMenu.setMnemonic(KeyEvent.VK_D);

		this.addMenuBarItem = new JMenuItem(MENU_ITEM_ADD);
		this.addMenuBarItem.addActionListener(deviceActionListener);
		this.addMenuBarItem.setMnemonic(KeyEvent.VK_N);
		this.addMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK));
		this.barMenu.add(addMenuBarItem);

		this.enableDisableDeviceMenuBarItem = new JMenuItem(MENU_ITEM_ENABLE_DEVICE);
		this.enableDisableDeviceMenuBarItem.addActionListener(deviceActionListener);
		this.enableDisableDeviceMenuBarItem.setMnemonic(KeyEvent.VK_E);
		this.barMenu.add(enableDisableDeviceMenuBarItem);

		this.assignMenuBarItem = new JMenuItem(MENU_ITEM_ASSIGN);
		this.assignMenuBarItem.addActionListener(deviceActionListener);
		this.assignMenuBarItem.setMnemonic(KeyEvent.VK_A);
		this.barMenu.add(assignMenuBarItem);

		this.upgradeSoftwareMenuBarItem = new JMenuItem(MENU_ITEM_UPGRADE_SOFTWARE);
		this.upgradeSoftwareMenuBarItem.addActionListener(deviceActionListener);
		// Bound to plain Enter with no modifier, while Ctrl+Enter further down opens the
		// properties dialog.
		this.upgradeSoftwareMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		this.upgradeSoftwareMenuBarItem.setMnemonic(KeyEvent.VK_S);
		this.barMenu.add(upgradeSoftwareMenuBarItem);

		this.upgradeLanguageMenuBarItem = new JMenuItem(MENU_ITEM_UPLOAD_LANGUAGE);
		this.upgradeLanguageMenuBarItem.addActionListener(deviceActionListener);
		this.upgradeLanguageMenuBarItem.setMnemonic(KeyEvent.VK_L);
		this.barMenu.add(upgradeLanguageMenuBarItem);

		this.upgradePhoneBookMenuBarItem = new JMenuItem(MENU_ITEM_UPLOAD_PHONEBOOK);
		this.upgradePhoneBookMenuBarItem.addActionListener(deviceActionListener);
		this.upgradePhoneBookMenuBarItem.setMnemonic(KeyEvent.VK_P);
		this.barMenu.add(upgradePhoneBookMenuBarItem);

		this.cancelMenuBarItem = new JMenuItem(MENU_ITEM_CANCEL_UPGRADE);
		this.cancelMenuBarItem.addActionListener(deviceActionListener);
		this.cancelMenuBarItem.setMnemonic(KeyEvent.VK_C);
		this.cancelMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
		this.barMenu.add(cancelMenuBarItem);

		this.barMenu.add(new JSeparator());

		this.deleteMenuBarItem = new JMenuItem(MENU_ITEM_DELETE);
		this.deleteMenuBarItem.addActionListener(deviceActionListener);
		this.deleteMenuBarItem.setMnemonic(KeyEvent.VK_D);
		// The Delete key, with no modifier, runs the same path as the delete button.
		this.deleteMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		this.barMenu.add(deleteMenuBarItem);

		this.resetMenuBarItem = new JMenuItem(MENU_ITEM_FACTORY_RESET);
		this.resetMenuBarItem.addActionListener(deviceActionListener);
		this.resetMenuBarItem.setMnemonic(KeyEvent.VK_F);
		this.barMenu.add(resetMenuBarItem);

		this.baselineMenuBarItem = new JMenuItem(MENU_ITEM_RUN_BASELINE);
		this.baselineMenuBarItem.addActionListener(deviceActionListener);
		this.baselineMenuBarItem.setMnemonic(KeyEvent.VK_B);
		this.barMenu.add(baselineMenuBarItem);

		this.barMenu.add(new JSeparator());

		this.gotoVsimMenuBarItem = new JMenuItem(MENU_ITEM_GO_TO_NUMBER);
		this.gotoVsimMenuBarItem.addActionListener(deviceActionListener);
		this.gotoVsimMenuBarItem.setMnemonic(KeyEvent.VK_G);
		barMenu.add(gotoVsimMenuBarItem);

		this.propertiesMenuBarItem = new JMenuItem(MENU_ITEM_PROPERTIES);
		this.propertiesMenuBarItem.addActionListener(deviceActionListener);
		this.propertiesMenuBarItem.setMnemonic(KeyEvent.VK_F);
		this.propertiesMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK));
		barMenu.add(propertiesMenuBarItem);

		barMenu.add(new JSeparator());

		// Find has no field and does not go through DeviceActionListener. Its own listener only
		// moves focus to the filter panel's search field, and updateFromSelection never changes
		// its state.
		JMenuItem findMenuItem = new JMenuItem(MENU_ITEM_FIND);
		findMenuItem.setMnemonic(KeyEvent.VK_F);
		findMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK));
		findMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				filterPanel.setFocusInSearchField();
			}
		});
		barMenu.add(findMenuItem);
	}

	/**
	 * Does nothing for an empty selection. Otherwise a single confirmation covers all selected
	 * devices, and on yes it requests one baseline run per device id. The type and baseline checks
	 * of canResetBaseline are not repeated here; they only decide whether the item is enabled.
	 */
	private void runBaseline() {
		Device[] devices = getSelectedDevices();
		if (devices.length < 1) {
			return;
		}
		String message = Translator.translate(TranslationId.DEV_PNL_DEL_RUN_BL_CONFIRM_MSG);
		String header = Translator.translate(TranslationId.DEV_PNL_DEL_RUN_BL_CONFIRM_HDR);

		int result = JOptionPane.showConfirmDialog(panel, message, header, JOptionPane.YES_NO_OPTION);
		if (result == JOptionPane.YES_OPTION) {
			for (Device device : devices) {
				baselineManager.runBaseline(device.getDeviceId());
			}
		}
	}

	/**
	 * Outside debug mode, deletion needs every selected device to be offline. Because
	 * onlyOfflineDevicesSelected is false for an empty selection, an empty selection also shows
	 * the error message there. In debug mode the offline test is skipped, and an empty selection
	 * then does nothing. A confirmed deletion passes all selected devices to the manager in one
	 * call.
	 */
	private void deleteDevices() {
		if(!onlyOfflineDevicesSelected() && !Config.isDebug()){
			String message = Translator.translate(TranslationId.DEV_PNL_DEL_DEV_ERROR_MESSAGE);
			String header = Translator.translate(TranslationId.DEV_PNL_DEL_DEV_ERROR_TITLE);
			JOptionPane.showMessageDialog(panel, message, header, JOptionPane.INFORMATION_MESSAGE);
		}
		else {
			Device[] devices = getSelectedDevices();
			if (devices.length > 0) {
				String message = Translator.translate(TranslationId.DEV_PNL_DEL_DEV_CONFIRM_MSG);
				String header = Translator.translate(TranslationId.DEV_PNL_DEL_DEV_CONFIRM_TITLE);
	
				int result = JOptionPane.showConfirmDialog(panel, message, header, JOptionPane.YES_NO_OPTION);
				if (result == JOptionPane.YES_OPTION) {
					deviceManager.deleteDevices(devices);
				}
			}
		}
	}

	/**
	 * Re-checks canStartDownload on the current selection, because this method is also reached by
	 * a double-click, not only through an enabled item. The dialog receives the selection read
	 * just before that check.
	 */
	private void upgradeSoftware() {
		Device[] devices = getSelectedDevices();
		if (canStartDownload(DownloadType.SOFTWARE)) {
			new FirmwareUpgradeDialog(panel, devices, deviceManager, softwareManager, packageManager).showDialog();
		}
	}

	/**
	 * Opens the language dialog for the selection when canStartDownload allows a language download
	 * for it.
	 */
	private void upgradeLanguage() {
		Device[] devices = getSelectedDevices();
		if (canStartDownload(DownloadType.LANGUAGE)) {
			new LanguageUpgradeDialog(panel, devices, languageManager, deviceManager).showDialog();
		}
	}

	/**
	 * Opens the phone book dialog when canStartDownload allows a phone book download; that type
	 * has no baseline condition there.
	 */
	private void upgradePhoneBook() {
		Device[] devices = getSelectedDevices();
		if (canStartDownload(DownloadType.PHONEBOOK)) {
			new PhoneBookUpgradeDialog(panel, devices, phoneBookManager, deviceManager, definitionManager).showDialog();
		}
	}

	/**
	 * Every selected device must have an active download, and all must be of the same type as the
	 * first device's. Any device failing either test stops the method with a message, and nothing
	 * is cancelled. Example: if devices A and B both upload software, the manager cancels software
	 * uploads for both; if B uploads a language instead, the not-same message appears. An empty
	 * selection does nothing.
	 */
	private void cancelUpgrades() {
		Device[] devices = getSelectedDevices();
		Device d0 = null;
		for (Device device : devices) {
			if (device.getActiveDownload() == null || !device.getActiveDownload().isActive()) {
				String message = Translator.translate(TranslationId.DEV_PNL_ABORT_NOACT_ERROR_MSG);
				JOptionPane.showMessageDialog(panel, message);
				return;
			}
			if (d0 == null) {
				d0 = device;
			}
			else if (d0.getActiveDownload().getDownloadType() != device.getActiveDownload().getDownloadType()) {
				String message = Translator.translate(TranslationId.DEV_PNL_ABORT_NOSAME_ERROR_MSG);
				JOptionPane.showMessageDialog(panel, message);
				return;
			}
		}
		// d0 is non-null whenever this call runs, because the first pass of a non-empty loop
		// either returns or sets it.
		if (devices.length > 0) {
			deviceManager.cancelUpload(devices, d0.getActiveDownload().getDownloadType());
		}
	}

	/**
	 * Acts only when exactly one device is selected and its number id is non-empty. It leaves this
	 * panel's selection unchanged and passes the id and device type to the select-vsim listeners.
	 */
	private void gotoVsim() {
		Device[] devices = getSelectedDevices();
		if (devices.length != 1) {
			return;
		}
		Device device = devices[0];
		if (device.getVsimId().isEmpty()) {
			return;
		}
		fireSelectVsimEvent(device.getVsimId(), device.getDeviceType());
	}

	/**
	 * The whole reset is refused if any selected device's number is currently syncing or saving.
	 * Devices whose number lookup returns null do not block it.
	 */
	private void resetDevices() {
		Device[] devices = getSelectedDevices();

		for (Device device : devices) {
			Vsim vsim = vsimManager.getVsim(device.getVsimId(), device.getDeviceType());
			if (vsim != null && (vsim.getStatus() == Vsim.Status.SYNC_IN_PROGRESS || vsim.getStatus() == Vsim.Status.SAVE_IN_PROGRESS)) {
				String message = Translator.translate(TranslationId.DEV_PNL_RESDEV_ACTIVE_JOBS);
				JOptionPane.showMessageDialog(panel, message);
				return;
			}
		}

		if (devices.length > 0) {
			String message = Translator.translate(TranslationId.DEV_PNL_RESDEV_CONFIRM_MESSAGE);
			String header = Translator.translate(TranslationId.DEV_PNL_RESDEV_CONFIRM_TITLE);

			// One confirmation covers all devices. Each device then gets its own reset
			// transaction, so an error on one device does not stop the resets of the others.
			int result = JOptionPane.showConfirmDialog(getPanel(), message, header, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (result == JOptionPane.YES_OPTION) {
				for (Device device : devices) {
					final Transaction transaction = deviceManager.resetDevice(device);
					// The listener watches its own transaction and reacts only to ERROR. On error
					// it removes itself from the notifying object so later notifications cannot
					// repeat the message, and names the failing device id. For other statuses it
					// stays registered.
					transaction.addListener(new ModelObjectListener() {
						@Override
						public void modelObjectChanged(final ModelObject object, final Object id, final Object oldValue) {

							switch (transaction.getStatus()) {
							case ERROR:
								object.removeListener(this);
								String message = Translator.translate(TranslationId.DEV_PNL_RESDEV_ERROR_MESSAGE);
								String header = Translator.translate(TranslationId.DEV_PNL_RESDEV_ERROR_TITLE);
								JOptionPane.showMessageDialog(panel, message + " \"" + device.getDeviceId() + "\"", header, JOptionPane.ERROR_MESSAGE);
								break;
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
	 * Refuses to open the add dialog while the definition manager holds no items, and shows a
	 * message instead.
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
	 * Returns a new array on each call; the zero-length argument lets toArray size the result.
	 * Many checks call this several times during one refresh, and each call reads the table's
	 * current selection.
	 */
	private Device[] getSelectedDevices() {
		return deviceTable.getSelectedItems().toArray(new Device[0]);
	}

	/**
	 * Changes the enabled state only when all selected devices share it. Disabling is limited to
	 * one device, while any number of disabled devices can be enabled together if the device limit
	 * allows it. Example: with 8 enabled devices, a maximum of 10 and 3 disabled devices selected,
	 * 8 + 3 = 11 exceeds 10, so a message is shown and nothing changes. With 2 selected, the total
	 * of 10 does not exceed 10, and both are enabled.
	 */
	private void enableDisableDevice() {
		Device[] devices = getSelectedDevices();

		if(devices.length == 0) {
			return;
		}

		// Mixed selections return without a message; updateFromSelection keeps the item disabled
		// for them, because neither the all-disabled nor the single-enabled case holds.
		boolean enabled = devices[0].isEnabled();
		for(Device device : devices) {
			if(device.isEnabled() != enabled) {
				return;
			}
		}

		if(enabled && devices.length > 1) {
			return;
		}

		if(!enabled) {
			if(deviceManager.getNumberOfEnabledDevices() + devices.length > deviceManager.getMaxNumberOfDevices()) {
				JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.DEV_PNL_TOO_MANY_ENABLED));
				return;
			}
		}

		// The manager is asked for the opposite of the shared state for all selected devices at
		// once. Its transaction is given to Tools.handleTransaction together with the panel and
		// the failure text.
		Tools.handleTransaction(deviceManager.enableDevice(devices, !enabled), panel, Translator.translate(TranslationId.DEV_PNL_FAIL_TO_ENABLE_DISABLE));
	}

	/**
	 * Compares the event source with the stored fields, so a new item or button does nothing until
	 * a branch here names it. Menu twins and toolbar buttons of one action share a single branch.
	 */
	private class DeviceActionListener implements ActionListener {

		@Override
		public void actionPerformed(final ActionEvent e) {

			Object source = e.getSource();
			if (source == deleteMenuBarItem || source == deletePopupMenuItem
					|| source == deleteDeviceButton) {
				deleteDevices();
			}
			else if (source == baselineMenuBarItem || source == baselinePopupMenuItem) {
				runBaseline();
			}
			else if (source == upgradeSoftwareMenuBarItem || source == upgradeSoftwarePopupMenuItem
					|| source == upgradeSoftwareDeviceButton) {
				upgradeSoftware();
			}
			else if (source == upgradeLanguagePopupMenuItem || source == upgradeLanguageMenuBarItem) {
				upgradeLanguage();
			}
			else if (source == upgradePhoneBookPopupMenuItem || source == upgradePhoneBookMenuBarItem) {
				upgradePhoneBook();
			}
			else if (source == cancelMenuBarItem || source == cancelPopupMenuItem
					|| source == cancelDeviceButton) {
				cancelUpgrades();
			}
			else if (source == gotoVsimMenuBarItem || source == gotoVsimPopupMenuItem) {
				gotoVsim();
			}
			else if (source == resetMenuBarItem || source == resetPopupMenuItem) {
				resetDevices();
			}
			else if (source == addMenuBarItem || source == addPopupMenuItem) {
				addDevices();
			}
			else if (source == assignMenuBarItem || source == assignPopupMenuItem) {
				assignVsimIdToDevice();
			}
			else if (source == propertiesMenuBarItem || source == propertiesPopupMenuItem) {
				displayProperties();
			}
			else if(source == enableDisableDeviceMenuBarItem || source == enableDisableDevicePopupMenuItem) {
				enableDisableDevice();
			}
		}
	}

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
		new DevicePropertiesDialog(panel, device, deviceManager, baselineManager).showDialog();
	}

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
	 * Shares its simple name with java.awt.event.MouseListener but is this inner MouseAdapter
	 * subclass; inside DevicesPanel the simple name refers to this class.
	 */
	private class MouseListener extends MouseAdapter {
		@Override
		public void mousePressed(final MouseEvent e) {
			int row = deviceTable.rowAtPoint(e.getPoint());
			if (row < 0) {
				return;
			}
			if (deviceTable.getSelectedRowCount() > 1) {
				return;
			}
			deviceTable.setRowSelectionInterval(row, row);
		}

		@Override
		public void mouseClicked(final MouseEvent e) {

			if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1) {
				if (deviceTable.getSelectedRowCount() != 1) {
					return;
				}
				int row0 = deviceTable.getSelectedRows()[0];
				Device device = (Device) deviceTable.getObjectAtRow(row0);
				if (device != null && deviceIsUpgradable(device)) {
					upgradeSoftware();
				}
			}
			else {
				maybeShowPopup(e);
			}
		}

		@Override
		public void mouseReleased(final MouseEvent e) {
			maybeShowPopup(e);
		}

		private void maybeShowPopup(final MouseEvent e) {

			if (e.isPopupTrigger()) {
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	/**
	 * Opens the popup for the context-menu key and refreshes the action states on every key press,
	 * including keys that do not move the selection.
	 */
	private final class TableKeyListener implements KeyListener {

		@Override
		public void keyReleased(final KeyEvent event) {
			switch (event.getKeyCode()) {
			case KeyEvent.VK_CONTEXT_MENU:
				// Places the popup at the top-left corner of the selected cell, in the coordinates
				// of the component that received the key event.
				Point location = deviceTable.getCellRect(deviceTable.getSelectedRow(), deviceTable.getSelectedColumn(), false).getLocation();
				popupMenu.show(event.getComponent(), location.x, location.y);
				break;
			}
		}

		@Override
		public void keyPressed(final KeyEvent event) {
			updateFromSelection();
		}

		@Override
		public void keyTyped(final KeyEvent event) {
		}

	}

	/**
	 * Skips the recomputation while a selection is still being adjusted, for example while
	 * dragging. Every event, adjusting or not, is still passed on through
	 * fireListSelectionChanged.
	 */
	private final class TableSelectionListener implements ListSelectionListener {

		@Override
		public void valueChanged(final ListSelectionEvent e) {
			if (!e.getValueIsAdjusting()) {
				updateFromSelection();
			}
			fireListSelectionChanged();
		}
	}

	/**
	 * Delegates to the device manager; updateFromSelection uses the result to decide whether the
	 * enable/disable item is visible.
	 */
	private boolean isLicenseOk() {
		return deviceManager.isLicenseOk();
	}

	/**
	 * Derives every action's state from the selection. Example: one online, enabled device with no
	 * number id and a compatible definition turns on assign, factory reset, properties and the
	 * disable item. Delete stays off because the device is online. With nothing selected, every
	 * only-style test is false, so add is the only tracked action that can be enabled.
	 */
	private void updateFromSelection() {
		int selectedRows = deviceTable.getSelectedRowCount();

		boolean offline = onlyOfflineDevicesSelected();
		boolean disabled = onlyDisabledDevicesSelected();
		boolean enabled = onlyEnabledDevicesSelected();

		boolean assign = canBeAssignedANumber() && enabled;
		boolean baseline = canResetBaseline() && enabled;
		boolean delete = offline;

		boolean online = onlyOnlineDevicesSelected();
		boolean oneRowSelected = selectedRows == 1;

		boolean factoryReset = online && enabled;
		// Add depends only on capacity, not on the selection; for example, 10 enabled devices with
		// a maximum of 10 disable it.
		boolean add = deviceManager.getNumberOfEnabledDevices() < deviceManager.getMaxNumberOfDevices();

		boolean enableDevice = disabled;

		boolean disableDevice = oneRowSelected && enabled;

		// The enable/disable item is shown when the license check fails or when any device in the
		// manager is disabled, not only a selected one.
		boolean enableDisableDeviceVisible = !isLicenseOk() || hasDisabledDevices();

		setEnabled(addMenuBarItem, add, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_ADD));
		setEnabled(addPopupMenuItem, add, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_ADD));

		setEnabled(assignMenuBarItem, assign, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_ASSIGN));
		setEnabled(assignPopupMenuItem, assign, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_ASSIGN));
		debugEnable(assignMenuBarItem, MENU_ITEM_ASSIGN, assign);
		debugEnable(assignPopupMenuItem, MENU_ITEM_ASSIGN, assign);

		setEnabled(deletePopupMenuItem, delete, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_DELETE));
		setEnabled(deleteMenuBarItem, delete, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_DELETE));
		setEnabled(deleteDeviceButton, delete, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_DELETE));

		setEnabled(baselineMenuBarItem, baseline, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_RUN_BASELINE));
		setEnabled(baselinePopupMenuItem, baseline, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_RUN_BASELINE));

		// Baseline items are hidden without the baseline license option, whatever enabled state
		// was just set.
		boolean enableBaseline = loginManager.hasOption(LicenseOption.BASELINE_ENABLED);
		baselineMenuBarItem.setVisible(enableBaseline);
		baselinePopupMenuItem.setVisible(enableBaseline);

		setEnabled(resetMenuBarItem, factoryReset, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_FACTORY_RESET));
		setEnabled(resetPopupMenuItem, factoryReset, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_FACTORY_RESET));

		setEnabled(propertiesMenuBarItem, oneRowSelected, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_PROPERTIES));
		setEnabled(propertiesPopupMenuItem, oneRowSelected, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_PROPERTIES));

		boolean canCancel = canCancel();
		boolean downloadLicenseEnabled = !loginManager.hasOption(LicenseOption.FILEDOWNLOAD_DISABLED);
		// Because && short-circuits, getSelectedDevices()[0] is read only when exactly one row is
		// selected.
		boolean canGoToVsim = oneRowSelected && vsimManager.findVsim(getSelectedDevices()[0].getVsimId(), getSelectedDevices()[0].getDeviceType()) != null;
		setEnabled(gotoVsimMenuBarItem, canGoToVsim, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_GO_TO_NUMBER));
		setEnabled(gotoVsimPopupMenuItem, canGoToVsim, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_GO_TO_NUMBER));

		// Software needs only canStartDownload and the download license. Language and phone book
		// also need every selected device's definition to declare the matching capability.
		boolean upgradeSoftware = canStartDownload(DownloadType.SOFTWARE) && downloadLicenseEnabled;
		boolean upgradeLanguage = canStartDownload(DownloadType.LANGUAGE) && downloadLicenseEnabled
				&& onlyCapableDevicesSelected(DefinitionCapability.DefinitionCapabilityType.translatable);
		boolean upgradePhoneBook = canStartDownload(DownloadType.PHONEBOOK) && downloadLicenseEnabled
				&& onlyCapableDevicesSelected(DefinitionCapability.DefinitionCapabilityType.companyPhonebook);

		setEnabled(upgradeSoftwarePopupMenuItem, upgradeSoftware, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_UPGRADE_SOFTWARE));
		setEnabled(upgradeSoftwareMenuBarItem, upgradeSoftware, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_UPGRADE_SOFTWARE));
		setEnabled(upgradeSoftwareDeviceButton, upgradeSoftware, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_UPGRADE_SOFTWARE));

		setEnabled(upgradeLanguageMenuBarItem, upgradeLanguage, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_UPGRADE_LANGUAGE));
		setEnabled(upgradeLanguagePopupMenuItem, upgradeLanguage, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_UPGRADE_LANGUAGE));

		setEnabled(upgradePhoneBookPopupMenuItem, upgradePhoneBook, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_UPGRADE_PHONEBOOK));
		setEnabled(upgradePhoneBookMenuBarItem, upgradePhoneBook, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_UPGRADE_PHONEBOOK));

		// Phone book items are visible only when the brand setting enables company phone book
		// uploads.
		upgradePhoneBookPopupMenuItem.setVisible(Config.isSet(BrandSetting.ENABLE_COMPANY_PHONEBOOK_UPLOAD));
		upgradePhoneBookMenuBarItem.setVisible(Config.isSet(BrandSetting.ENABLE_COMPANY_PHONEBOOK_UPLOAD));

		setEnabled(cancelPopupMenuItem, canCancel, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_CANCEL_UPGRADE));
		setEnabled(cancelMenuBarItem, canCancel, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_CANCEL_UPGRADE));
		setEnabled(cancelDeviceButton, canCancel, Translator.translateHelptext(TranslationId.DEV_PNL_MENU_CANCEL_UPGRADE));

		// The label reads enable only when every selected device is disabled; any other selection,
		// including an empty one, shows disable.
		if (disabled) {
			enableDisableDeviceMenuBarItem.setText(MENU_ITEM_ENABLE_DEVICE);
			enableDisableDevicePopupMenuItem.setText(MENU_ITEM_ENABLE_DEVICE);
		} else {
			enableDisableDeviceMenuBarItem.setText(MENU_ITEM_DISABLE_DEVICE);
			enableDisableDevicePopupMenuItem.setText(MENU_ITEM_DISABLE_DEVICE);
		}

		// Enabled for an all-disabled selection of any size, or for exactly one enabled device.
		setEnabled(enableDisableDeviceMenuBarItem, enableDevice || disableDevice, null);
		setEnabled(enableDisableDevicePopupMenuItem, enableDevice || disableDevice, null);

		debugVisible(enableDisableDeviceMenuBarItem, enableDisableDeviceMenuBarItem.getText(), enableDisableDeviceVisible);
		debugVisible(enableDisableDevicePopupMenuItem, enableDisableDevicePopupMenuItem.getText(), enableDisableDeviceVisible);
	}

	/**
	 * Scans every device the manager knows, not only the selection, and stops at the first
	 * disabled one.
	 */
	private boolean hasDisabledDevices() {
		Device[] devices = deviceManager.getItems();
		for(Device device : devices) {
			if(!device.isEnabled()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * False for an empty selection and for a mixed one, so it and onlyEnabledDevicesSelected are
	 * both false in those cases.
	 */
	private boolean onlyDisabledDevicesSelected() {
		Device[] devices = getSelectedDevices();
		if(devices.length == 0) {
			return false;
		}

		for(Device device : devices) {
			if(device.isEnabled()) {
				return false;
			}
		}
		return true;
	}


	private boolean onlyEnabledDevicesSelected() {
		Device[] devices = getSelectedDevices();
		if(devices.length == 0) {
			return false;
		}

		for(Device device : devices) {
			if(!device.isEnabled()) {
				return false;
			}
		}
		return true;
	}


	/**
	 * True only when all selected devices are enabled, share the first device's type, and the
	 * baseline manager has a baseline for that type. Example: two enabled devices of one type with
	 * a baseline pass. Adding a device of another type fails inside the loop, before the baseline
	 * lookup.
	 */
	private boolean canResetBaseline() {
		Device[] devices = getSelectedDevices();
		if (devices.length == 0) {
			return false;
		}
		String modelName = devices[0].getDeviceType();

		for (Device d : devices) {
			if (!d.getDeviceType().equals(modelName)) {
				return false;
			}
			if (!d.isEnabled()) {
				return false;
			}
		}

		if (!baselineManager.hasBaseline(modelName)) {
			return false;
		}
		return true;
	}

	/**
	 * Walks the devices in selection order and each device's download entries in order. For a
	 * software or language entry, if the type's active baseline holds that kind of content, the
	 * whole check ends with false at once. Otherwise the first active entry returns true. Example:
	 * if the first device's first entry is software and its baseline has software, the result is
	 * false even when a later device has an active download.
	 */
	private boolean canCancel() {
		Device[] devices = getSelectedDevices();
		if (devices.length == 0) {
			return false;
		}

		for (Device d : devices) {
			for (DownloadInformation di : d.getDownloadInformation()) {

				Baseline baseline = baselineManager.getActiveBaseline(d.getDeviceType());
				switch (di.getDownloadType()) {
				case SOFTWARE:
					if (baseline.hasSoftware()) {
						return false;
					}
					break;
				case LANGUAGE:
					if (baseline.hasLanguage()) {
						return false;
					}
					break;
				default:
					break;
				}

				if (di.isActive()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * All selected devices must be enabled, share the first device's type, and have no active
	 * download of the requested type. For software and language, the type's active baseline must
	 * also not contain that content already. Example: for two enabled devices of one type where
	 * one is already receiving a language, LANGUAGE is refused but SOFTWARE can still pass.
	 */
	private boolean canStartDownload(final DownloadType type) {
		Device[] devices = getSelectedDevices();
		if (devices.length == 0) {
			return false;
		}

		String deviceType = devices[0].getDeviceType();

		for (Device device : devices) {
			if (!device.isEnabled()) {
				return false;
			}
			if (!deviceType.equals(device.getDeviceType())) {
				return false;
			}
			for (DownloadInformation di : device.getDownloadInformation()) {
				if (di.getDownloadType() == type && di.isActive()) {
					return false;
				}
			}
		}

		switch (type) {
		case SOFTWARE:
			// The lookup uses the type taken from the first device, which the loop has just shown
			// to be common to all selected devices.
			Baseline baseline = baselineManager.getActiveBaseline(deviceType);
			if (baseline.hasSoftware()) {
				return false;
			}
			break;
		case LANGUAGE:
			baseline = baselineManager.getActiveBaseline(deviceType);
			if (baseline.hasLanguage()) {
				return false;
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * True only when every selected device is enabled, shares the first device's type, passes
	 * deviceIsUpgradable, and has a compatible definition declaring the given capability. An empty
	 * selection gives false.
	 */
	private boolean onlyCapableDevicesSelected(final DefinitionCapability.DefinitionCapabilityType type) {
		Device[] devices = getSelectedDevices();
		if (devices.length == 0) {
			return false;
		}
		for (Device d : devices) {
			if(!d.isEnabled()) {
				return false;
			}
			if (!d.getDeviceType().equals(devices[0].getDeviceType())) {
				return false;
			}
			// deviceIsUpgradable evaluates the whole current selection, so for a given selection
			// it returns the same answer on every pass of this loop.
			if (!deviceIsUpgradable(d)) {
				return false;
			}
			DefinitionFile definition = definitionManager.getCompatibleDefinition(d.getDeviceType(), d.getParameterVersion());
			if (definition == null || !definition.hasCapability(type)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Requires exactly one selected device that is enabled, has an empty number id, is online, and
	 * has a compatible definition for its type and parameter version.
	 */
	private boolean canBeAssignedANumber() {
		Device[] devices = getSelectedDevices();
		if (devices.length != 1) {
			return false;
		}
		Device device = devices[0];
		if(!device.isEnabled()) {
			return false;
		}
		if (!device.getVsimId().isEmpty()) {
			return false;
		}
		if (!device.isOnline()) {
			return false;
		}
		DefinitionFile definition = definitionManager.getCompatibleDefinition(device.getDeviceType(), device.getParameterVersion());
		if (definition == null) {
			return false;
		}
		return true;
	}

	/**
	 * Empty and mixed selections give false; an online device is one whose isOnline returns true.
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

	/**
	 * The mirror of onlyOnlineDevicesSelected: true only for a non-empty selection in which no
	 * device is online.
	 */
	private boolean onlyOfflineDevicesSelected(){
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
	 * Gets its result from the current table selection, trying a language, then a phone book, then
	 * a software download through canStartDownload and stopping at the first that is allowed.
	 */
	private boolean deviceIsUpgradable(final Device device) {
		return canStartDownload(DownloadType.LANGUAGE) || canStartDownload(DownloadType.PHONEBOOK) || canStartDownload(DownloadType.SOFTWARE);
	}

	/**
	 * Resets the device-type list to its default selection first, then selects the device looked
	 * up by id. It scrolls the selected row into view using the rectangle of its column 1 cell.
	 */
	public void setSelectedDevice(final String deviceId, final String deviceType) {
		deviceTypeList.setDefaultSelection();

		Device device = deviceManager.getDevice(deviceId);
		deviceTable.setSelectedObject(device);
		Rectangle r = deviceTable.getCellRect(deviceTable.getSelectedRow(), 1, false);
		deviceTable.scrollRectToVisible(r);
	}
	
	/**
	 * Duplicates are kept, so a listener added twice is notified twice; remove drops only one
	 * occurrence.
	 */
	public void addSelectVsimRequestListener(final SelectVsimRequestListener listener) {
		synchronized (selectVsimRequestListeners) {
			selectVsimRequestListeners.add(listener);
		}
	}
	
	public void removeSelectVsimRequestListener(final SelectVsimRequestListener listener) {
		synchronized (selectVsimRequestListeners) {
			selectVsimRequestListeners.remove(listener);
		}
	}
	
	/**
	 * Notifies listeners in registration order while holding the list's lock.
	 */
	private void fireSelectVsimEvent(String vsimId, String deviceType) {
		synchronized (selectVsimRequestListeners) {
			for (SelectVsimRequestListener listener : selectVsimRequestListeners) {
				listener.selectVsimRequest(vsimId, deviceType);
			}
		}
	}
	
	/**
	 * Turns select-device requests into setSelectedDevice calls on the enclosing panel; as a
	 * non-static inner class, it must be created from a DevicesPanel instance.
	 */
	public class SelectDeviceListener implements SelectDeviceRequestListener {

		@Override
		public void selectDeviceRequest(final String deviceId, final String deviceType) {
			setSelectedDevice(deviceId, deviceType);
		}
		
	}
}

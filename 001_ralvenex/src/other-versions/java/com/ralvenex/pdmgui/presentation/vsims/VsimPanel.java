/*
 * Builds the Swing panel that lists VSIMs in a filterable table and offers actions on them:
 * create, edit, copy, rename, export, save, delete, template handling, device association and
 * contact import. build lays out a toolbar, a device-type list, a filter panel and the scrollable
 * table, and createMenus builds a popup menu and a menu bar menu. Every action item and toolbar
 * button sends its event to one PopupMenuListener, which picks the handler by comparing the event
 * source. updateFromSelection recomputes which actions apply, from VSIM state, definition
 * capabilities and device enablement; it runs on selection changes, key presses, popup display,
 * configuration changes and VSIM model updates. Long-running work comes back as Transaction
 * objects, whose anonymous listeners react to DONE, ERROR or TIMEOUT and mostly detach themselves,
 * while device navigation goes out to registered SelectDeviceRequestListeners.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.gui.DeviceTypeList;
import com.ralvenex.gui.FilterPanel;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.parameters.Contact.ContactType;
import com.ralvenex.pdmgui.model.parameters.ContactsTreeBranch;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability.DefinitionCapabilityAttribute;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability.DefinitionCapabilityType;
import com.ralvenex.pdmgui.model.sites.SiteManager;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmDialog.DialogButton;
import com.ralvenex.pdmgui.presentation.PdmMainPanel;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.pdmgui.presentation.SelectDeviceRequestListener;
import com.ralvenex.pdmgui.presentation.SelectVsimRequestListener;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;
import com.ralvenex.pdmgui.presentation.parameters.EditParametersDialog;
import com.ralvenex.pdmgui.presentation.parameters.templates.EditTemplateDialog;
import com.ralvenex.pdmgui.presentation.parameters.templates.RunTemplateDialog;
import com.ralvenex.pdmgui.settings.BrandSetting;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.ConfigurationSetting;
import com.ralvenex.pdmgui.settings.UserSettings;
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
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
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
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

public class VsimPanel extends PdmMainPanel {

	/**
	 * Key under which UserSettings keeps the last directory used for export; exportVsims reads it
	 * to preset the file chooser and writes it back after every approved save.
	 */
	private static final String				EXPORT_VSIMS_DIR = "com.ralvenex.pdmgui.vsims.exportdir";

	/**
	 * All labels are translated once, when the class is initialised, so they keep the language
	 * active at that moment for the life of the application.
	 */
	private static final String				MENU_HEADER_VSIM = Translator.translate(TranslationId.VSIM_PNL_MENU_HEADER);
	
	private static final String				LABEL_NEW = Translator.translate(TranslationId.VSIM_PNL_LABEL_NEW);
	private static final String				LABEL_EDIT = Translator.translate(TranslationId.VSIM_PNL_LABEL_EDIT);
	private static final String				LABEL_SAVE = Translator.translate(TranslationId.VSIM_PNL_LABEL_SAVE);
	private static final String				LABEL_DELETE = Translator.translate(TranslationId.VSIM_PNL_LABEL_DELETE);
	private static final String				LABEL_USE_AS_TEMPLATE = Translator.translate(TranslationId.VSIM_PNL_LABEL_USE_AS_TEMPLATE);
	private static final String				LABEL_RUN_TEMPLATE = Translator.translate(TranslationId.VSIM_PNL_LABEL_RUN_TEMPLATE);
	private static final String				LABEL_GO_TO_DEVICE = Translator.translate(TranslationId.VSIM_PNL_LABEL_GO_TO_DEVICE);
	private static final String				LABEL_ASSOCIATE_WITH_DEVICE = Translator.translate(TranslationId.VSIM_PNL_LABEL_ASSOCIATE_DEV);
	private static final String				LABEL_EXPORT = Translator.translate(TranslationId.VSIM_PNL_LABEL_EXPORT);
	private static final String				LABEL_EXPORT_TO_ORDERSYSTEM = Translator.translate(TranslationId.VSIM_PNL_LABEL_EXP_ORDERSYSTEM);
	private static final String				LABEL_COPY = Translator.translate(TranslationId.VSIM_PNL_LABEL_COPY);
	private static final String				LABEL_RENAME = Translator.translate(TranslationId.VSIM_PNL_LABEL_RENAME);
	private static final String				LABEL_FIND = Translator.translate(TranslationId.VSIM_PNL_LABEL_FIND);	
	private static final String				LABEL_IMPORT_CONTACTS = Translator.translate(TranslationId.VSIM_PNL_LABEL_IMPORT_CONTACTS);
	private static final String				LABEL_IMPORT_FROM_FILE = Translator.translate(TranslationId.VSIM_PNL_LABEL_IMPORT_FILE);
	private static final String				LABEL_IMPORT_FROM_VSIM = Translator.translate(TranslationId.VSIM_PNL_LABEL_IMPORT_VSIM);
	private static final String				SAVE_CONTACTS_ERROR_TITLE = Translator.translate(TranslationId.VSIM_PNL_SAVE_CONT_ERROR_TITLE);
	private static final String				SAVE_CONTACTS_DATA_ERROR_MSG = Translator.translate(TranslationId.VSIM_PNL_SAVE_CONT_DATA_ERROR);
	private static final String				LABEL_EDIT_CERTIFICATES = Translator.translate(TranslationId.VSIM_PNL_LABEL_EDIT_CERT);	
		
	public static final String				ALL_DEVICETYPES = "(All)";

	/**
	 * Receivers of "go to device" requests fired by fireSelectDeviceEvent; add and remove
	 * synchronize on this list, and duplicates are ignored on add.
	 */
	private ArrayList<SelectDeviceRequestListener> selectDeviceListeners;		

	private JPanel							panel;
	private JPopupMenu						popupMenu;
	private JMenu							barMenu;
	private VsimTable						vsimTable;
	private DeviceTypeList					deviceTypeList;
	/**
	 * Model managers handed in by the constructor; the panel reads from them or asks them for
	 * operations, and watches the Transactions they return.
	 */
	private VsimManager						vsimManager;
	private DeviceManager					deviceManager;
	private DefinitionManager				definitionManager;
	private SiteManager						siteManager;
	private TemplateManager					templateManager;
	private BaselineManager                 baselineManager;
	/**
	 * Wraps the table and also receives the popup mouse listener, so a popup trigger on the scroll
	 * pane area around the rows opens the context menu as well.
	 */
	private JScrollPane                 	tableScrollPanel;
	
	// menu item objects for the popup menu
	private JMenuItem						addPopupMenuItem;
	/**
	 * Popup items are kept in fields because PopupMenuListener identifies the action by comparing
	 * the event source with these exact references, and updateFromSelection enables each one.
	 */
	private JMenuItem						editPopupMenuItem;
	private JMenuItem                       editCertificatesPopupMenuItem;
	private JMenuItem						copyPopupMenuItem;
	private JMenuItem						renamePopupMenuItem;
	private JMenuItem						exportPopupMenuItem;
	private JMenuItem						exportToOrderSystemPopupMenuItem;		
	private JMenuItem						deletePopupMenuItem;
	private JMenuItem						toDevicePopupMenuItem;
	private JMenuItem						runTemplatePopupMenuItem;
	private JMenuItem						useAsTemplatePopupMenuItem;
	private JMenuItem						toDbPopupMenuItem;
	private JMenuItem						associatePopupMenuItem;
	/**
	 * The contacts submenu and its two items are always created, even when they are never
	 * attached, so the source comparisons and enable calls never meet a null field.
	 */
	private JMenu							importContactsPopupMenu;
	private JMenuItem						importContactsFromFilePopupMenuItem;
	private JMenuItem						importContactsFromVsimPopupMenuItem;

	
	// menu item objects for the PDM menu bar
	private JMenuItem						addMenuBarItem;
	/**
	 * The menu bar items mirror the popup items one to one and share the same listener, so each
	 * action has two or three entry points that must stay together in the dispatch chain and in
	 * updateFromSelection.
	 */
	private JMenuItem						editMenuBarItem;
	private JMenuItem                       editCertificatesMenuBarItem;
	private JMenuItem						copyMenuBarItem;
	private JMenuItem						renameMenuBarItem;
	private JMenuItem						exportMenuBarItem;
	private JMenuItem						exportToOrderSystemMenuBarItem;	
	private JMenuItem						deleteMenuBarItem;
	private JMenuItem						runTemplateMenuBarItem;
	private JMenuItem						useAsTemplateMenuBarItem;
	private JMenuItem						toDeviceMenuBarItem;
	private JMenuItem						toDbMenuBarItem;
	private JMenuItem						associateMenuBarItem;	
	private JMenu							importContactsMenu;
	private JMenuItem						importContactFromFileMenuBarItem;
	private JMenuItem						importContactFromVsimMenuBarItem;

	
	/**
	 * Toolbar buttons for new, edit and delete; edit and delete are enabled by updateFromSelection
	 * together with their menu items.
	 */
	private JButton							addVsimButton;
	private JButton							deleteVsimButton;
	private JButton							editVsimButton;
	
	/** Map where all Edit parameters dialogs are saved */
	private HashMap<Vsim, PdmDialog>		editDialogs;	
	
	/** An instance of the listener used for all vsims */
	private PopupMenuListener popupMenuListener = new PopupMenuListener();


	/**
	 * Constructs the panel on which PDM arranges all GUI components related to Vsims.
	 * @param aVsimManager The VsimManager to be used by this panel
	 * @param aTemplateManager The TemplateManager to be used by this panel
	 * @param aDefinitionManager The DefinitionManager to be used by this panel
	 */
	public VsimPanel(final VsimManager aVsimManager,
					 final TemplateManager aTemplateManager,
					 final DefinitionManager aDefinitionManager,
					 final DeviceManager aDeviceManager,
					 final SiteManager aSiteManager,
					 final BaselineManager aBaselineManager) {
		
		vsimManager = aVsimManager;
		templateManager = aTemplateManager;
		definitionManager = aDefinitionManager;
		deviceManager = aDeviceManager;
		siteManager = aSiteManager;
		baselineManager = aBaselineManager;
		editDialogs = new HashMap<Vsim, PdmDialog>();
		selectDeviceListeners = new ArrayList<SelectDeviceRequestListener>();
		
		// build needs the managers already assigned, since it hands them to VsimTable and
		// DeviceTypeList; it also creates every menu item that the listeners registered below and
		// updateFromSelection dereference.
		build();
		
		// Any configuration property change re-evaluates the actions, because enablement and
		// visibility depend on settings such as FACTORY_EXPORT and ENABLE_USER_CERTIFICATES.
		Config.addPropertyListener(new ModelObjectListener() {

			public void modelObjectChanged(final ModelObject anObject,
										   final Object aPropertyKey,
										   final Object oldValue) {
				
				updateFromSelection();
				
			}
		});	
		
		vsimManager.addListener(new ModelObjectListener() {

			public void modelObjectChanged(final ModelObject anObject,
										   final Object aPropertyKey,
										   final Object oldValue) {
				
				// A non-null property key is treated as the changed VSIM and refreshes only when
				// it is part of the current selection; a null key is handled as a full model
				// reload and always refreshes.
				if (aPropertyKey != null) {
				
					// modelupdate
					if (getSelectedVsims().contains(aPropertyKey)) {
							
						updateFromSelection();
						
					}
					
				} else {
					
					// model reload
					updateFromSelection();
					
				}
				
			}
		});	
		
		
	}

	/**
	 * Enables or disables the menu bar menu
	 * @see com.ralvenex.pdmgui.presentation.PdmMainPanel#enableMenu(boolean)
	 */
	public void enableMenu(boolean aOnOff) {
	
		// Only the menu header is switched here; the individual items keep the state set by
		// updateFromSelection.
		barMenu.setEnabled(aOnOff);
	}

	/**
	 * Return the table shown on the vsim panel
	 * @return the table shown in the VsimPanel
	 * @see com.ralvenex.pdmgui.presentation.PdmMainPanel#getTable()
	 */
	protected JTable getTable() {
		
		return vsimTable;
	}
	
	/**
	 * Return the menu shown on the VsimPanel
	 * @return the menu shown on the VsimPanel
	 * @see com.ralvenex.pdmgui.presentation.PdmMainPanel#getMenu()
	 */
	public JMenu getMenu() {
		
		return barMenu;
	}

	/**
	 * Return the panel added to the application
	 * @return JPanel from the vsim panel
	 * @see com.ralvenex.pdmgui.presentation.PdmMainPanel#getPanel()
	 */
	public JPanel getPanel() {
		
		return panel;
	}

	/**
	 * Enable/disable all actions on this panel
	 * @param aOnOffFlag <i>true</i> to enable every part and actions from this panel
	 * @see com.ralvenex.pdmgui.presentation.PdmMainPanel#setEnabled(boolean)
	 */
	public void setEnabled(boolean aOnOffFlag) {

		// Table, device-type list and add button follow the flag directly; the edit and delete
		// buttons are recomputed from the selection by the updateFromSelection call at the end.
		vsimTable.setEnabled(aOnOffFlag);
		deviceTypeList.setEnabled(aOnOffFlag);
		addVsimButton.setEnabled(aOnOffFlag);
		
		// Every popup component, separators and the contacts submenu included, takes the flag
		// before updateFromSelection sets the action items again from the selection.
		Component components[] = popupMenu.getComponents();
		for (Component item : components) {
			item.setEnabled(aOnOffFlag);
		}
		
		// Disabling also clears the device-type list and switches off the bar menu; enabling does
		// not switch the bar menu back on, which is left to enableMenu.
		if (!aOnOffFlag) {
			deviceTypeList.clear();
			barMenu.setEnabled(false);
		}
		
		updateFromSelection();
		
	}


	private void build() {
		
		panel = new JPanel(new GridBagLayout());
		GridBagConstraints constraints;
		
		// toolbar
        JToolBar toolBar = createToolBar();
		// A gridwidth of 0 is GridBagConstraints.REMAINDER, so the toolbar spans the whole first
		// row.
		constraints = new GridBagConstraints(0, 0, 0, 1, 0.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
		panel.add(toolBar, constraints);
		
		// device type list on the left side
		vsimTable = new VsimTable(vsimManager, definitionManager, deviceManager);
		// The table is created before the device-type list and the filter panel because both
		// receive it as a constructor argument.
		deviceTypeList = new DeviceTypeList(vsimTable, vsimManager);
		// Column 0 with gridheight 2 lets the device-type list run alongside both the filter panel
		// row and the table row.
		constraints = new GridBagConstraints(0, 1, 1, 2, 0.0d, 0.0d, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
		panel.add(deviceTypeList, constraints);
		
		FilterPanel filterPanel = new FilterPanel(vsimTable);
		// Starts at column 1 with REMAINDER width, so the filter panel fills the row above the
		// table.
		constraints = new GridBagConstraints(1, 1, 0, 1, 0.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
		panel.add(filterPanel, constraints);
		
		tableScrollPanel = new PdmTableScrollPane(vsimTable);
		// An always-present vertical scroll bar keeps the viewport width constant when filtering
		// changes whether the rows fit.
		tableScrollPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
				
		// create menus
		createMenus(filterPanel);
		
		// add listeners, set rendering of table
		PopupListener popupListener = new PopupListener();
        // One PopupListener instance serves both table and scroll pane, so press, click and
        // release handling is identical in both places.
        vsimTable.addMouseListener(popupListener);
        tableScrollPanel.addMouseListener(popupListener);
        vsimTable.addKeyListener(new TableKeyListener());        
        // Selection changes are the main trigger for recomputing which actions are enabled.
        vsimTable.getSelectionModel().addListSelectionListener(new TableSelectionListener());
        
        // add table and scrollpane to main panel
        Dimension dimension = new Dimension(100, 50);
        // GridBagLayout falls back to minimum sizes when space is short; 100 by 50 keeps the table
        // area from collapsing to nothing.
        tableScrollPanel.setMinimumSize(dimension);
        // Weights of 1.0 make this the only cell that takes extra space; every other cell has
        // weight 0.
        constraints = new GridBagConstraints(1, 2, 1, 1, 1.0d, 1.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
		panel.add(tableScrollPanel, constraints);
		
	}
			

	/**
	 * Builds the popup menu and the bar menu with parallel items wired to popupMenuListener; the
	 * filter panel is passed in only so the Find item can move focus to its search field.
	 */
	private void createMenus(final FilterPanel filter) {
		
		JMenuItem item;
		
		// popup menu
		popupMenu = new JPopupMenu();
		
		addPopupMenuItem = new JMenuItem(LABEL_NEW);	
		addPopupMenuItem.addActionListener(popupMenuListener);
		popupMenu.add(addPopupMenuItem);
		
		editPopupMenuItem = new JMenuItem(LABEL_EDIT);		
		editPopupMenuItem.addActionListener(popupMenuListener);
		popupMenu.add(editPopupMenuItem);
		
		editCertificatesPopupMenuItem = new JMenuItem(LABEL_EDIT_CERTIFICATES);
		editCertificatesPopupMenuItem.addActionListener(popupMenuListener);
		popupMenu.add(editCertificatesPopupMenuItem);
		
		copyPopupMenuItem = new JMenuItem(LABEL_COPY);		
		copyPopupMenuItem.addActionListener(popupMenuListener);
        popupMenu.add(copyPopupMenuItem);
        
        renamePopupMenuItem = new JMenuItem(LABEL_RENAME);		
        renamePopupMenuItem.addActionListener(popupMenuListener);
        popupMenu.add(renamePopupMenuItem);
		
		exportPopupMenuItem = new JMenuItem(LABEL_EXPORT);		
		exportPopupMenuItem.addActionListener(popupMenuListener);
		popupMenu.add(exportPopupMenuItem);
		
		exportToOrderSystemPopupMenuItem = new JMenuItem(LABEL_EXPORT_TO_ORDERSYSTEM); 	
		exportToOrderSystemPopupMenuItem.addActionListener(popupMenuListener);
		// The order-system item is hidden unless FACTORY_EXPORT is set; updateFromSelection
		// applies the same visibility again on every refresh.
		exportToOrderSystemPopupMenuItem.setVisible(Config.isSet(ConfigurationSetting.FACTORY_EXPORT));
		popupMenu.add(exportToOrderSystemPopupMenuItem);
		
		toDbPopupMenuItem = new JMenuItem(LABEL_SAVE);		
		toDbPopupMenuItem.addActionListener(popupMenuListener);
		popupMenu.add(toDbPopupMenuItem);

		deletePopupMenuItem = new JMenuItem(LABEL_DELETE);
		deletePopupMenuItem.addActionListener(popupMenuListener);
		popupMenu.add(deletePopupMenuItem);
		
		// Separators split the popup into record actions, template actions and device actions.
		popupMenu.add(new JSeparator());
		
        runTemplatePopupMenuItem = new JMenuItem(LABEL_RUN_TEMPLATE);
        runTemplatePopupMenuItem.addActionListener(popupMenuListener);
        popupMenu.add(runTemplatePopupMenuItem);
        
        useAsTemplatePopupMenuItem = new JMenuItem(LABEL_USE_AS_TEMPLATE);
        useAsTemplatePopupMenuItem.addActionListener(popupMenuListener);
        popupMenu.add(useAsTemplatePopupMenuItem);        
		
		popupMenu.add(new JSeparator());
		
		toDevicePopupMenuItem = new JMenuItem(LABEL_GO_TO_DEVICE);		
		toDevicePopupMenuItem.addActionListener(popupMenuListener);
		popupMenu.add(toDevicePopupMenuItem);
		
		associatePopupMenuItem = new JMenuItem(LABEL_ASSOCIATE_WITH_DEVICE);
		associatePopupMenuItem.addActionListener(popupMenuListener);
		popupMenu.add(associatePopupMenuItem);
		
		importContactsPopupMenu = new JMenu(LABEL_IMPORT_CONTACTS);
		
		importContactsFromFilePopupMenuItem = new JMenuItem(LABEL_IMPORT_FROM_FILE);
		importContactsFromFilePopupMenuItem.addActionListener(popupMenuListener);
		
		importContactsFromVsimPopupMenuItem = new JMenuItem(LABEL_IMPORT_FROM_VSIM);
		importContactsFromVsimPopupMenuItem.addActionListener(popupMenuListener);
		
		// The brand setting is read once here, so changing it later enables or disables nothing in
		// this menu structure: the submenu is either attached now or never.
		if (Config.isSet(BrandSetting.ENABLE_CONTACTS_IMPORT)) {
		
			popupMenu.add(new JSeparator());
			popupMenu.add(importContactsPopupMenu);
			importContactsPopupMenu.add(importContactsFromFilePopupMenuItem);
			importContactsPopupMenu.add(importContactsFromVsimPopupMenuItem);
		}
		
		// menu
		barMenu = new JMenu(MENU_HEADER_VSIM);
		
		// Refreshes the item states whenever the menu fires an action event.
		barMenu.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent anEvent) {
				updateFromSelection();				
			}			
		});
		
		barMenu.setMnemonic('N');
		
		addMenuBarItem = new JMenuItem(LABEL_NEW);
		addMenuBarItem.setMnemonic('N');
        addMenuBarItem.addActionListener(popupMenuListener);
        // Ctrl+N opens the add dialog from anywhere the menu bar accelerators are active.
        addMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK));
        barMenu.add(addMenuBarItem);
        
        editMenuBarItem = new JMenuItem(LABEL_EDIT);
		editMenuBarItem.addActionListener(popupMenuListener);
		editMenuBarItem.setMnemonic('E');
		// Plain Enter is the accelerator; the table key listener also maps Enter to editParameters
		// and consumes the event there.
		editMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		barMenu.add(editMenuBarItem);
		
		editCertificatesMenuBarItem = new JMenuItem(LABEL_EDIT_CERTIFICATES);
		editCertificatesMenuBarItem.addActionListener(popupMenuListener);
		barMenu.add(editCertificatesMenuBarItem);
        
		copyMenuBarItem = new JMenuItem(LABEL_COPY);		
		copyMenuBarItem.addActionListener(popupMenuListener);
		copyMenuBarItem.setMnemonic('C');
		copyMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
		barMenu.add(copyMenuBarItem);
		
		renameMenuBarItem = new JMenuItem(LABEL_RENAME);		
		renameMenuBarItem.addActionListener(popupMenuListener);
		// F2 without modifiers triggers rename.
		renameMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
		renameMenuBarItem.setMnemonic('R');
		barMenu.add(renameMenuBarItem);
		
		exportMenuBarItem = new JMenuItem(LABEL_EXPORT);	
		exportMenuBarItem.addActionListener(popupMenuListener);
		exportMenuBarItem.setMnemonic('X');		
		barMenu.add(exportMenuBarItem);
		
		exportToOrderSystemMenuBarItem = new JMenuItem(LABEL_EXPORT_TO_ORDERSYSTEM); 	
		exportToOrderSystemMenuBarItem.addActionListener(popupMenuListener);
		exportToOrderSystemMenuBarItem.setMnemonic('O');
		exportToOrderSystemMenuBarItem.setVisible(Config.isSet(ConfigurationSetting.FACTORY_EXPORT));
		barMenu.add(exportToOrderSystemMenuBarItem);
		
		toDbMenuBarItem = new JMenuItem(LABEL_SAVE);		
		toDbMenuBarItem.addActionListener(popupMenuListener);
		toDbMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
		// The int overload of setMnemonic with VK_S acts like the character 'S' used by the other
		// items.
		toDbMenuBarItem.setMnemonic(KeyEvent.VK_S);
		barMenu.add(toDbMenuBarItem);

		// Delete
		deleteMenuBarItem = new JMenuItem(LABEL_DELETE);		
		deleteMenuBarItem.addActionListener(popupMenuListener);
		// The Delete key without modifiers goes through deleteVsims, with its own stored-only
		// check and confirmation.
		deleteMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		deleteMenuBarItem.setMnemonic('D');
		barMenu.add(deleteMenuBarItem);
		
		barMenu.add(new JSeparator());
		
		runTemplateMenuBarItem = new JMenuItem(LABEL_RUN_TEMPLATE);
		runTemplateMenuBarItem.addActionListener(popupMenuListener);
		runTemplateMenuBarItem.setMnemonic(KeyEvent.VK_T);
        barMenu.add(runTemplateMenuBarItem);
        
        useAsTemplateMenuBarItem = new JMenuItem(LABEL_USE_AS_TEMPLATE);
		useAsTemplateMenuBarItem.addActionListener(popupMenuListener);
		useAsTemplateMenuBarItem.setMnemonic(KeyEvent.VK_U);
        barMenu.add(useAsTemplateMenuBarItem);
		
		barMenu.add(new JSeparator());
		
		// Go to Device
		toDeviceMenuBarItem = new JMenuItem(LABEL_GO_TO_DEVICE);
		toDeviceMenuBarItem.addActionListener(popupMenuListener);
		toDeviceMenuBarItem.setMnemonic('G');
		barMenu.add(toDeviceMenuBarItem);
		
		// Associate with Device
		associateMenuBarItem = new JMenuItem(LABEL_ASSOCIATE_WITH_DEVICE);
		associateMenuBarItem.addActionListener(popupMenuListener);
		associateMenuBarItem.setMnemonic('A');
		barMenu.add(associateMenuBarItem);
		
		importContactsMenu = new JMenu(LABEL_IMPORT_CONTACTS);
		importContactsMenu.setMnemonic('I');
		
		importContactFromFileMenuBarItem = new JMenuItem(LABEL_IMPORT_FROM_FILE);
		importContactFromFileMenuBarItem.addActionListener(popupMenuListener);
		importContactFromFileMenuBarItem.setMnemonic('F');
		
		importContactFromVsimMenuBarItem = new JMenuItem(LABEL_IMPORT_FROM_VSIM);
		importContactFromVsimMenuBarItem.addActionListener(popupMenuListener);
		importContactFromVsimMenuBarItem.setMnemonic('N');
		
		if (Config.isSet(BrandSetting.ENABLE_CONTACTS_IMPORT)) {
			barMenu.add(new JSeparator());
			barMenu.add(importContactsMenu);
			importContactsMenu.add(importContactFromFileMenuBarItem);
			importContactsMenu.add(importContactFromVsimMenuBarItem);
		}
		
		// Find is placed after the last separator because it works on the filter panel, not on the
		// selected VSIMs.
		barMenu.add(new JSeparator());	

		// find
		item = new JMenuItem(LABEL_FIND);		
		item.setMnemonic('F');
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.CTRL_MASK));
		// Find bypasses popupMenuListener and is never touched by updateFromSelection, so it stays
		// enabled whatever the selection.
		item.addActionListener(new ActionListener() {

			public void actionPerformed(final ActionEvent anEvent) {
				
				filter.setFocusInSearchField();
				
			}			
		});
		barMenu.add(item);		
		
	}
	
	/**
	 * Builds a fixed, non-floating toolbar with three icon buttons loaded from the classpath, each
	 * labelled under its icon and given a translated help text as tooltip.
	 */
	private JToolBar createToolBar() {
		
        JToolBar toolBar= new JToolBar();
        toolBar.setFloatable(false);

        addVsimButton= new JButton(new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/vsim_add.gif")));
        prepareToolbarButton(addVsimButton, Translator.translate(TranslationId.VSIM_PNL_TOOLBAR_NEW));
        addVsimButton.setToolTipText(Translator.translateHelptext(TranslationId.VSIM_PNL_TOOLBAR_NEW));
        addVsimButton.addActionListener(popupMenuListener);
        toolBar.add(addVsimButton);

        editVsimButton= new JButton(new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/vsim_edit.gif")));
        prepareToolbarButton(editVsimButton, Translator.translate(TranslationId.VSIM_PNL_TOOLBAR_EDIT));
        editVsimButton.setToolTipText(Translator.translateHelptext(TranslationId.VSIM_PNL_TOOLBAR_EDIT));
        editVsimButton.addActionListener(popupMenuListener);
        toolBar.add(editVsimButton);

        deleteVsimButton= new JButton(new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/vsim_del.gif")));
        prepareToolbarButton(deleteVsimButton, Translator.translate(TranslationId.VSIM_PNL_TOOLBAR_DELETE));
        deleteVsimButton.setToolTipText(Translator.translateHelptext(TranslationId.VSIM_PNL_TOOLBAR_DELETE));
        deleteVsimButton.addActionListener(popupMenuListener);
        toolBar.add(deleteVsimButton);

        return toolBar;
    }
	
    /**
     * Puts the text under the icon and makes the button non-focusable, so clicking it leaves
     * keyboard focus on the table and its Enter and Delete handling keeps working.
     */
    private void prepareToolbarButton(JButton aButton, String aText) {

    	aButton.setText(aText);
    	aButton.setVerticalTextPosition(SwingConstants.BOTTOM);
    	aButton.setHorizontalTextPosition(SwingConstants.CENTER);
    	aButton.setFocusable(false);
    	
	}
    
	/**
	 * Outside debug mode the delete is refused with a message unless every selected VSIM is stored
	 * in the database and not being saved; debug mode skips this check and goes straight to
	 * confirmation.
	 */
	private void deleteVsims() {

		if (!onlyDeletableSelected() && !Config.isDebug()) {
			JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.VSIM_PNL_DELETE_ONLY_STORED));
			return;
		}

		List<Vsim> selectedVsims = getSelectedVsims();
		// With an empty selection nothing is deleted and no dialog appears; this case is only
		// reachable in debug mode, because onlyDeletableSelected returns false for an empty list.
		if (selectedVsims.size() > 0) {
			String deleteConfirmMessage = Translator.translate(TranslationId.VSIM_PNL_DELETE_CONFIRM_MSG);
			String deleteConfirmTitle = Translator.translate(TranslationId.VSIM_PNL_DELETE_CONFIRM_TITLE);

			int result = JOptionPane.showConfirmDialog(getPanel(), deleteConfirmMessage, deleteConfirmTitle,
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

			if (result == JOptionPane.YES_OPTION) {
				
				// The whole selection goes to the manager as one request, and only after an
				// explicit Yes.
				vsimManager.vsimDeleteRequest(selectedVsims);				
			}		
		}
	}
	
	/** Add new VSIM */
	private void addVsims() {
		
		// With zero definitions loaded, an information message is shown instead of the add dialog.
		if (definitionManager.getItems().length == 0) {
			String title = Translator.translate(TranslationId.VSIM_PNL_ADD_ERROR_TITLE);
			String message = Translator.translate(TranslationId.VSIM_PNL_ADD_ERROR_MESSAGE);
			JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		// The dialog receives the managers it needs to create the VSIM; this panel then sees the
		// result through the vsimManager listener.
		new AddVsimDialog(panel, vsimManager, templateManager, definitionManager).showDialog();
		
	}
	
	@SuppressWarnings("serial")
	private final class TableSelectionListener implements ListSelectionListener {

		/**
		 * updateFromSelection runs only once the selection has settled, so dragging across rows
		 * does not recompute every action for each step; fireListSelectionChanged is still called
		 * for every event, intermediate ones included.
		 */
		public void valueChanged(final ListSelectionEvent anEvent) {

			if (!anEvent.getValueIsAdjusting()) {
				
				updateFromSelection();
				
			}
			
			fireListSelectionChanged();
		}	
	}
	
	/**
	 * Recomputes enablement and visibility of every selection-dependent action from predicates
	 * over the selected VSIMs. Each only* predicate returns false for an empty selection, so with
	 * nothing selected every item handled here is disabled, while New and Find are untouched.
	 */
	private void updateFromSelection() {
		
		boolean isStorable = onlyStorableSelected();
		boolean isStored = onlyStoredSelected();
		boolean isExportable = onlyExportableSelected();
		boolean isImportable = onlyImportableSelected();
		boolean isDeletable = onlyDeletableSelected();
		boolean isManageable = onlyManageableSelected();
		
		boolean isSingleSelection = vsimTable.getSelectedRowCount() == 1;
		// vsimForDevice is set only for exactly one selected row; the conditions below test
		// isSingleSelection first, so it is never dereferenced when null.
		Vsim vsimForDevice = isSingleSelection ? (Vsim) vsimTable.getSelectedItems().get(0) : null;
		// Although named for a device, this is true when a compatible definition exists for the
		// VSIM's device type and parameter version; no device is looked up.
		boolean isDevicePresent = isSingleSelection && definitionManager.hasCompatibleDefinition(vsimForDevice.getDeviceType(), vsimForDevice.getParameterVersion());
		
		boolean templateUsable = isSingleSelection && isDevicePresent && isManageable;
		// Example: one stored VSIM with a compatible definition and a manageable definition
		// enables copy and rename; adding a second row to the selection disables both.
		boolean isCopyRenameAllowed    = isSingleSelection && isStored && isDevicePresent && isManageable;
		boolean isImportContactsAllowed = isStored && isManageable && isImportable;
		// Go to Device needs one selected VSIM whose device id is not the empty string; whether
		// such a device is known is left to the listeners.
		boolean isGoToDeviceAllowed = isSingleSelection && !"".equals(vsimForDevice.getDeviceId());
		// Certificate editing needs the brand setting, a single selection, a compatible definition
		// with the userCertificates capability, and a device that is enabled or not known to
		// DeviceManager.
		boolean isEditCerficatesAllowed = Config.isSet(BrandSetting.ENABLE_USER_CERTIFICATES) && isSingleSelection && isDevicePresent && selectedHasCertificates() && onlyEnabledDevicesSelected(); 
		boolean isUserCerticatesEnabled = Config.isSet(BrandSetting.ENABLE_USER_CERTIFICATES);
		
		// selectedIsEditable already demands exactly one selected row, so editing is never enabled
		// for multiple rows.
		boolean isEditable = isManageable && selectedIsEditable();
		
		boolean isOneSelected = vsimTable.getSelectedRowCount() > 0;
	
		// The raw row count is used below only for the single-row rule of the order-system export.
		int selected = vsimTable.getSelectedRowCount();
		
		// Edit
		setEnabled(editPopupMenuItem, isEditable, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EDIT));
		setEnabled(editMenuBarItem, isEditable, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EDIT));
		setEnabled(editVsimButton, isEditable, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EDIT));

		// Edit certificates
		setEnabled(editCertificatesPopupMenuItem, isEditCerficatesAllowed, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EDIT_CERT));
		setEnabled(editCertificatesMenuBarItem, isEditCerficatesAllowed, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EDIT_CERT));
		// Visibility of the certificate items follows the brand setting alone, independent of the
		// selection.
		editCertificatesPopupMenuItem.setVisible(isUserCerticatesEnabled);
		editCertificatesMenuBarItem.setVisible(isUserCerticatesEnabled);
		
		// Copy
		setEnabled(copyPopupMenuItem, isCopyRenameAllowed, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_COPY));
		setEnabled(copyMenuBarItem, isCopyRenameAllowed, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_COPY));
		
		// Rename
		setEnabled(renamePopupMenuItem, isCopyRenameAllowed, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_RENAME));
		setEnabled(renameMenuBarItem, isCopyRenameAllowed, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_RENAME));		
		
		// Export
		setEnabled(exportPopupMenuItem, isExportable && isManageable, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EXPORT));
		setEnabled(exportMenuBarItem, isExportable && isManageable, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EXPORT));
		debugEnable(exportPopupMenuItem, LABEL_EXPORT, isExportable && isManageable);
		debugEnable(exportMenuBarItem, LABEL_EXPORT, isExportable && isManageable);
		
		// Export to Order System
		boolean exportOrderSystem = selected == 1; 
		setEnabled(exportToOrderSystemPopupMenuItem, isExportable && exportOrderSystem, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EXP_ORDERSYSTEM));
		setEnabled(exportToOrderSystemMenuBarItem, isExportable && exportOrderSystem, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EXP_ORDERSYSTEM));
		exportToOrderSystemPopupMenuItem.setVisible(Config.isSet(ConfigurationSetting.FACTORY_EXPORT));
		exportToOrderSystemMenuBarItem.setVisible(Config.isSet(ConfigurationSetting.FACTORY_EXPORT));
		
		// to Database
		setEnabled(toDbPopupMenuItem, isStorable && isManageable, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_SAVE));
		setEnabled(toDbMenuBarItem, isStorable && isManageable, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_SAVE));

		// Delete		
		setEnabled(deletePopupMenuItem, isDeletable, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_DELETE));
		setEnabled(deleteMenuBarItem, isDeletable, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_DELETE));
		setEnabled(deleteVsimButton, isDeletable, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_DELETE));
		
		debugEnable(deletePopupMenuItem, LABEL_DELETE, isDeletable);
		debugEnable(deleteMenuBarItem, LABEL_DELETE, isDeletable);
		debugEnable(deleteVsimButton, LABEL_DELETE, isDeletable);
		
		// Run template
		setEnabled(runTemplatePopupMenuItem, isOneSelected && isManageable, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_RUN_TEMPLATE));
		setEnabled(runTemplateMenuBarItem, isOneSelected && isManageable, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_RUN_TEMPLATE));

		// Use as Template
		setEnabled(useAsTemplatePopupMenuItem, templateUsable, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_USE_AS_TEMPLATE));
		setEnabled(useAsTemplateMenuBarItem, templateUsable, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_USE_AS_TEMPLATE));
		
		// Go to Device
		setEnabled(toDevicePopupMenuItem, isGoToDeviceAllowed, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_GO_TO_DEVICE));
		setEnabled(toDeviceMenuBarItem, isGoToDeviceAllowed, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_GO_TO_DEVICE));
		
		// Associate with Device
		setEnabled(associatePopupMenuItem, isStored && isManageable, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_ASSOCIATE_DEV));
		setEnabled(associateMenuBarItem, isStored && isManageable, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_ASSOCIATE_DEV));
		
		// Import Contacts
		setEnabled(importContactsPopupMenu, isImportContactsAllowed, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_IMPORT_CONTACTS));
		setEnabled(importContactsMenu, isImportContactsAllowed, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_IMPORT_CONTACTS));

	}
	
	/**
	 * Returns false for an empty selection and otherwise true only when isParameterJobAllowed
	 * holds for every selected VSIM, stopping at the first failure.
	 */
	private boolean onlyEnabledDevicesSelected() {
		
		List<Vsim> selectedItems = getSelectedVsims();
		
		if (selectedItems.size() == 0) {
			return false;
		}
		
		for (Vsim vsim : selectedItems) {			
			if (!isParameterJobAllowed(vsim)) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * True only for a non-empty selection in which every VSIM is in the database and not currently
	 * being saved. Example: one stored idle VSIM plus one stored VSIM with SAVE_IN_PROGRESS gives
	 * false.
	 */
	private boolean onlyDeletableSelected() {
		List<Vsim> selectedItems = getSelectedVsims();
		
		if (selectedItems.size() == 0) {
			return false;
		}
		
		for (Vsim vsim : selectedItems) {
			if (!vsim.isInDb() || vsim.getStatus() == Vsim.Status.SAVE_IN_PROGRESS) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Only a single selection is considered; a missing compatible definition counts as having no
	 * certificates.
	 */
	private boolean selectedHasCertificates() {

		boolean hasCertificates = false;

		if (vsimTable.getSelectedRowCount() == 1) {
			Vsim vsim = getSelectedVsims().get(0); 

			DefinitionFile definition = definitionManager.getCompatibleDefinition(vsim.getDeviceType(), vsim.getParameterVersion());
			
			if (definition != null) {
				hasCertificates = definition.hasCapability(DefinitionCapabilityType.userCertificates);
			}		
		}
		
		return hasCertificates;
	}
	
	/**
	 * True only for exactly one selected row whose VSIM is neither syncing nor saving, whose
	 * device allows parameter jobs, and which is stored or online. Example: an online, unstored
	 * VSIM with status NOT_SYNCHED is editable, because only the two in-progress statuses are
	 * excluded.
	 */
	private boolean selectedIsEditable() {

		boolean isEditable = false;		

		if (vsimTable.getSelectedRowCount() == 1) {
			
			int selected = vsimTable.getSelectedRow();												
			Vsim vsim = vsimTable.getObjectAtRow(selected);
			
			if ((vsim.getStatus() != Vsim.Status.SYNC_IN_PROGRESS) &&
					 (vsim.getStatus() != Vsim.Status.SAVE_IN_PROGRESS) &&
					 (this.isParameterJobAllowed(vsim)) &&
					 (vsim.isInDb() || vsim.isOnline())) {
				isEditable = true;
			} 
		}
		
		return isEditable;
	}
	
	/**
	 * Each selected VSIM needs a compatible definition, a database record and an allowed device;
	 * the first VSIM failing any of these makes the result false.
	 */
	private boolean onlyExportableSelected() {
	
		List<Vsim> selectedVsims = getSelectedVsims();
		
		if (selectedVsims.size() == 0) {
			return false;
		}
		
		for (Vsim vsim : selectedVsims) {
	
			if (!definitionManager.hasCompatibleDefinition(vsim.getDeviceType(), vsim.getParameterVersion())) {
				return false;
			}
			
			if (!vsim.isInDb()) {
				return false;
			}
			
			if (!isParameterJobAllowed(vsim)) {
				return false;
			}
		}
	
		return true;
	}
	
	/**
	 * A null VSIM is rejected; a VSIM whose device id DeviceManager does not know is accepted as a
	 * VSIM defined without a device; otherwise the device's enabled flag decides. Example: a known
	 * but disabled device gives false and so blocks edit, export, save and import.
	 */
	private boolean isParameterJobAllowed(Vsim aVsim) {
		
		if (aVsim == null) {
			return false;
		}		

		Device device = deviceManager.getDevice(aVsim.getDeviceId());
		
		// vsim defined without device
		if (device == null) {
			return true;
		}
		
		return device.isEnabled();
	}

	/**
	 * Besides an allowed device, every selected VSIM needs a compatible definition with the
	 * personalPhonebook capability; a missing definition counts as not importable.
	 */
	private boolean onlyImportableSelected() {
		
		List<Vsim> selectedVsims = getSelectedVsims();
		
		if (selectedVsims.size() == 0) {
			return false;
		}
		
		for (Vsim vsim : selectedVsims) {
			
			if (!isParameterJobAllowed(vsim)) {
				return false;
			}			
					
			DefinitionFile definition = definitionManager.getCompatibleDefinition(vsim.getDeviceType(), vsim.getParameterVersion());
			
			if (definition == null || !definition.hasCapability(DefinitionCapabilityType.personalPhonebook)) {
				return false;
			}
		}
			
		return true;
	}
	

	/**
	 * Checks whether only VSIMs are selected that are storable in db.
	 * @return true if only VSIMs are selected that are storable in db
	 */
	private boolean onlyStorableSelected() {
		
		List<Vsim> selectedVsims = getSelectedVsims();
		
		if (selectedVsims.size() == 0) {
			return false;
		}
		
		for (Vsim vsim : selectedVsims) {
			
			if (!isParameterJobAllowed(vsim)) {
				return false;
			}			
			
			if (!definitionManager.hasCompatibleDefinition(vsim.getDeviceType(), vsim.getParameterVersion())) {
				return false;
			}
			
			// A VSIM qualifies only while it is online, not yet stored and in a status other than
			// NOT_SYNCHED, SYNC_IN_PROGRESS or SAVE_IN_PROGRESS. Example: online, unstored and
			// NOT_SYNCHED gives false.
			if (vsim.isInDb()
				|| !vsim.isOnline()
				|| vsim.getStatus() == Vsim.Status.NOT_SYNCHED
				|| vsim.getStatus() == Vsim.Status.SYNC_IN_PROGRESS
				|| vsim.getStatus() == Vsim.Status.SAVE_IN_PROGRESS) {
				return false;
			}
		}
		
		return true;
	}


	/**
	 * A missing compatible definition, or one carrying the disableCentralizedManagement
	 * capability, makes the selection unmanageable, as does a disabled device.
	 */
	private boolean onlyManageableSelected() {
		
		List<Vsim> selectedVsims = getSelectedVsims();
		
		if (selectedVsims.size() == 0) {
			return false;
		}
		
		for (Vsim vsim : selectedVsims) {
			
			if (!isParameterJobAllowed(vsim)) {
				return false;
			}	
			
			DefinitionFile definition = definitionManager.getCompatibleDefinition(vsim.getDeviceType(), vsim.getParameterVersion());
			
			if ((definition == null) || definition.hasCapability(DefinitionCapabilityType.disableCentralizedManagement)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Checks whether only VSIMs are selected that are stored in db.
	 * @return true if only VSIMs are selected that are stored in db
	 */
	private boolean onlyStoredSelected() {
		
		List<Vsim> selectedVsims = getSelectedVsims();
		
		if (selectedVsims.size() == 0) {
			return false;
		}
		
		// Database presence is the only test here; status and device state are not considered.
		for (Vsim vsim : selectedVsims) {
			
			if (!vsim.isInDb()) {
				return false;
			}
		}
		
		return true;
	}
	
	@SuppressWarnings("serial")
	private final class TableKeyListener implements KeyListener {

		/**
		 * The refresh runs before the key is handled so that editParameters and the menus see
		 * current state; Enter is consumed so the table's own Enter binding, which moves the
		 * selection, does not also run.
		 */
		public void keyPressed(final KeyEvent anEvent) {
			updateFromSelection();
			switch (anEvent.getKeyCode()) {
			case KeyEvent.VK_ENTER:
				editParameters();
				anEvent.consume();
				break;
			default:
				break;
			}
		}

		/**
		 * The context-menu key opens the popup at the top-left corner of the selected cell, after
		 * refreshing the item states.
		 */
		public void keyReleased(final KeyEvent anEvent) {
			switch (anEvent.getKeyCode()) {
			case KeyEvent.VK_CONTEXT_MENU:
				updateFromSelection();
				Point cellLocation = vsimTable.getCellRect(vsimTable.getSelectedRow(), vsimTable.getSelectedColumn(), false).getLocation();
				popupMenu.show(anEvent.getComponent(), cellLocation.x, cellLocation.y);
				break;
			}
			
		}

		public void keyTyped(final KeyEvent anEvent) {
		}

	}
	
	@SuppressWarnings("serial")
	private class PopupMenuListener implements ActionListener {

		/**
		 * One listener serves all action items and buttons; the handler is chosen by reference
		 * comparison with the stored fields, and each source belongs to exactly one branch.
		 */
		public void actionPerformed(final ActionEvent anEvent) {
			
			if ((anEvent.getSource() == deletePopupMenuItem) ||
					(anEvent.getSource() == deleteMenuBarItem) ||
					(anEvent.getSource() == deleteVsimButton)) {

				deleteVsims();

			} else if ((anEvent.getSource() == editPopupMenuItem) || 
					   (anEvent.getSource() == editMenuBarItem) ||
					   (anEvent.getSource() == editVsimButton)) {

				editParameters();

			} else if ((anEvent.getSource() == editCertificatesMenuBarItem) || 
					   (anEvent.getSource() == editCertificatesPopupMenuItem)) {

				editCertificates();

			} else if ((anEvent.getSource() == copyPopupMenuItem) ||
					   (anEvent.getSource() == copyMenuBarItem)) {

				copyVsim();
				
			} else if ((anEvent.getSource() == renamePopupMenuItem) ||
					   (anEvent.getSource() == renameMenuBarItem)) {

				renameVsim();
								
			} else if ((anEvent.getSource() == addPopupMenuItem) ||
					   (anEvent.getSource() == addMenuBarItem) ||
					   (anEvent.getSource() == addVsimButton)) {

				addVsims();

			} else if ((anEvent.getSource() == runTemplatePopupMenuItem) || 
					   (anEvent.getSource() == runTemplateMenuBarItem)) {

				runTemplate();
				
            } else if ((anEvent.getSource() == useAsTemplatePopupMenuItem) || 
            		   (anEvent.getSource() == useAsTemplateMenuBarItem)) {

            	useAsTemplate();
            	
			} else if ((anEvent.getSource() == toDbPopupMenuItem) || 
					   (anEvent.getSource() == toDbMenuBarItem)) {

				saveToDatabase();
				
	        } else if ((anEvent.getSource() == toDevicePopupMenuItem) ||
					   (anEvent.getSource() == toDeviceMenuBarItem)) {

				goToDevice();
				
			} else if ((anEvent.getSource() == associatePopupMenuItem) ||
					   (anEvent.getSource() == associateMenuBarItem)) {

				associateWithDevice();
				
			} else if ((anEvent.getSource() == exportPopupMenuItem) ||
					   (anEvent.getSource() == exportMenuBarItem)) {

				// Plain export always writes a single copy.
				exportVsims(1);
				
			} else if ((anEvent.getSource() == exportToOrderSystemPopupMenuItem) ||
					   (anEvent.getSource() == exportToOrderSystemMenuBarItem)) {

				exportVsimsToOrderSystem();
				
			} else if ((anEvent.getSource() == importContactsFromFilePopupMenuItem) ||
					   (anEvent.getSource() == importContactFromFileMenuBarItem)) {

				importContactsFromFile();
				
			} else if ((anEvent.getSource() == importContactsFromVsimPopupMenuItem) ||
					   (anEvent.getSource() == importContactFromVsimMenuBarItem)) {

				importContactsFromVsim();				
			}				
		}
	}
	
	/**
	 * Shows a message unless exactly one VSIM is selected, and returns without a message when no
	 * compatible definition exists; the dialog then performs the copy.
	 */
	private void copyVsim() {
		
		List<Vsim> selectedVsims = getSelectedVsims();
		
		if (selectedVsims.size() != 1) {
			
			JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.VSIM_PNL_COPY_ERROR));
			return;			
		}
		
		Vsim origVsim = selectedVsims.get(0);
		
		if (!definitionManager.hasCompatibleDefinition(origVsim.getDeviceType(), origVsim.getParameterVersion())) {
            return;        
		}
		
		// The VSIM is fetched again from the selection, which is the same element as origVsim.
		new CopyRenameVsimDialog(panel, CopyRenameVsimDialog.Action.COPY, getSelectedVsims().get(0), vsimManager, definitionManager).showDialog();
		
	}

	
	/**
	 * Mirrors copyVsim, with the rename message and the RENAME action of the same dialog.
	 */
	private void renameVsim() {
		
		List<Vsim> selectedVsims = getSelectedVsims();
		
		if (selectedVsims.size() != 1) {
			
			JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.VSIM_PNL_RENAME_ERROR));
			return;			
		}

		Vsim origVsim = selectedVsims.get(0);
		
		if (!definitionManager.hasCompatibleDefinition(origVsim.getDeviceType(), origVsim.getParameterVersion())) {
            return;        
		}
		
		new CopyRenameVsimDialog(panel, CopyRenameVsimDialog.Action.RENAME, getSelectedVsims().get(0), vsimManager, definitionManager).showDialog();
		
	}

	
    /**
     * Turns file problems into an already failed Transaction, so the caller handles success and
     * failure through one listener. FileNotFoundException must be caught before IOException, its
     * superclass, or the compiler rejects the second catch.
     */
    private Transaction<Object> saveContacts(Vsim aVsim,
			String aFirstNameParam, 
			String aLastNameParam, 
			String aMaxEntryNumber,
			File aContactsFile) {
		
		try {
						
			return vsimManager.saveContacts(aVsim, aFirstNameParam, aLastNameParam, aMaxEntryNumber, aContactsFile);
			
		} catch (FileNotFoundException e) {
			Transaction<Object> result = new Transaction<Object>();
			result.setErrorMessage(Translator.translate(TranslationId.VSIM_PNL_SAVE_CONT_NO_FILE_ERR));
			result.setStatus(Transaction.Status.ERROR);			
			return result;
		} catch (IOException e) {			
			Transaction<Object> result = new Transaction<Object>();
			result.setErrorMessage(SAVE_CONTACTS_DATA_ERROR_MSG);
			result.setStatus(Transaction.Status.ERROR);			
			return result;
		}

	}
    

    private void importContactsFromVsim() {
    	
    	// Silently does nothing unless exactly one row is selected.
    	if (getSelectedRowCount() != 1) {
			return;
		}
		
		Vsim vsim = getSelectedVsims().get(0);		
		new ImportPhonebookDialog(panel, vsim, vsimManager, definitionManager).showDialog();
    }
	
	/**
	 * Import from file runs in stages: exactly one VSIM with a compatible definition, a chosen
	 * non-empty file, an asynchronous request for the contact parameter mapping, then an
	 * asynchronous save whose errors are shown to the user.
	 */
	private void importContactsFromFile() {
		
		List<Vsim> selectedVsims = getSelectedVsims();
		
		if (selectedVsims.size() != 1) {
			
			JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.VSIM_PNL_IMPORT_ERROR));
			return;			
		}
		
		// check for a compatible definition
		final Vsim vsim = selectedVsims.get(0);
		
		if (!definitionManager.hasCompatibleDefinition(vsim.getDeviceType(), vsim.getParameterVersion())) {
			String message = Translator.translate(TranslationId.VSIM_PNL_IMPORT_NO_DEF_MSG);
			String messageTitle = Translator.translate(TranslationId.VSIM_PNL_IMPORT_NO_DEF_TITLE);
			JOptionPane.showMessageDialog(this.getPanel(), message, messageTitle, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		// select contact file			
		final File file = FileImportDialog.importContactsFiles(panel);
		
		if (file == null) {
			return;
		}
		
		// File.length is 0 both for an empty file and for one that does not exist, so both are
		// rejected before any request is made.
		if (file.length() == 0) {
			String message = Translator.translate(TranslationId.VSIM_PNL_SAVE_CONT_FILE_ERROR);
			String title = SAVE_CONTACTS_ERROR_TITLE;
			JOptionPane.showMessageDialog(this.panel, message, title, JOptionPane.INFORMATION_MESSAGE);
			return;
		}		
		
		// get parameter mapping
		final Transaction getTransaction = definitionManager.getContactParamDefinition(vsim.getDeviceType(), vsim.getParameterVersion());
		
		getTransaction.addListener(new ModelObjectListener() {

			public void modelObjectChanged(final ModelObject anObject,
					final Object aPropertyKey,
					final Object anOldValue) {
				
				switch(getTransaction.getStatus()) {
				
				case DONE:
					// Detaching on DONE and on ERROR stops later status changes from starting the
					// import a second time.
					getTransaction.removeListener(this);
					ContactsTreeBranch contactParamTree = (ContactsTreeBranch) getTransaction.getData();
					
					// The symbolic parameter names for the two contact fields are looked up; if
					// either is missing the user gets an error and nothing is saved.
					String firstNameParam = contactParamTree.getSymbolicName(ContactType.NAME);
					String lastNameParam = contactParamTree.getSymbolicName(ContactType.WORK_NUMBER);
					
					if ((firstNameParam == null) || (lastNameParam == null)) {
						
						getTransaction.removeListener(this);
						
						String message = Translator.translate(TranslationId.VSIM_PNL_GET_CONT_DEF_ERR_MSG);
						String title = SAVE_CONTACTS_ERROR_TITLE;
						JOptionPane.showMessageDialog(VsimPanel.this.panel, message, title, JOptionPane.INFORMATION_MESSAGE);
						break;
						
					}					
					
					// The firstEntryNumber attribute of the definition's personalPhonebook
					// capability is passed to saveContacts as its entry-number argument.
					DefinitionFile definition = definitionManager.getCompatibleDefinition(vsim.getDeviceType(), vsim.getParameterVersion());

					String maxEntryNumber = 
						definition.getCapabilityAttribute(DefinitionCapabilityType.personalPhonebook,
							DefinitionCapabilityAttribute.firstEntryNumber);
					
					final Transaction<Object> saveTransaction = saveContacts(vsim, firstNameParam, lastNameParam, maxEntryNumber, file);
					
					saveTransaction.addListener(new ModelObjectListener() {
						public void modelObjectChanged(final ModelObject anObject,
								final Object aPropertyKey,
								final Object anOldValue) {
							
							// Success is silent; on ERROR the transaction's own message is shown,
							// which for file problems is the one set in saveContacts.
							switch(saveTransaction.getStatus()) {
							
								case DONE:
									saveTransaction.removeListener(this);
									break;
									
								case ERROR:
									String message = saveTransaction.getErrorMessage();
									String title = SAVE_CONTACTS_ERROR_TITLE;
									JOptionPane.showMessageDialog(VsimPanel.this.panel, message, title, JOptionPane.INFORMATION_MESSAGE);
									saveTransaction.removeListener(this);															
									break;
									
								default:
									break;
							}							
						}						
					});
					
					break;
					
				case ERROR:
					getTransaction.removeListener(this);
					String message = Translator.translate(TranslationId.VSIM_PNL_GET_CONT_ERROR_MSG);
					String title = SAVE_CONTACTS_ERROR_TITLE;
					JOptionPane.showMessageDialog(VsimPanel.this.panel, message, title, JOptionPane.INFORMATION_MESSAGE);
					break;
					
				default:
					break;
				}
				
			}
			
		});
				
	}

	/**
	 * Exports the selected VSIMs to a user-chosen .xcp file with aNumOfCopies passed to the
	 * manager; an empty selection returns without any dialog. Errors come back asynchronously and
	 * are listed line by line.
	 */
	private void exportVsims(int aNumOfCopies) {
		
		List<Vsim> items = getSelectedVsims();
		
		if (items.size() > 0) {
		
			// get user inputs
			JFileChooser fileChooser = new JFileChooser();		
			fileChooser.setDialogTitle(Translator.translate(TranslationId.VSIM_PNL_EXPORT_NUMBERS));
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			
			FileFilter filter = new FileFilter() {
				
				public boolean accept(File aFile) {
					
					// Directories stay visible so the user can navigate; the suffix test is case
					// sensitive, so "site.XCP" is not listed.
					return (aFile.getName().endsWith(".xcp")) || (aFile.isDirectory()); 
					
				}

				public String getDescription() {
					
					String pdmExportFormat = Translator.translate(TranslationId.VSIM_PNL_EXP_PDM_EXPORT_FORMAT);
					return pdmExportFormat + " (.xcp)";
				}							
					
			};
			
			fileChooser.setFileFilter(filter);
			fileChooser.setMultiSelectionEnabled(false);
			
			int selectedButton = JFileChooser.CANCEL_OPTION;
			
			// set site name as default file name
			fileChooser.setSelectedFile(new File(siteManager.getActiveSite() + ".xcp"));
			
			// pick up last used directory
			String lastExportDir = UserSettings.getInstance().getString(EXPORT_VSIMS_DIR);
			// The remembered directory is applied only when a value was stored earlier.
			if (lastExportDir != null) {			
				fileChooser.setCurrentDirectory(new File(lastExportDir));			
			}
			
			selectedButton = fileChooser.showSaveDialog(this.panel);
			
			// save to file
			if (selectedButton == JFileChooser.APPROVE_OPTION) {
				
				// store export directory
				UserSettings.getInstance().setString(EXPORT_VSIMS_DIR, fileChooser.getCurrentDirectory().getAbsolutePath());								
				
				// The chosen name is used as typed; the chooser does not append ".xcp".
				File selectedFile = fileChooser.getSelectedFile();
				
				// check for existing file
				if (selectedFile.exists()) {
					String message = Translator.translate(TranslationId.VSIM_PNL_EXP_FILE_EXISTS_MSG);
					String title = Translator.translate(TranslationId.VSIM_PNL_EXP_FILE_EXISTS_TITLE);
					int answer = JOptionPane.showConfirmDialog(panel, message, title, JOptionPane.YES_NO_OPTION);
					// Only NO_OPTION returns; any other answer, closing the dialog included, goes
					// on to the export.
					if (answer == JOptionPane.NO_OPTION) {
						return;
					}
				}
				
				final Transaction transaction = vsimManager.exportVsims(items, selectedFile, aNumOfCopies);

				transaction.addListener(new ModelObjectListener() {

					public void modelObjectChanged(final ModelObject anObject, final Object aPropertyKey, final Object anOldValue) {
				  
						// On ERROR the transaction data is read as a list of strings, each
						// appended as one line under the translated heading; other statuses show
						// nothing.
						switch (transaction.getStatus()) {
						
							case ERROR:
								
								String message = Translator.translate(TranslationId.VSIM_PNL_EXP_ERROR_MESSAGE) + "\n";
								for (String line : (List<String>) transaction.getData()) {
									message += line + "\n";
								}
						
								String title = Translator.translate(TranslationId.VSIM_PNL_EXP_ERROR_TITLE);
								
								JOptionPane.showMessageDialog(VsimPanel.this.panel, message, title, JOptionPane.INFORMATION_MESSAGE);
								break;
								
							default:
								break;
						}
					}
				});
			}
		}		
	}
	

	/**
	 * The confirmation comes first, then the single-selection check, then the copy count prompt
	 * prefilled with "1". Example: entering "3" exports three copies; "abc" fails to parse, leaves
	 * 0 and returns without a message, as does "0".
	 */
	private void exportVsimsToOrderSystem() {
		
		int answer = JOptionPane.showConfirmDialog(panel, 
				Translator.translate(TranslationId.VSIM_PNL_EXP_TO_OS_Q_MSG),
				Translator.translate(TranslationId.VSIM_PNL_EXP_TO_OS_Q_TITLE),
				JOptionPane.YES_NO_OPTION);
		
		if (answer != JOptionPane.YES_OPTION) {
			return;
		}
		
		if (getSelectedVsims().size() != 1) {
			return;
		}
		
		String copiesString = JOptionPane.showInputDialog(panel, "Enter the number of copies in the export file", "1");
		
		if (copiesString == null) {
			return;
		}
		
		int copies = 0;
		
		try {
			copies = Integer.parseInt(copiesString);
		} catch (NumberFormatException e) {
		}
		
		if (copies == 0) {
			return;
		}
		
		exportVsims(copies);
	}
	
	/**
	 * Requires one selected row and a compatible definition, then asks for a template name until a
	 * usable one is given or the dialog is cancelled, and starts the copy of the VSIM's
	 * parameters.
	 */
	private void useAsTemplate() {
		
		if (vsimTable.getSelectedRowCount() != 1) {
			String message = Translator.translate(TranslationId.VSIM_PNL_TMPL_ONE_NUM_MESSAGE);
			String title = Translator.translate(TranslationId.VSIM_PNL_TMPL_ONE_NUM_TITLE);
			JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
			return;
		} 
		
		int selected = vsimTable.getSelectedRow();												
		Vsim vsimFrom = vsimTable.getObjectAtRow(selected);
		
		DefinitionFile definition = definitionManager.getCompatibleDefinition(vsimFrom.getDeviceType(), vsimFrom.getParameterVersion());
		
		if (definition == null) {
			String message = Translator.translate(TranslationId.VSIM_PNL_TMPL_NO_DEF_MESSAGE);
			String title = Translator.translate(TranslationId.VSIM_PNL_TMPL_NO_DEF_TITLE);
			JOptionPane.showMessageDialog(this.panel, message, title, JOptionPane.INFORMATION_MESSAGE);
			return;
		}				
		
	    // get new name
		String name = "";
		
		// Trace: a cancelled prompt returns; an empty name shows a message and asks again; a name
		// longer than 200 characters shows a message and is reset to "" so the loop repeats; a
		// name already used by a template likewise resets and repeats.
		do {
			String message = Translator.translate(TranslationId.VSIM_PNL_TMPL_ENT_TMPL_MESSAGE);
		    String title = Translator.translate(TranslationId.VSIM_PNL_TMPL_ENT_TMPL_TITLE);
		    name = (String)JOptionPane.showInputDialog(panel, message, title, JOptionPane.QUESTION_MESSAGE);	    
	
		    if (name == null) {
		        	
		    	return;
		        
		    } else if (name.equals("")) {
		        
		    	String message1 = Translator.translate(TranslationId.VSIM_PNL_TMPL_MUST_MESSAGE);
		    	String title1 = Translator.translate(TranslationId.VSIM_PNL_TMPL_MUST_TITLE);
		    	JOptionPane.showMessageDialog(panel, message1, title1, JOptionPane.INFORMATION_MESSAGE);
    	    		        
		    }
		    
		    if (name.length() > 200) {
		    	
		    	String message1 = Translator.translate(TranslationId.VSIM_PNL_TMPL_MAX_SIZE_MESSAGE);
		    	String title1 = Translator.translate(TranslationId.VSIM_PNL_TMPL_MAX_SIZE_TITLE);
		    	JOptionPane.showMessageDialog(panel, message1, title1, JOptionPane.INFORMATION_MESSAGE);		    	
			    name = ""; 
		    
		    }
		    
		    if (templateManager.getTemplate(name) != null) {
		    	
		    	String message1 = Translator.translate(TranslationId.VSIM_PNL_TMPL_ALR_EXISTS_MSG);
		    	String title1 = Translator.translate(TranslationId.VSIM_PNL_TMPL_ALR_EXISTS_TITLE);
		        JOptionPane.showMessageDialog(panel, message1, title1, JOptionPane.INFORMATION_MESSAGE);		 
		        name = "";
		        
		    }
		    
		} while (name.equals(""));		
				
		// The template takes its device type and parameter version from the matched definition;
		// its parameters arrive asynchronously from getAndSaveVsimParameters.
		Template template = new Template(name, definition.getDeviceType(), definition.getParameterVersion());		// create new template
		getAndSaveVsimParameters(vsimFrom, template);										// get parameters
		
	}
	
	/**
	 * First stage of Use as Template: fetches the VSIM's parameters and, on DONE, passes the map
	 * of parameter name to value to saveTemplate; ERROR and TIMEOUT each show their own message.
	 */
	private void getAndSaveVsimParameters(final Vsim aVsim, final Template aTemplate) {
		
		final Transaction transaction = vsimManager.getParameters(aVsim);		
		
		transaction.addListener(new ModelObjectListener() {

			public void modelObjectChanged(final ModelObject anObject,
										   final Object aPropertyKey,
										   final Object anOldValue) {
										
				switch(transaction.getStatus()) {
				
				case DONE:
					saveTemplate(aTemplate, (Map<String, String>) transaction.getData());
					transaction.removeListener(this);
					break;
					
				case ERROR:
					transaction.removeListener(this);
					String message = Translator.translate(TranslationId.VSIM_PNL_SAVE_PARM_ERROR_MSG);
					String title = Translator.translate(TranslationId.VSIM_PNL_SAVE_PARM_ERROR_TITLE);
					JOptionPane.showMessageDialog(VsimPanel.this.panel, message, title, JOptionPane.INFORMATION_MESSAGE);
					break;
					
				case TIMEOUT:
					transaction.removeListener(this);
					message = Translator.translate(TranslationId.VSIM_PNL_SAVE_PARM_TIME_MSG);
					title = Translator.translate(TranslationId.VSIM_PNL_SAVE_PARM_TIME_TITLE);
					JOptionPane.showMessageDialog(VsimPanel.this.panel, message, title, JOptionPane.INFORMATION_MESSAGE);
					break;
					
				default:						
				}
			}			
		});			
		
	}		
	
	/**
	 * Second stage: saves the parameters into the template and then opens EditTemplateDialog on
	 * it; the button is read right after showDialog returns, and anything but OK removes the
	 * template again.
	 */
	private void saveTemplate(final Template aTemplate, final Map<String, String> aParameters) {
		
		// save parameter
		final Transaction transaction = templateManager.saveParameters(aTemplate, aParameters);
		
		transaction.addListener(new ModelObjectListener() {

			public void modelObjectChanged(final ModelObject anObject,
										   final Object aPropertyKey,
										   final Object anOldValue) {

				switch(transaction.getStatus()) {
				
				case DONE:
					transaction.removeListener(this);
					EditTemplateDialog editTemplate = new EditTemplateDialog(VsimPanel.this.panel, aTemplate, templateManager, definitionManager, baselineManager, true);
					editTemplate.showDialog();
			        
				     if (editTemplate.getLastPressedButton() != DialogButton.OK) {
				        
				    	 templateManager.removeTemplate(aTemplate);
				         
				     }
					
					break;
					
				// Error and timeout share one message; the template editor is not opened.
				case ERROR:
				case TIMEOUT:
					transaction.removeListener(this);
					String message = Translator.translate(TranslationId.VSIM_PNL_SAVE_TMPL_ERROR_MSG);
					String title = Translator.translate(TranslationId.VSIM_PNL_SAVE_TMPL_ERROR_TITLE);
					JOptionPane.showMessageDialog(VsimPanel.this.panel, message, title, JOptionPane.INFORMATION_MESSAGE);
					break;
					
				default:						
				}
			}			
		});			
		
	}	

	/**
	 * All selection predicates and actions read the selection through this method, as the table's
	 * selected items.
	 */
	private List<Vsim> getSelectedVsims() {
		
		return vsimTable.getSelectedItems();
		
	}	
	
	@SuppressWarnings("serial")
	private void saveToDatabase() {
		
		// Each VSIM is handled on its own: device types without any definition versions get an
		// error naming the type, while the others are still stored. Example: three selected, one
		// of them without definitions, gives two store requests and one message.
		for (Vsim vsim : getSelectedVsims()) {			
			if (definitionManager.getVersionsForDevice(vsim.getDeviceType()).length > 0) {
				vsimManager.storeInDatabase(vsim);
			} else {
				String message = Translator.translate(TranslationId.VSIM_PNL_SAVE_DB_NO_DEF_MSG);
				String title = Translator.translate(TranslationId.VSIM_PNL_SAVE_DB_NO_DEF_TITLE);

				JOptionPane.showMessageDialog(panel, message + " " + vsim.getDeviceType(), title, JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Editing proceeds only for a single editable, manageable VSIM with a compatible definition:
	 * no selection returns silently, several rows show a message, a non-editable row returns
	 * silently.
	 */
	private void editParameters() {
		
		// allow editing of only one VSIM at a time
		if (vsimTable.getSelectedRowCount() == 0) {
			return;
		}
		
		if (vsimTable.getSelectedRowCount() != 1) {
			
			String message = Translator.translate(TranslationId.VSIM_PNL_EDITPARM_ONLY_MESSAGE);
			String title = Translator.translate(TranslationId.VSIM_PNL_EDITPARM_ONLY_TITLE);
			JOptionPane.showMessageDialog(getPanel(), message, title, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		if (!selectedIsEditable() || !onlyManageableSelected()) {
			
			// selected VSIM cannot be edited
			return;
		}	
		
		int selected = vsimTable.getSelectedRow();												
		Vsim vsim = vsimTable.getObjectAtRow(selected);
		
		// check if there is a compatible definition for the selected Vsim
		if (!definitionManager.hasCompatibleDefinition(vsim.getDeviceType(), vsim.getParameterVersion())) {
			String message = Translator.translate(TranslationId.VSIM_PNL_EDITPARM_NO_DEF_MSG);
			String title = Translator.translate(TranslationId.VSIM_PNL_EDITPARM_NO_DEF_TITLE);
			JOptionPane.showMessageDialog(getPanel(), message, title, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		// show edit dialog
		if (editDialogs.containsKey(vsim) && editDialogs.get(vsim).isShowing()) {

			// only put the popup on focus
			editDialogs.get(vsim).requestFocus();
			
		} else {		

			// remove possible old dialog
			editDialogs.remove(vsim);
			
			// create new dialog
			PdmDialog dialog = new EditParametersDialog<Vsim>(panel, vsim, vsimManager, definitionManager);		
			editDialogs.put(vsim, dialog);		

			dialog.showDialog();
			
		}
		
	}	
	
	@SuppressWarnings("unchecked")
	private void editCertificates() {
		
		// Returns silently unless exactly one row is selected; the dialog handles the rest.
		if (vsimTable.getSelectedRowCount() != 1) {
			return;
		}
		
		Vsim vsim = getSelectedVsims().get(0);		
		new EditCertificatesDialog(panel, vsim, vsimManager, definitionManager).showDialog();
		
	}
	
	@SuppressWarnings("serial")
	private class PopupListener extends MouseAdapter {

		/**
		 * The row under the pointer is selected only when at most one row is already selected, so
		 * a right-click inside a multi-selection keeps it for the popup. Example: with rows 2 to 4
		 * selected, pressing on row 3 leaves all three selected.
		 */
		@Override
		public void mousePressed(final MouseEvent anEvent) {

			// select row where the click was performed
			int selectedTableRow = vsimTable.rowAtPoint(anEvent.getPoint());
			if ((selectedTableRow >= 0) && (vsimTable.getSelectedRowCount() <= 1)) {
				vsimTable.setRowSelectionInterval(selectedTableRow, selectedTableRow);
			}
		}
		
		/**
		 * Edits the parameters on double click, otherwise opens the context menu
		 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseClicked(final MouseEvent anEvent) {
			// A left double click opens the editor; every other click only goes on to the popup
			// check.
			if ((anEvent.getButton() == MouseEvent.BUTTON1) && (anEvent.getClickCount() > 1)) {
				editParameters();
			} else {
				maybeShowPopup(anEvent);
			}
		}

		/**
		 * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseReleased(final MouseEvent anEvent) {
			// Release and click are both checked because which mouse event counts as the popup
			// trigger depends on the platform.
			maybeShowPopup(anEvent);
		}

		private void maybeShowPopup(final MouseEvent anEvent) {
			
			// The refresh runs just before showing, so the popup reflects the selection made by
			// mousePressed.
			if (anEvent.isPopupTrigger()) {
				updateFromSelection();
				popupMenu.show(anEvent.getComponent(), anEvent.getX(), anEvent.getY());				
			}
		}		
	}
	
	/**
	 * Zero or several selected rows give a message; exactly one fires a device selection request
	 * with the VSIM's device id and device type.
	 */
	private void goToDevice() {
		
		if (vsimTable.getSelectedRowCount() == 0) {
			String message = Translator.translate(TranslationId.VSIM_PNL_GO_TO_DEV_MIN_ONE);
			JOptionPane.showMessageDialog(panel, message);
		} else if (vsimTable.getSelectedRowCount() > 1) {
			String message = Translator.translate(TranslationId.VSIM_PNL_GO_TO_DEV_ONLY_ONE);
			JOptionPane.showMessageDialog(panel, message);
		} else {
			int selected = vsimTable.getSelectedRow();												
			Vsim vsim = vsimTable.getObjectAtRow(selected);			
			fireSelectDeviceEvent(vsim.getDeviceId(), vsim.getDeviceType());
		}
	}

    @SuppressWarnings("serial")
	private void associateWithDevice() {
    	
		// Association needs every selected VSIM to share the first one's device type and parameter
		// version, and at least one known device of that type. Example: two VSIMs of one type with
		// different parameter versions show the needed message and stop.
		if (vsimTable.getSelectedRowCount() == 0) {
			String message = Translator.translate(TranslationId.VSIM_PNL_ASSDEV_MIN_ONE);
			JOptionPane.showMessageDialog(panel, message) ;
		} else {						
			Vsim[] vsimScope = getSelectedVsims().toArray(new Vsim[0]);
			// Collects the device type of every known device, to test whether any device can take
			// the selection.
			Set<String> usedTypes = new HashSet<String>();
			
			// compare parameter version
			String paramVersion = vsimScope[0].getParameterVersion();			
			String deviceType = vsimScope[0].getDeviceType();
			
			for (Vsim vsim : vsimScope) {
				if (!vsim.getDeviceType().equals(deviceType) || !vsim.getParameterVersion().equals(paramVersion)) {
			    	String message = Translator.translate(TranslationId.VSIM_PNL_ASSDEV_NEEDED_MESSAGE);
			    	String title = Translator.translate(TranslationId.VSIM_PNL_ASSDEV_NEEDED_TITLE);
					JOptionPane.showMessageDialog(getPanel(), message, title, JOptionPane.INFORMATION_MESSAGE);
					return;
				}								
			}					
			
			// does a device of the vsims deviceType exist?
			Device[] devices = deviceManager.getItems();
			for (Device device : devices) {
				usedTypes.add(device.getDeviceType());			
			}
			
			if (!usedTypes.contains(deviceType)) {
				String message = Translator.translate(TranslationId.VSIM_PNL_ASSDEV_NO_DEV_MESSAGE);
				String title = Translator.translate(TranslationId.VSIM_PNL_ASSDEV_NO_DEV_TITLE);
				JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
				return;
			}										
			
			// show AssociateVsimWithDeviceDialog to associate the vsims with a device
			
			new AssociateVsimWithDeviceDialog(panel, vsimScope, deviceManager, vsimManager).showDialog();
		}				
		
    }
    
    /**
     * All selected VSIMs must share the first one's device type and parameter version before
     * RunTemplateDialog receives them as an array; an empty selection shows a message instead.
     */
    @SuppressWarnings("serial")
	private void runTemplate() {
    		
    	    	
		List<Vsim> selectedVsims = getSelectedVsims();
		
		if (selectedVsims.size() > 0) {						
			// check if all vsims have the same device type and parameter version
			String selectedParameterVersion = selectedVsims.get(0).getParameterVersion();
			String selectedDeviceType = selectedVsims.get(0).getDeviceType();
			
			for (Vsim vsim : selectedVsims) {				
				if (!vsim.getDeviceType().equals(selectedDeviceType)
					|| !vsim.getParameterVersion().equals(selectedParameterVersion)) {
				    	String message = Translator.translate(TranslationId.VSIM_PNL_RUN_TMPL_SAME_MESSAGE);
				    	String title = Translator.translate(TranslationId.VSIM_PNL_RUN_TMPL_SAME_TITLE);
					JOptionPane.showMessageDialog(getPanel(), message, title, JOptionPane.INFORMATION_MESSAGE);
					return;
				   
				}
			}									
																			
		    // show selection dialog		
			new RunTemplateDialog(panel, selectedVsims.toArray(new Vsim[selectedVsims.size()]), templateManager).showDialog();
		} else {
			String message = Translator.translate(TranslationId.VSIM_PNL_RUN_TMPL_NO_SEL_MSG);
			String title = Translator.translate(TranslationId.VSIM_PNL_RUN_TMPL_NO_SEL_TITLE);
			JOptionPane.showMessageDialog(getPanel(), message, title, JOptionPane.INFORMATION_MESSAGE);
		}									
	}
	
	/**
	 * Adding a listener that is already registered has no effect.
	 */
	public void addSelectDeviceRequestListener(final SelectDeviceRequestListener aListener) {
		
		synchronized (selectDeviceListeners) {
			if (!selectDeviceListeners.contains(aListener)) {
				selectDeviceListeners.add(aListener);
			}
		}
		
	}
	
	/**
	 * Removing a listener that is not registered has no effect.
	 */
	public void removeSelectDeviceListener(final SelectDeviceRequestListener aListener) {
		
		synchronized (selectDeviceListeners) {
			if (selectDeviceListeners.contains(aListener)) {
				selectDeviceListeners.remove(aListener);
			}
		}
		
	}	
	
	/**
	 * Iterates over an array snapshot, so a listener that adds or removes listeners during
	 * notification does not disturb the loop.
	 */
	private void fireSelectDeviceEvent(String aDeviceId, String aModelName) {
				
		for (SelectDeviceRequestListener listener : selectDeviceListeners.toArray(new SelectDeviceRequestListener[0])) {
			listener.selectDeviceRequest(aDeviceId, aModelName);			
		}
		
	}
	
	/**
	 * Resets the device-type list to its default selection, selects the VSIM found for the device
	 * id and model, then scrolls the selected row's cell in column 1 into view.
	 */
	public void setSelectedVsim(final String aDeviceId, final String aModel) {
		
		deviceTypeList.setDefaultSelection();
		
		Vsim vsim = vsimManager.findVsim(aDeviceId, aModel);
		vsimTable.setSelectedObject(vsim);
		
		Rectangle rect = vsimTable.getCellRect(vsimTable.getSelectedRow(), 1, false);
		vsimTable.scrollRectToVisible(rect);
		
	}
	
	/**
	 * Public adapter through which other panels ask this one to select a VSIM; it forwards to
	 * setSelectedVsim.
	 */
	public class SelectVsimListener implements SelectVsimRequestListener {

		public void selectVsimRequest(final String aDeviceId, final String aModel) {

			setSelectedVsim(aDeviceId, aModel);
			
		}		
	}
}

/*
 * Builds and runs the Swing panel that lists virtual SIMs (Vsim objects). The panel holds a table,
 * a device type list, a filter panel and a shared status panel, plus a popup menu and a menu-bar
 * menu whose items mirror each other. Every menu item and toolbar button shares one
 * PopupMenuActionListener, which dispatches on the event source to the action methods: edit, copy,
 * rename, delete, export, contact import and export, templates and device association. Item
 * enablement is recomputed from the table selection by the only*Selected predicates;
 * updateToolbarFromSelection runs on selection and model changes, and updateFromSelection runs
 * when a menu opens or a key is pressed. Slow model calls return Transaction objects, and the
 * panel reacts through listeners when they reach DONE, ERROR or TIMEOUT.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.gui.DeviceTypeList;
import com.ralvenex.gui.FilterPanel;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.MultipleTransactionListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.parameters.ContactsTreeBranch;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability.DefinitionCapabilityAttribute;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability.DefinitionCapabilityType;
import com.ralvenex.pdmgui.model.sites.SiteManager;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.vsims.Contact;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.Vsim.Status;
import com.ralvenex.pdmgui.model.vsims.VsimCapability;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.model.vsims.external.VsimContactsCsvExporter;
import com.ralvenex.pdmgui.model.vsims.external.VsimContactsCsvImporter;
import com.ralvenex.pdmgui.model.vsims.external.VsimContactsExporter;
import com.ralvenex.pdmgui.model.vsims.external.VsimContactsSimCardImporter;
import com.ralvenex.pdmgui.model.vsims.external.VsimContactsVcardExporter;
import com.ralvenex.pdmgui.model.vsims.external.VsimContactsVcardImporter;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmFileFilter;
import com.ralvenex.pdmgui.presentation.PdmMainPanel;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.pdmgui.presentation.SelectDeviceRequestListener;
import com.ralvenex.pdmgui.presentation.SelectVsimRequestListener;
import com.ralvenex.pdmgui.presentation.devices.EditDeviceDescriptionDialog;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;
import com.ralvenex.pdmgui.presentation.parameters.EditParametersDialog;
import com.ralvenex.pdmgui.presentation.parameters.templates.EditTemplateDialog;
import com.ralvenex.pdmgui.presentation.parameters.templates.RunTemplateDialog;
import com.ralvenex.pdmgui.settings.BrandSetting;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.ConfigurationSetting;
import com.ralvenex.pdmgui.settings.UserSettings;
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
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileFilter;

public class VsimPanel extends PdmMainPanel {

    /**
     * Used only in importContactsFromFile, to log at fine level when a CSV file parsed fewer
     * contacts than it had rows.
     */
    private static Logger logger = Logger.getLogger(VsimPanel.class.getName());
	
	/** Key-column where the latest used export dir is saved. */
	private static final String EXPORT_VSIMS_DIR = "com.ralvenex.pdmgui.vsims.exportdir";

	/** Key-column where the latest used contact export dir is saved. */
	private static final String EXPORT_VSIM_CONTACTS_DIR =
	    "com.ralvenex.pdmgui.vsims.contacts.exportdir";
	
	/** Menu header of VsimPanel. */
	private static final String MENU_HEADER_VSIM =
		Translator.translate(TranslationId.VSIM_PNL_MENU_HEADER);
	
	/** Text shown on the New item. */
	private static final String LABEL_NEW =
		Translator.translate(TranslationId.VSIM_PNL_LABEL_NEW);

	/** Text shown on the Edit item. */
	private static final String LABEL_EDIT =
		Translator.translate(TranslationId.VSIM_PNL_LABEL_EDIT);

	/** Text shown on the Edit Description item. */
	private static final String LABEL_EDIT_DESCRIPTION =
	    Translator.translate(TranslationId.VSIM_PNL_LABEL_EDIT_DESC);

	/** Text shown on the Save item. */
	private static final String LABEL_SAVE =
		Translator.translate(TranslationId.VSIM_PNL_LABEL_SAVE);

	/** Text shown on the Delete item. */
	private static final String LABEL_DELETE =
		Translator.translate(TranslationId.VSIM_PNL_LABEL_DELETE);

	/** Text shown on the Use as Template item. */
	private static final String LABEL_USE_AS_TEMPLATE =
		Translator.translate(TranslationId.VSIM_PNL_LABEL_USE_AS_TEMPLATE);

	/** Text shown on the Run Template item. */
	private static final String LABEL_RUN_TEMPLATE =
		Translator.translate(TranslationId.VSIM_PNL_LABEL_RUN_TEMPLATE);

	/** Text shown on the Go To Device item. */
	private static final String LABEL_GO_TO_DEVICE =
		Translator.translate(TranslationId.VSIM_PNL_LABEL_GO_TO_DEVICE);

	/** Text shown on the Associate With Device item. */
	private static final String LABEL_ASSOCIATE_WITH_DEVICE =
	    Translator.translate(TranslationId.VSIM_PNL_LABEL_ASSOCIATE_DEV);

	/** Text shown on the Export item. */
	private static final String LABEL_EXPORT =
		Translator.translate(TranslationId.VSIM_PNL_LABEL_EXPORT);

	/** Text shown on the Export To Order System item. */
	private static final String LABEL_EXPORT_TO_ORDERSYSTEM =
		Translator.translate(TranslationId.VSIM_PNL_LABEL_EXP_ORDERSYSTEM);

	/** Text shown on the Export Contacts item. */
	private static final String LABEL_EXPORT_CONTACTS =
	    Translator.translate(TranslationId.VSIM_PNL_LABEL_EXP_CONTACTS);

	/** Text shown on the Copy item. */
	private static final String LABEL_COPY =
		Translator.translate(TranslationId.VSIM_PNL_LABEL_COPY);

	/** Text shown on the Rename item. */
	private static final String LABEL_RENAME =
		Translator.translate(TranslationId.VSIM_PNL_LABEL_RENAME);
	
	/** Text shown on the Find item. */
	private static final String LABEL_FIND =
	    Translator.translate(TranslationId.VSIM_PNL_LABEL_FIND);

	/** Text shown on the Import phonebook/contacts item. */
	private static final String LABEL_IMPORT_CONTACTS =
	    Translator.translate(TranslationId.VSIM_PNL_LABEL_IMPORT_CONTACTS);

	/** Text shown on the Import contacts from file item. */
	private static final String LABEL_IMPORT_FROM_FILE =
	    Translator.translate(TranslationId.VSIM_PNL_LABEL_IMPORT_FILE);

	/** Text shown on the Import contacts from vsim item. */
	private static final String LABEL_IMPORT_FROM_VSIM =
	    Translator.translate(TranslationId.VSIM_PNL_LABEL_IMPORT_VSIM);
	
	/** Title of the save contacts error dialog. */
	private static final String SAVE_CONTACTS_ERROR_TITLE =
	    Translator.translate(TranslationId.VSIM_PNL_SAVE_CONT_ERROR_TITLE);

	/** Text shown on the Edit Certificates item. */
    private static final String LABEL_EDIT_CERTIFICATES =
        Translator.translate(TranslationId.VSIM_PNL_LABEL_EDIT_CERT);
	
	/**
	 * Label for the lock items. They are always created, but createMenus adds them to either menu
	 * only when Config.isDebug() is true.
	 */
	private static final String LABEL_LOCK =
	    Translator.translate(TranslationId.VSIM_PNL_LABEL_LOCK);
	/**
	 * Label for the unlock items, which follow the same debug-only placement as the lock items.
	 */
	private static final String LABEL_UNLOCK =
        Translator.translate(TranslationId.VSIM_PNL_LABEL_UNLOCK);
	
	/** Text shown when no device type is selected but all can be shown. */
	public static final String ALL_DEVICETYPES = "(All)";

	/**
	 * Listeners that want the device view to select a device. Add and remove synchronize on this
	 * list; fireSelectDeviceEvent iterates over a copy of it.
	 */
	private ArrayList<SelectDeviceRequestListener> selectDeviceListeners;

	/**
	 * Root container built by build() with a GridBagLayout. It is also the parent component for
	 * every dialog and message box this panel opens.
	 */
	private JPanel panel;
	/**
	 * Context menu shown by PopupListener and by the context-menu key. Its listener calls
	 * updateFromSelection just before it becomes visible.
	 */
	private JPopupMenu popupMenu;
	/**
	 * Menu-bar menu exposed through getMenu. It mirrors the popup items and adds a Find entry that
	 * has no popup counterpart.
	 */
	private JMenu barMenu;
	/**
	 * Table that every selection predicate reads, through getSelectedVsims or the row-count and
	 * row-index calls.
	 */
	private VsimTable vsimTable;
	/**
	 * Cleared when the panel is disabled, and reset to its default selection by setSelectedVsim.
	 */
	private DeviceTypeList deviceTypeList;
	/**
	 * Receives the current cell value on F12 and takes focus from the Find menu item.
	 */
	private FilterPanel filterPanel;
    
    /**
     * Model managers supplied by the constructor. Action methods query them for definitions and
     * devices, and call them to start the transactions they wait on.
     */
    private VsimManager vsimManager;
    private DeviceManager deviceManager;
    private DefinitionManager definitionManager;
    private SiteManager siteManager;
    private TemplateManager templateManager;
    private BaselineManager baselineManager;
    /**
     * Supplied by the caller and placed in column 2 of row 1, to the right of the filter panel.
     */
    private JPanel commonStatusPanel;
    private JScrollPane tableScrollPanel;
    
    /**
     * Each action has a popup item here and a matching menu-bar item below. The dispatcher
     * compares the event source against both, and updateFromSelection enables both from the same
     * flag.
     */
    private JMenuItem addPopupMenuItem;
    private JMenuItem editPopupMenuItem;
    private JMenuItem editCertificatesPopupMenuItem;
    private JMenuItem copyPopupMenuItem;
    private JMenuItem renamePopupMenuItem;
    private JMenuItem exportPopupMenuItem;
    private JMenuItem exportToOrderSystemPopupMenuItem;
    private JMenuItem deletePopupMenuItem;
    
    private JMenuItem toDevicePopupMenuItem;
    
    private JMenuItem runTemplatePopupMenuItem;
    private JMenuItem useAsTemplatePopupMenuItem;

    private JMenuItem toDbPopupMenuItem;
    private JMenuItem associatePopupMenuItem;

    /**
     * Always created so that the dispatcher and the debugEnable calls have real targets, even
     * though they are only shown in debug mode.
     */
    private JMenuItem lockPopupMenuItem;
    private JMenuItem unlockPopupMenuItem;

    private JMenuItem editDescriptionPopupMenuItem;    

    /**
     * Submenu holding the two import-contacts items. It is attached only when the
     * ENABLE_CONTACTS_IMPORT brand setting is set.
     */
    private JMenu importContactsPopupMenu;
    private JMenuItem importContactsFromFilePopupMenuItem;
    private JMenuItem importContactsFromVsimPopupMenuItem;

    private JMenuItem exportContactsPopupMenuItem;

    /**
     * Menu-bar counterparts of the popup items. Several of them also carry keyboard accelerators,
     * which fire even while the menu is closed.
     */
    private JMenuItem addMenuBarItem;
    private JMenuItem editMenuBarItem;
    private JMenuItem editCertificatesMenuBarItem;
    private JMenuItem copyMenuBarItem;
    private JMenuItem renameMenuBarItem;
    private JMenuItem exportMenuBarItem;
    private JMenuItem exportToOrderSystemMenuBarItem;
    private JMenuItem deleteMenuBarItem;
    
    private JMenuItem runTemplateMenuBarItem;
    private JMenuItem useAsTemplateMenuBarItem;
    private JMenuItem toDeviceMenuBarItem;

    private JMenuItem toDbMenuBarItem;
    private JMenuItem associateMenuBarItem;

    private JMenuItem lockMenuBarItem;
    private JMenuItem unlockMenuBarItem;

    private JMenuItem editDescriptionMenuBarItem;    
    
    private JMenu importContactsMenu;
    private JMenuItem importContactFromFileMenuBarItem;
    private JMenuItem importContactFromVsimMenuBarItem;
 
    private JMenuItem exportContactsMenuBarItem;
    
    /**
     * Toolbar buttons created by createToolBar. They route through the same dispatcher as the
     * matching New, Edit and Delete menu items.
     */
    private JButton addVsimButton;
    private JButton deleteVsimButton;
    private JButton editVsimButton;
    
    /**
     * One parameter editor per Vsim. editParameters refocuses an entry whose dialog is still
     * showing and replaces an entry whose dialog is not.
     */
    private HashMap<Vsim, PdmDialog> editDialogs;
    
    /**
     * Created at field initialisation, so it already exists when build, createMenus and
     * createToolBar attach it to every item and button.
     */
    private PopupMenuActionListener popupMenuListener = new PopupMenuActionListener();
	

	/**
	 * Stores the managers and creates the dialog map and the listener list before build(), which
	 * lays out the components and attaches the listeners. The two model listeners are registered
	 * last, because their callbacks touch the table and the buttons that build() creates.
	 */
	public VsimPanel(VsimManager vsimManager, TemplateManager templateManager,
	DefinitionManager definitionManager, DeviceManager deviceManager,
	SiteManager siteManager, BaselineManager baselineManager, JPanel commonStatusPanel) {
	    
		this.vsimManager = vsimManager;
		this.templateManager = templateManager;
		this.definitionManager = definitionManager;
		this.deviceManager = deviceManager;
		this.siteManager = siteManager;
		this.baselineManager = baselineManager;
		this.commonStatusPanel = commonStatusPanel;
		
		editDialogs = new HashMap<Vsim, PdmDialog>();
		selectDeviceListeners = new ArrayList<SelectDeviceRequestListener>();
		
		build();
		
        // Any configuration property change refreshes the edit and delete buttons, since debug
        // mode and brand settings feed into their state.
        Config.addPropertyListener(new ModelObjectListener() {
            public void modelObjectChanged(ModelObject source, Object obj, Object info) {
                updateToolbarFromSelection();
            }
        });
        
        // A change that names a Vsim refreshes the buttons only when that Vsim is selected. A
        // change with a null object is treated as affecting everything and always refreshes.
        vsimManager.addListener(new ModelObjectListener() {
			public void modelObjectChanged(ModelObject source, Object vsim, Object info) {
				if (vsim != null) {
					if (getSelectedVsims().contains(vsim)) {
						updateToolbarFromSelection();
					}
				} else {
					updateToolbarFromSelection();
				}
			}
        });
	}

	/**
	 * Enables or disables the whole menu-bar menu. setEnabled(false) also disables it, but
	 * setEnabled(true) leaves re-enabling to this method.
	 */
	public void enableMenu(boolean b) {
		barMenu.setEnabled(b);
	}

	protected JTable getTable() {
		return vsimTable;
	}

	public JMenu getMenu() {
		return barMenu;
	}

	public JPanel getPanel() {
		return panel;
	}
	
	/**
	 * Applies the flag to the table, the device type list, the add button and every popup
	 * component, separators included. On disable it also clears the device type list and disables
	 * the bar menu. The edit and delete buttons are left to updateToolbarFromSelection, which
	 * recomputes them from the selection.
	 */
	public void setEnabled(boolean b) {

		vsimTable.setEnabled(b);
		deviceTypeList.setEnabled(b);
		addVsimButton.setEnabled(b);

		Component[] comp = popupMenu.getComponents();
		for (int i = 0; i < comp.length; i++) {
			comp[i].setEnabled(b);
		}
        
		if (!b) {
            deviceTypeList.clear();
			barMenu.setEnabled(false);
		}
        
        updateToolbarFromSelection();
	}
	
	/**
	 * Lays out the grid. The device type list spans rows 1 and 2 in column 0. Row 1 holds the
	 * filter panel in column 1 and the status panel in column 2, anchored east. Row 2 holds the
	 * table's scroll pane across columns 1 and 2, with both weights set to 1 so it takes the spare
	 * space.
	 */
	private void build() {
		
		this.panel = new JPanel(new GridBagLayout());

		// Runs first so that the three toolbar buttons exist before any selection update reaches
		// them.
		createToolBar();

		this.vsimTable = new VsimTable(vsimManager, definitionManager,
		deviceManager);
		
		// Both the device type list and the filter panel are built on top of the table instance,
		// so the table must be created before them.
		this.deviceTypeList = new DeviceTypeList(vsimTable, vsimManager);
		panel.add(deviceTypeList, new GridBagConstraints(0, 1,
		1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0,
		0, 0, 0), 0, 0));
		
		this.filterPanel = new FilterPanel(vsimTable);
		panel.add(filterPanel, new GridBagConstraints(1, 1, 1,
        1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0,
        0), 0, 0));
        
        panel.add(commonStatusPanel, new GridBagConstraints(2, 1,
        1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
        
        // The vertical scroll bar is always shown, so the table width does not jump when the row
        // count crosses the visible height.
        this.tableScrollPanel = new PdmTableScrollPane(vsimTable);
        tableScrollPanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        
        // Menus are created after the table and filter panel, because the Find item's listener
        // captures filterPanel.
        createMenus(filterPanel);

        // The same listener is attached to the scroll pane as well as the table, so a click on the
        // empty area below the rows can also open the popup.
        PopupListener popupListener = new PopupListener();
        vsimTable.addMouseListener(popupListener);

        tableScrollPanel.addMouseListener(popupListener);

        vsimTable.addKeyListener(new TableKeyListener());
        // Listens on the selection model rather than the table, so every selection change reaches
        // TableSelectionListener, including keyboard changes.
        vsimTable.getSelectionModel().addListSelectionListener(new TableSelectionListener());
        
        // A small minimum size keeps GridBagLayout from collapsing the table to nothing when the
        // window is too small for preferred sizes.
        Dimension d = new Dimension(100, 50);
        tableScrollPanel.setMinimumSize(d);

        panel.add(tableScrollPanel, new GridBagConstraints(1, 2,
        2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

	}
    
	/**
	 * Builds the popup menu and then the bar menu with their items in the same order. Every item
	 * shares popupMenuListener, except Find, which has its own listener. Items whose presence
	 * depends on configuration are still created, so that later enable and visibility calls never
	 * meet a null field.
	 */
	private void createMenus(FilterPanel filterPanel) {
		
        popupMenu = new JPopupMenu();
        // Recomputes every item's enabled state right before the popup shows, so the menu reflects
        // the selection at the moment of the click.
        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                updateFromSelection();
            }
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
            public void popupMenuCanceled(PopupMenuEvent e) {}
        });
		
		// Popup menu below
		addPopupMenuItem = new JMenuItem(LABEL_NEW);
		addPopupMenuItem.addActionListener(popupMenuListener);
        popupMenu.add(addPopupMenuItem);

        editPopupMenuItem = new JMenuItem(LABEL_EDIT);
    	// The Edit item is drawn bold in both menus, marking it as the action that a double click
    	// or Enter performs.
    	setBoldMenuItem(editPopupMenuItem);
    	editPopupMenuItem.addActionListener(popupMenuListener);
        popupMenu.add(editPopupMenuItem);

        editDescriptionPopupMenuItem = new JMenuItem(LABEL_EDIT_DESCRIPTION);
        editDescriptionPopupMenuItem.addActionListener(popupMenuListener);
        popupMenu.add(editDescriptionPopupMenuItem);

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
        // Visibility follows the FACTORY_EXPORT setting. updateFromSelection reapplies it on every
        // menu opening, so a setting change shows up the next time the menu opens.
        exportToOrderSystemPopupMenuItem.setVisible(Config.isSet(ConfigurationSetting.FACTORY_EXPORT));
        popupMenu.add(exportToOrderSystemPopupMenuItem);

        toDbPopupMenuItem = new JMenuItem(LABEL_SAVE);
        toDbPopupMenuItem.addActionListener(popupMenuListener);
        popupMenu.add(toDbPopupMenuItem);
        
        deletePopupMenuItem = new JMenuItem(LABEL_DELETE);
        deletePopupMenuItem.addActionListener(popupMenuListener);
        popupMenu.add(deletePopupMenuItem);
	    
        lockPopupMenuItem = new JMenuItem(LABEL_LOCK);
        lockPopupMenuItem.addActionListener(popupMenuListener);
	    
        unlockPopupMenuItem = new JMenuItem(LABEL_UNLOCK);
        unlockPopupMenuItem.addActionListener(popupMenuListener);
	    

        // Lock and unlock appear, after their own separator, only in debug mode.
        if (Config.isDebug()) {
            popupMenu.add(new JSeparator());
            popupMenu.add(lockPopupMenuItem);
            popupMenu.add(unlockPopupMenuItem);
        }
    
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

        // The import submenu and its two items are always created. They are added only when
        // contact import is enabled for the brand, while the separator before them is added either
        // way.
        importContactsPopupMenu = new JMenu(LABEL_IMPORT_CONTACTS);
        importContactsFromFilePopupMenuItem = new JMenuItem(LABEL_IMPORT_FROM_FILE);
        importContactsFromFilePopupMenuItem.addActionListener(popupMenuListener);

        importContactsFromVsimPopupMenuItem = new JMenuItem(LABEL_IMPORT_FROM_VSIM);
        importContactsFromVsimPopupMenuItem.addActionListener(popupMenuListener);

        popupMenu.add(new JSeparator());
        if (Config.isSet(BrandSetting.ENABLE_CONTACTS_IMPORT)) {
            popupMenu.add(importContactsPopupMenu);
            importContactsPopupMenu.add(importContactsFromFilePopupMenuItem);
            importContactsPopupMenu.add(importContactsFromVsimPopupMenuItem);
        }
        
        exportContactsPopupMenuItem= new JMenuItem(LABEL_EXPORT_CONTACTS);
        exportContactsPopupMenuItem.addActionListener(popupMenuListener);
        popupMenu.add(exportContactsPopupMenuItem);

		
		// Menu bar below
        barMenu = new JMenu(MENU_HEADER_VSIM);
        // Same refresh as the popup listener, triggered when the bar menu is opened.
        barMenu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                updateFromSelection();
            }
            public void menuDeselected(MenuEvent e) {}
            public void menuCanceled(MenuEvent e) {}
        });
        // VK_N is used as the mnemonic for both the menu header and its New item. Swing resolves
        // each within its own level.
        barMenu.setMnemonic(KeyEvent.VK_N);
		
        addMenuBarItem = new JMenuItem(LABEL_NEW);
        addMenuBarItem.setMnemonic(KeyEvent.VK_N);
        addMenuBarItem.addActionListener(popupMenuListener);
        // Ctrl+N opens the add dialog even while the menu is closed.
        addMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_MASK));
        barMenu.add(addMenuBarItem);

        editMenuBarItem = new JMenuItem(LABEL_EDIT);
        editMenuBarItem.addActionListener(popupMenuListener);
    	setBoldMenuItem(editMenuBarItem);
        editMenuBarItem.setMnemonic(KeyEvent.VK_E);
        // Enter is bound as the accelerator for Edit. TableKeyListener also handles Enter on the
        // table and consumes it there.
        editMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        barMenu.add(editMenuBarItem);

        editDescriptionMenuBarItem = new JMenuItem(LABEL_EDIT_DESCRIPTION);
        editDescriptionMenuBarItem.addActionListener(popupMenuListener);
        editDescriptionMenuBarItem.setMnemonic(KeyEvent.VK_D);
        editDescriptionMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_MASK));
        barMenu.add(editDescriptionMenuBarItem);

        editCertificatesMenuBarItem = new JMenuItem(LABEL_EDIT_CERTIFICATES);
        editCertificatesMenuBarItem.addActionListener(popupMenuListener);
        barMenu.add(editCertificatesMenuBarItem);

        copyMenuBarItem = new JMenuItem(LABEL_COPY);
        copyMenuBarItem.addActionListener(popupMenuListener);
        copyMenuBarItem.setMnemonic(KeyEvent.VK_C);
        copyMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
        barMenu.add(copyMenuBarItem);

        renameMenuBarItem = new JMenuItem(LABEL_RENAME);
        renameMenuBarItem.addActionListener(popupMenuListener);
        // F2 renames, and Ctrl+S, Delete, Ctrl+D and Ctrl+C are bound in the same way further
        // down.
        renameMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
        renameMenuBarItem.setMnemonic(KeyEvent.VK_R);
        barMenu.add(renameMenuBarItem);

        exportMenuBarItem = new JMenuItem(LABEL_EXPORT);
        exportMenuBarItem.addActionListener(popupMenuListener);
        exportMenuBarItem.setMnemonic(KeyEvent.VK_X);
        barMenu.add(exportMenuBarItem);

        exportToOrderSystemMenuBarItem = new JMenuItem(LABEL_EXPORT_TO_ORDERSYSTEM);
        exportToOrderSystemMenuBarItem.addActionListener(popupMenuListener);
        exportToOrderSystemMenuBarItem.setMnemonic(KeyEvent.VK_O);
        exportToOrderSystemMenuBarItem.setVisible(Config.isSet(ConfigurationSetting.FACTORY_EXPORT));
        barMenu.add(exportToOrderSystemMenuBarItem);

        toDbMenuBarItem = new JMenuItem(LABEL_SAVE);
        toDbMenuBarItem.addActionListener(popupMenuListener);
        toDbMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK));
        toDbMenuBarItem.setMnemonic(KeyEvent.VK_S);
        barMenu.add(toDbMenuBarItem);
        
        deleteMenuBarItem = new JMenuItem(LABEL_DELETE);
	    deleteMenuBarItem.addActionListener(popupMenuListener);
	    deleteMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
	    deleteMenuBarItem.setMnemonic(KeyEvent.VK_D);
        barMenu.add(deleteMenuBarItem);

        lockMenuBarItem = new JMenuItem(LABEL_LOCK);
        lockMenuBarItem.addActionListener(popupMenuListener);
        
        unlockMenuBarItem = new JMenuItem(LABEL_UNLOCK);
        unlockMenuBarItem.addActionListener(popupMenuListener);

        if (Config.isDebug()) {
            barMenu.add(new JSeparator());
            barMenu.add(lockMenuBarItem);
            barMenu.add(unlockMenuBarItem);
        }
	    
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
        toDeviceMenuBarItem = new JMenuItem(LABEL_GO_TO_DEVICE);
	    toDeviceMenuBarItem.addActionListener(popupMenuListener);
	    toDeviceMenuBarItem.setMnemonic(KeyEvent.VK_G);
        barMenu.add(toDeviceMenuBarItem);

        associateMenuBarItem = new JMenuItem(LABEL_ASSOCIATE_WITH_DEVICE);
	    associateMenuBarItem.addActionListener(popupMenuListener);
	    associateMenuBarItem.setMnemonic(KeyEvent.VK_A);
        barMenu.add(associateMenuBarItem);

        importContactsMenu = new JMenu(LABEL_IMPORT_CONTACTS);
        importContactsMenu.setMnemonic(KeyEvent.VK_I);

        importContactFromFileMenuBarItem = new JMenuItem(LABEL_IMPORT_FROM_FILE);
        importContactFromFileMenuBarItem.addActionListener(popupMenuListener);
        importContactFromFileMenuBarItem.setMnemonic(KeyEvent.VK_F);
        
        importContactFromVsimMenuBarItem = new JMenuItem(LABEL_IMPORT_FROM_VSIM);
        importContactFromVsimMenuBarItem.addActionListener(popupMenuListener);
        importContactFromVsimMenuBarItem.setMnemonic(KeyEvent.VK_N);

        barMenu.add(new JSeparator());
        if (Config.isSet(BrandSetting.ENABLE_CONTACTS_IMPORT)) {
            barMenu.add(importContactsMenu);
            importContactsMenu.add(importContactFromFileMenuBarItem);
            importContactsMenu.add(importContactFromVsimMenuBarItem);
        }
        exportContactsMenuBarItem= new JMenuItem(LABEL_EXPORT_CONTACTS);
        exportContactsMenuBarItem.addActionListener(popupMenuListener);
        barMenu.add(exportContactsMenuBarItem);
        
        barMenu.add(new JSeparator());
        // Find has no field and goes through no selection update, so it stays enabled whatever is
        // selected. It only moves keyboard focus into the filter panel's search field.
        JMenuItem findMenuItem = new JMenuItem(LABEL_FIND);
        findMenuItem.setMnemonic(KeyEvent.VK_F);
        findMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK));
        findMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                filterPanel.setFocusInSearchField();
            }
        });
        barMenu.add(findMenuItem);
	}

    /**
     * Creates the three buttons from class-path icons, with a translated label under each icon and
     * a translated tooltip. The toolbar cannot be dragged out of its container.
     */
    private JToolBar createToolBar() {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        
        String res = "/com/ralvenex/pdmgui/presentation/images/vsim_add.gif";
        ImageIcon icon = new ImageIcon(getClass().getResource(res));
        addVsimButton = new JButton(icon);
        String label = Translator.translate(TranslationId.VSIM_PNL_TOOLBAR_NEW);
        prepareToolbarButton(addVsimButton, label);
        addVsimButton.setToolTipText(Translator.translateHelptext(TranslationId.VSIM_PNL_TOOLBAR_NEW));
        addVsimButton.addActionListener(popupMenuListener);
        toolBar.add(addVsimButton);

        res = "/com/ralvenex/pdmgui/presentation/images/vsim_edit.gif";
        icon = new ImageIcon(getClass().getResource(res));
        editVsimButton = new JButton(icon);
        label = Translator.translate(TranslationId.VSIM_PNL_TOOLBAR_EDIT);
        prepareToolbarButton(editVsimButton, label);
        editVsimButton.setToolTipText(Translator.translateHelptext(TranslationId.VSIM_PNL_TOOLBAR_EDIT));
        editVsimButton.addActionListener(popupMenuListener);
        toolBar.add(editVsimButton);

        res = "/com/ralvenex/pdmgui/presentation/images/vsim_del.gif";
        icon = new ImageIcon(getClass().getResource(res));
        deleteVsimButton = new JButton(icon);
        label = Translator.translate(TranslationId.VSIM_PNL_TOOLBAR_DELETE);
        prepareToolbarButton(deleteVsimButton, label);
        deleteVsimButton.setToolTipText(Translator.translateHelptext(TranslationId.VSIM_PNL_TOOLBAR_DELETE));
        deleteVsimButton.addActionListener(popupMenuListener);
        toolBar.add(deleteVsimButton);
        
        return toolBar;
    }
    
    private void prepareToolbarButton(JButton b, String label) {
        b.setText(label);
        b.setVerticalTextPosition(SwingConstants.BOTTOM);
        b.setHorizontalTextPosition(SwingConstants.CENTER);
        // Buttons do not take focus when clicked, so keyboard focus stays on the table, where the
        // key listener and the selection live.
        b.setFocusable(false);
    }
    
	/**
	 * Outside debug mode, the first check stops the delete unless every selected Vsim is stored in
	 * the database and none has a save in progress; otherwise a message is shown. Debug mode skips
	 * that check. After a Yes in the confirmation dialog, the whole selection goes to
	 * vsimDeleteRequest in one call and the table selection is cleared.
	 */
	private void deleteVsims() {
        
        if (!onlyDeletableSelected() && !Config.isDebug()) {
            String message = Translator.translate(TranslationId.VSIM_PNL_DELETE_ONLY_STORED);
            JOptionPane.showMessageDialog(panel, message);
            return;
        }
        
        List<Vsim> selectedVsims = getSelectedVsims();
        // Guards the debug path. With no selection there is nothing to confirm, and the method
        // returns without a dialog.
        if (selectedVsims.size() > 0) {
            String message = Translator.translate(TranslationId.VSIM_PNL_DELETE_CONFIRM_MSG);
            String title = Translator.translate(TranslationId.VSIM_PNL_DELETE_CONFIRM_TITLE);
            if (JOptionPane.showConfirmDialog(getPanel(), message, title,
            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                vsimManager.vsimDeleteRequest(selectedVsims);
                vsimTable.clearSelection();
            }
        }
	}

	/**
	 * Adding needs at least one device type whose definition lacks the noParameters capability.
	 * With none, an information message is shown instead of the add dialog.
	 */
	private void addVsims() {
        
        if (definitionManager.getDeviceTypesWithOutCapability(DefinitionCapabilityType.noParameters).length == 0) {
            String message = Translator.translate(TranslationId.VSIM_PNL_ADD_ERROR_MESSAGE);
            String title =  Translator.translate(TranslationId.VSIM_PNL_ADD_ERROR_TITLE);
            JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        
        AddVsimDialog d = new AddVsimDialog(panel, vsimManager, templateManager, definitionManager);
        d.showDialog();
	}

	/**
	 * Toolbar buttons are recomputed only on the final event of a selection gesture, which skips
	 * the intermediate events of a mouse drag. fireListSelectionChanged runs for every event,
	 * adjusting ones included.
	 */
	private final class TableSelectionListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			if (!e.getValueIsAdjusting()) {
                updateToolbarFromSelection();
			}
            
			fireListSelectionChanged();
		}
	}

    /**
	 * Keep the filter panel synchronized with the current cell value.
	 */
    private void updateCurrentCellValue() {
        // Called on F12 key release. It copies the selected cell's text into the filter panel.
        filterPanel.setCurrentCellValue(vsimTable.getSelectedCellAsString());
    }
    
	/**
	 * A lighter refresh for the toolbar only. Edit needs a single editable Vsim whose every
	 * selected item is manageable, and Delete needs onlyDeletableSelected. updateFromSelection
	 * sets the same buttons from the same expressions when a menu opens.
	 */
	private void updateToolbarFromSelection() {
        
    	boolean enableEdit = (onlyManageableSelected()) && selectedIsEditable();
    	boolean enableDel = onlyDeletableSelected();
        
        setEnabled(editVsimButton, enableEdit, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EDIT));
        setEnabled(deleteVsimButton, enableDel, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_DELETE));
        
        // Debugmode Features
        debugEnable(deleteVsimButton, LABEL_DELETE, enableDel);
	}
	
	/**
	 * Derives every menu flag from the current selection and applies it to both the popup item and
	 * the menu-bar item, passing the translated help text along. Example: one stored, manageable
	 * Vsim with a compatible definition and without IMMUTABLE_USERID enables Copy, Rename and
	 * Associate. The same Vsim with IMMUTABLE_USERID keeps Copy but loses Rename and Associate.
	 */
	private void updateFromSelection() {
        
		int nSelected = vsimTable.getSelectedRowCount();
		boolean enableToDb = onlyStorableSelected();
		boolean enableEdit = onlyStoredSelected();
		boolean enableExport = onlyExportableSelected();
		boolean enableImportContacts = onlyImportableSelected();
    	boolean enableDel = onlyDeletableSelected();
		boolean allManageable = onlyManageableSelected();
		boolean singleSelection = nSelected == 1;
		boolean nonPrimaryDatabases = onlyNonPrimaryDatabasesSelected();
		
		// item stays null unless exactly one row is selected. Every later use of item sits behind
		// singleSelection in a short-circuit &&, so it is never dereferenced when null.
		Vsim item = null;
		if (singleSelection) {
			item = vsimTable.getSelectedItems().get(0);
		}
		
		boolean changableName = singleSelection
		&& !item.hasCapability(VsimCapability.IMMUTABLE_USERID);
		
		boolean hasDefinition = singleSelection
		&& definitionManager.hasCompatibleDefinition(item.getDeviceType(),
		item.getParameterVersion());
        
		// Used for Use as Template: one selected Vsim with a compatible definition that is
		// manageable.
		boolean enableRun = singleSelection && hasDefinition && allManageable;
		
		boolean enableCopy = singleSelection && enableEdit && hasDefinition && allManageable;
		
		boolean enableRename = enableCopy && changableName;
		
		// Contact import needs every selected Vsim stored and manageable, and every definition to
		// carry the personalPhonebook capability.
		boolean enableImportNr = enableEdit && allManageable && enableImportContacts;

		// Go to Device needs exactly one Vsim whose device id is not the empty string.
		boolean enableToDevice = singleSelection && !"".equals(item.getDeviceId());
		
		// Certificate editing needs the brand setting, exactly one selection, a definition with
		// the userCertificates capability, and an enabled device. Without the brand setting the
		// items are also hidden, not just disabled.
		boolean enableEditCertificates = Config.isSet(BrandSetting.ENABLE_USER_CERTIFICATES)
		&& singleSelection && hasDefinition && selectedHasCertificates()
        && onlyEnabledDevicesSelected();
		boolean editCertificatesVisible = Config.isSet(BrandSetting.ENABLE_USER_CERTIFICATES);

    	// enableEdit2 governs the Edit items and button. enableEdit, meaning every selected Vsim
    	// is stored, feeds Copy, Associate, contact import and contact export instead.
    	boolean enableEdit2 = allManageable && selectedIsEditable();
        // Description editing works on any non-empty selection, with no storage or definition
        // requirement.
        boolean enableEditDescription = nSelected > 0;

		boolean enableExportContacts = singleSelection && enableEdit && hasDefinition;

		boolean enableAssociate = enableEdit && allManageable && changableName;

		// Save needs every selected Vsim storable and manageable, and none of their definitions
		// may carry the primaryDatabase capability.
		boolean enableToDb2 = enableToDb && allManageable && nonPrimaryDatabases;
		
		setEnabled(editPopupMenuItem, enableEdit2, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EDIT));
        setEnabled(editMenuBarItem, enableEdit2, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EDIT));
        setEnabled(editVsimButton, enableEdit2, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EDIT));

        setEnabled(editDescriptionPopupMenuItem, enableEditDescription, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EDIT_DESC));
        setEnabled(editDescriptionMenuBarItem, enableEditDescription, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EDIT_DESC));
        
        setEnabled(editCertificatesPopupMenuItem, enableEditCertificates, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EDIT_CERT));
        setEnabled(editCertificatesMenuBarItem, enableEditCertificates, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EDIT_CERT));
        editCertificatesPopupMenuItem.setVisible(editCertificatesVisible);
        editCertificatesMenuBarItem.setVisible(editCertificatesVisible);
		
        setEnabled(copyPopupMenuItem, enableCopy, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_COPY));
        setEnabled(copyMenuBarItem, enableCopy, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_COPY));
        
        setEnabled(renamePopupMenuItem, enableRename, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_RENAME));
        setEnabled(renameMenuBarItem, enableRename, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_RENAME));
        
        // Export needs every Vsim exportable and manageable. Export to the order system needs
        // exportable with exactly one selection, and skips the manageable check.
        setEnabled(exportPopupMenuItem, enableExport && allManageable, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EXPORT));
        setEnabled(exportMenuBarItem, enableExport && allManageable, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EXPORT));
        
        debugEnable(exportPopupMenuItem, LABEL_EXPORT, enableExport && allManageable);
        debugEnable(exportMenuBarItem, LABEL_EXPORT, enableExport && allManageable);
        
        setEnabled(exportToOrderSystemPopupMenuItem, enableExport && nSelected == 1, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EXP_ORDERSYSTEM));
        setEnabled(exportToOrderSystemMenuBarItem, enableExport && nSelected == 1, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EXP_ORDERSYSTEM));
        
        exportToOrderSystemPopupMenuItem.setVisible(Config.isSet(ConfigurationSetting.FACTORY_EXPORT));
        exportToOrderSystemMenuBarItem.setVisible(Config.isSet(ConfigurationSetting.FACTORY_EXPORT));
        
        setEnabled(toDbPopupMenuItem, enableToDb2, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_SAVE));
        setEnabled(toDbMenuBarItem, enableToDb2, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_SAVE));

        setEnabled(deletePopupMenuItem, enableDel, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_DELETE));
        setEnabled(deleteMenuBarItem, enableDel, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_DELETE));
        setEnabled(deleteVsimButton, enableDel, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_DELETE));
        
        // Debugmode Features
        debugEnable(deletePopupMenuItem, LABEL_DELETE, enableDel);
        debugEnable(deleteMenuBarItem, LABEL_DELETE, enableDel);
        debugEnable(deleteVsimButton, LABEL_DELETE, enableDel);
        // Lock and unlock items are passed false here, whatever the selection.
        debugEnable(unlockPopupMenuItem, LABEL_UNLOCK, false);
        debugEnable(unlockMenuBarItem, LABEL_UNLOCK, false);
        debugEnable(lockPopupMenuItem, LABEL_LOCK, false);
        debugEnable(lockMenuBarItem, LABEL_LOCK, false);
        
        // Run Template accepts any non-empty, fully manageable selection. runTemplate then checks
        // that the device types and versions match.
        setEnabled(runTemplatePopupMenuItem, nSelected > 0 && allManageable, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_RUN_TEMPLATE));
        setEnabled(runTemplateMenuBarItem, nSelected > 0 && allManageable, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_RUN_TEMPLATE));
        
        setEnabled(useAsTemplatePopupMenuItem, enableRun, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_USE_AS_TEMPLATE));
        setEnabled(useAsTemplateMenuBarItem, enableRun, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_USE_AS_TEMPLATE));
        
        setEnabled(toDevicePopupMenuItem, enableToDevice, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_GO_TO_DEVICE));
        setEnabled(toDeviceMenuBarItem, enableToDevice, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_GO_TO_DEVICE));

        setEnabled(associatePopupMenuItem, enableAssociate, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_ASSOCIATE_DEV));
        setEnabled(associateMenuBarItem, enableAssociate, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_ASSOCIATE_DEV));
		
        setEnabled(importContactsPopupMenu, enableImportNr, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_IMPORT_CONTACTS));
        setEnabled(importContactsMenu, enableImportNr, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_IMPORT_CONTACTS));
        
        setEnabled(exportContactsPopupMenuItem, enableExportContacts, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EXP_CONTACTS));
        setEnabled(exportContactsMenuBarItem, enableExportContacts, Translator.translateHelptext(TranslationId.VSIM_PNL_LABEL_EXP_CONTACTS));
        
	}

    /**
     * Empty selection gives false. Otherwise each selected Vsim must pass isParameterJobAllowed,
     * so a Vsim whose device is disabled fails the whole selection.
     */
    private boolean onlyEnabledDevicesSelected() {
        
        List<Vsim> selectedVsims = getSelectedVsims();
        if (selectedVsims.size() == 0) {
            return false;
        }

        for (Vsim item : selectedVsims) {
            if (!isParameterJobAllowed(item)) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Deletable means stored in the database and not in the middle of a save. One failing item
     * fails the whole selection, and an empty selection is false.
     */
    private boolean onlyDeletableSelected() {
        
        List<Vsim> selectedVsims = getSelectedVsims();
        if (selectedVsims.size() == 0) {
            return false;
        }

        for (Vsim item : selectedVsims) {
            if (!item.isInDb() || item.getStatus() == Status.SAVE_IN_PROGRESS) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Only a single selection can qualify. The answer comes from the compatible definition's
     * userCertificates capability, and a missing definition gives false.
     */
    private boolean selectedHasCertificates() {
        if (vsimTable.getSelectedRowCount() != 1) {
            return false;
        }
        
        Vsim vsim = getSelectedVsims().get(0);
        DefinitionFile d = definitionManager.getCompatibleDefinition(
            vsim.getDeviceType(), vsim.getParameterVersion());
        if (d == null) {
            return false;
        }

        return d.hasCapability(DefinitionCapabilityType.userCertificates);
    }

	/**
	 * Reads the only selected row directly. The Vsim must not be syncing or saving, its device
	 * must allow parameter jobs, and it must be stored in the database or online. A Vsim that is
	 * neither stored nor online cannot be edited.
	 */
	private boolean selectedIsEditable() {
		if (vsimTable.getSelectedRowCount() != 1) {
			return false;
		}
        
		int idx = vsimTable.getSelectedRow();
		Vsim vsim = vsimTable.getObjectAtRow(idx);

		return vsim.getStatus() != Status.SYNC_IN_PROGRESS
		&& vsim.getStatus() != Status.SAVE_IN_PROGRESS
		&& isParameterJobAllowed(vsim)
		&& (vsim.isInDb() || vsim.isOnline());
	}

	/**
	 * Each selected Vsim needs a compatible definition, must be stored in the database, and must
	 * have its device allow parameter jobs. The first failure returns false.
	 */
	private boolean onlyExportableSelected() {
        List<Vsim> selectedVsims = getSelectedVsims();
        if (selectedVsims.size() == 0) {
            return false;
        }
        for (Vsim item : selectedVsims) {
			
            if (!definitionManager.hasCompatibleDefinition(item.getDeviceType(), item.getParameterVersion())) {
				return false;
			}
            
			if (!item.isInDb()) {
				return false;
			}
			if (!isParameterJobAllowed(item)) {
			    return false;
            }
		}
        
		return true;
	}

    /**
     * A null Vsim is rejected. A Vsim whose device id finds no Device in the manager is allowed,
     * so Vsims not tied to a known device stay usable. Otherwise the device's enabled flag
     * decides.
     */
    private boolean isParameterJobAllowed(Vsim item) {
        if (item == null) return false;
        Device device = deviceManager.getDevice(item.getDeviceId());
        if (device == null) return true;
        
        return device.isEnabled();
    }

	/**
	 * Each Vsim must have its device allow parameter jobs and a compatible definition with the
	 * personalPhonebook capability. A missing definition fails the check.
	 */
	private boolean onlyImportableSelected() {
        List<Vsim> selectedVsims = getSelectedVsims();
        if (selectedVsims.size() == 0) {
            return false;
        }
        for (Vsim item : selectedVsims) {
			
            if (!isParameterJobAllowed(item)) {
                return false;
            }
            
            DefinitionFile d = definitionManager.getCompatibleDefinition(
                item.getDeviceType(), item.getParameterVersion()); 
            if (d == null || !d.hasCapability(DefinitionCapabilityType.personalPhonebook)) {
                return false;
            }
		}
        
		return true;
	}

	/**
	 * Storable means online but not yet in the database, with a compatible definition and an
	 * allowed device. Status must be none of NOT_SYNCHED, SYNC_IN_PROGRESS or SAVE_IN_PROGRESS.
	 * Example: an online, unsaved Vsim that is still synchronising is not storable until its
	 * status changes.
	 */
	private boolean onlyStorableSelected() {
        List<Vsim> selectedVsims = getSelectedVsims();
        if (selectedVsims.size() == 0) {
            return false;
        }
        for (Vsim item : selectedVsims) {
            if (!isParameterJobAllowed(item)) {
                return false;
            }
            if (!definitionManager.hasCompatibleDefinition(item.getDeviceType(), item.getParameterVersion())) {
                return false;
            }
            if (item.isInDb() || !item.isOnline()) {
                return false;
            }
            if (item.getStatus() == Status.NOT_SYNCHED ||
                item.getStatus() == Status.SYNC_IN_PROGRESS ||
                item.getStatus() == Status.SAVE_IN_PROGRESS) {
                return false;
            }
        }
        
        return true;
	}

	/**
	 * Unlike the other predicates, an empty selection returns true here. In updateFromSelection
	 * the Save flag is still false for an empty selection, because onlyStorableSelected returns
	 * false. A Vsim without a compatible definition counts as non-primary.
	 */
	private boolean onlyNonPrimaryDatabasesSelected() {
        List<Vsim> selectedVsims = getSelectedVsims();
        if (selectedVsims.size() == 0) {
            return true;
        }
        for (Vsim item : selectedVsims) {
            
            DefinitionFile d = definitionManager.getCompatibleDefinition(
                item.getDeviceType(), item.getParameterVersion()); 
            if ((d != null) && d.hasCapability(
                DefinitionCapabilityType.primaryDatabase)) {
                return false;
            }
		}
        return true;
	}

	/**
	 * Manageable means the device allows parameter jobs and the definition manager allows
	 * parameter management for that device type and version.
	 */
	private boolean onlyManageableSelected() {
        List<Vsim> selectedVsims = getSelectedVsims();
        if (selectedVsims.size() == 0) {
            return false;
        }
        for (Vsim item : selectedVsims) {
            if (!isParameterJobAllowed(item)) {
                return false;
            }
			if (!definitionManager.isParameterManagementAllowed(
                item.getDeviceType(), item.getParameterVersion())) {
				return false;
			}
		}
        
		return true;
	}

	/**
	 * True only when the selection is non-empty and every Vsim is stored in the database.
	 */
	private boolean onlyStoredSelected() {
        List<Vsim> selectedVsims = getSelectedVsims();
        if (selectedVsims.size() == 0) {
            return false;
        }
        for (Vsim item : selectedVsims) {
			if (!item.isInDb()) {
				return false;
			}
		}
        
		return true;
	}
	
    /**
     * Every key press refreshes the menu state first, so accelerators act on up-to-date
     * enablement. Enter opens the parameter editor and is consumed, which keeps JTable's own Enter
     * binding (moving to the next row) from running as well.
     */
    private final class TableKeyListener implements KeyListener {
        public void keyPressed(KeyEvent e) {
        	updateFromSelection();
            switch (e.getKeyCode()) {
                case KeyEvent.VK_ENTER:
                    editParameters();
                    e.consume();
                    break;
            }
        }

        /**
         * Handled on release. F12 pushes the selected cell's text to the filter panel, and the
         * context-menu key opens the popup at the top-left corner of the selected cell.
         */
        public void keyReleased(KeyEvent e) {
            switch (e.getKeyCode()) {
                case KeyEvent.VK_F12:
                    updateCurrentCellValue();
                    break;
                case KeyEvent.VK_CONTEXT_MENU:
                    Point pt = vsimTable.getCellRect(vsimTable.getSelectedRow(), vsimTable.getSelectedColumn(), false).getLocation();
                    popupMenu.show(e.getComponent(), pt.x,pt.y);
                    break;
            }
        }

        public void keyTyped(KeyEvent e) {}
    }
    
    /**
     * Routes every menu item and toolbar button by identity comparison of the event source. A new
     * item needs its own branch here, or its clicks do nothing.
     */
    private class PopupMenuActionListener implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
        	
        	if (ae.getSource() == deletePopupMenuItem || ae.getSource() == deleteMenuBarItem
        	|| ae.getSource() == deleteVsimButton) {
        		deleteVsims();
        		
        	} else if (ae.getSource() == editPopupMenuItem
            || ae.getSource() == editMenuBarItem || ae.getSource() == editVsimButton) {
        		editParameters();
        		
        	} else if (ae.getSource() == editCertificatesMenuBarItem || ae.getSource() == editCertificatesPopupMenuItem) {
        		editCertificates();
        		
        	} else if (ae.getSource() == copyPopupMenuItem || ae.getSource() == copyMenuBarItem) {
        		copyVsim();
        	
        	} else if (ae.getSource() == renamePopupMenuItem || ae.getSource() == renameMenuBarItem) {
        		renameVsim();
        		
        	} else if (ae.getSource() == addPopupMenuItem || ae.getSource() == addMenuBarItem
        	|| ae.getSource() == addVsimButton) {
        		addVsims();
        		
        	} else if (ae.getSource() == runTemplatePopupMenuItem
                || ae.getSource() == runTemplateMenuBarItem) {
			    runTemplate();
			    
			} else if (ae.getSource() == useAsTemplatePopupMenuItem
                || ae.getSource() == useAsTemplateMenuBarItem) {
			    useAsTemplate();
			    
            } else if (ae.getSource() == toDbPopupMenuItem
                || ae.getSource() == toDbMenuBarItem) {
			    saveToDatabase();
			    
			} else if (ae.getSource() == toDevicePopupMenuItem
                || ae.getSource() == toDeviceMenuBarItem) {
			    goToDevice();
			    
			} else if (ae.getSource() == associatePopupMenuItem
			 || ae.getSource() == associateMenuBarItem) {
			    associateWithDevice();
			    
			} else if (ae.getSource() == exportPopupMenuItem
			    || ae.getSource() == exportMenuBarItem) {
			    // The plain Export action always asks for one copy. Only the order-system path
			    // passes a user-chosen count.
			    exportVsimsParameters(1);
			    
			} else if (ae.getSource() == exportToOrderSystemPopupMenuItem
		        || ae.getSource() == exportToOrderSystemMenuBarItem) {
		        exportVsimsToOrderSystem();
		        
		    } else if (ae.getSource() == importContactsFromFilePopupMenuItem
		        || ae.getSource() == importContactFromFileMenuBarItem) {
			    importContactsFromFile();
			    
			} else if (ae.getSource() == importContactsFromVsimPopupMenuItem
    	    	|| ae.getSource() == importContactFromVsimMenuBarItem) {
			    importContactsFromVsim();
			    
			} else if (ae.getSource() == lockPopupMenuItem
	    	    || ae.getSource() == lockMenuBarItem) {
			    lockVsim();
			    
			} else if (ae.getSource() == unlockPopupMenuItem
		        || ae.getSource() == unlockMenuBarItem) {
			    unlockVsim();

			} else if (ae.getSource() == editDescriptionPopupMenuItem
            	|| ae.getSource() == editDescriptionMenuBarItem) {
		    	editDescription();
		    	
			} else if (ae.getSource() == exportContactsPopupMenuItem
          	|| ae.getSource() == exportContactsMenuBarItem) {
                exportContacts();
            }
        }
    }
    
    /**
     * Save phonebook contacts to selected file.
     */
    private void exportContacts() {
        final String vcfExtension =  "vcf";
        final String csvExtension =  "csv";

        // Works on exactly one Vsim and returns silently otherwise. The menu gating already
        // requires a single selection.
        Vsim[] selItms = (getSelectedVsims().toArray(new Vsim[0])); 
        if (selItms.length != 1) {
            return;
        }
        
        Vsim vsim = getSelectedVsims().get(0);
        
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(Translator.translate(TranslationId.VSIM_PNL_EXPORT_CONTACTS));
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The accept-all filter is turned off, so getFileFilter always returns one of the
        // PdmFileFilter instances added here. The cast below depends on that. The vCard filter is
        // offered only in debug mode, and CSV is always offered.
        fc.setAcceptAllFileFilterUsed(false);

        if (Config.isDebug()) {
            final String description = 
                Translator.translate(TranslationId.VSIM_PNL_EXP_VCARD_FORMAT);
            fc.addChoosableFileFilter(
                new PdmFileFilter(vcfExtension, description));
        }

        final String description =
            Translator.translate(TranslationId.VSIM_PNL_EXP_CSV_FORMAT);        
        fc.addChoosableFileFilter(
            new PdmFileFilter(csvExtension, description));

        fc.setMultiSelectionEnabled(false);

        // The file name is pre-filled with the Vsim's call number.
        fc.setSelectedFile(new File(vsim.getCallNo()));

        String exportDir = UserSettings.getInstance().getString(
            EXPORT_VSIM_CONTACTS_DIR);
        if (exportDir != null) {
            fc.setCurrentDirectory(new File(exportDir));
        }
        
        int rv = fc.showSaveDialog(panel);
        if (rv != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // The directory is saved as soon as the dialog is approved, so it is remembered even if
        // the user then declines to overwrite.
        UserSettings.getInstance().setString(EXPORT_VSIM_CONTACTS_DIR,
            fc.getCurrentDirectory().getAbsolutePath());
        File f = fc.getSelectedFile();
        
        PdmFileFilter filter = (PdmFileFilter) fc.getFileFilter();
        // The chosen filter's extension is appended unless the name already ends with it or starts
        // with a double quote. Example: "0701234" with the CSV filter becomes "0701234.csv", while
        // "list.csv" is kept as is.
        if (!f.getName().endsWith(filter.getExtension()) &&
            !f.getName().startsWith("\"")) {
            f = new File(f.getAbsolutePath() + "." + filter.getExtension());
        }
        final File targetFile = f;
        
        if (targetFile.exists()) {
            String message =
                Translator.translate(TranslationId.VSIM_PNL_EXP_FILE_EXISTS_MSG);
            String title =
                Translator.translate(TranslationId.VSIM_PNL_EXP_FILE_EXISTS_TITLE);
            rv = JOptionPane.showConfirmDialog(panel, message, title,
                JOptionPane.YES_NO_OPTION);
            // Only an explicit Yes exports to an existing file.
            if (rv != JOptionPane.YES_OPTION) {
                return;
            }
        }

        // Two fetches are started: the definition's contacts branch and the Vsim's contact values.
        // Both are handed, with the combined transaction, to MultipleTransactionListener, and the
        // listener below reads both results once the combined transaction reports DONE.
        final Transaction<ContactsTreeBranch> definitionTransaction =
            definitionManager.getContactParamDefinition(vsim.getDeviceType(),
                vsim.getParameterVersion());
        final Transaction<Map<String, String>> contactsTransaction = vsimManager.getContacts(vsim);

        final Transaction<Boolean> transaction = new Transaction<Boolean>();

        new MultipleTransactionListener(transaction).addTransactions(
            definitionTransaction, contactsTransaction);
    
        final VsimContactsExporter exporter;
        // The exporter is picked from the filter's extension, vcf or csv. Any other extension
        // shows an unknown-format message and returns.
        if (filter.getExtension().equals(vcfExtension)) {
            exporter = new VsimContactsVcardExporter();
        } else if (filter.getExtension().equals(csvExtension)) {  
            exporter = new VsimContactsCsvExporter();
        } else {
            String message =
                Translator.translate(TranslationId.VSIM_PNL_EXP_UNKNOWN_FORMAT);
            JOptionPane.showMessageDialog(panel, message);
            return;
        }

        transaction.addListener(new ModelObjectListener() {
            public void modelObjectChanged(ModelObject target, Object property,
                                           Object info) {
                // On DONE the contacts are rebuilt from the definition branch and the values, then
                // written to the target file. ERROR and TIMEOUT show one message, and other
                // statuses are ignored.
                switch (transaction.getStatus()) {
                    case DONE:
                        List<Contact> contacts = Contact.getContactsFromParameters(
                                definitionTransaction.getData(),
                                contactsTransaction.getData());
                        exporter.export(contacts, targetFile);
                        break;

                    case ERROR:
                    case TIMEOUT:
                        String errorMessage =
                            Translator.translate(
                                TranslationId.VSIM_PNL_EXP_CNTS_ERROR);
                        JOptionPane.showMessageDialog(panel, errorMessage);                        
                        break;

                    default:
                        break;
                }
            }
        });
    }
    
    /**
     * Unlike most actions, this one passes the whole selection, so descriptions of several Vsims
     * can be edited together. An empty selection does nothing.
     */
    private void editDescription() {
        Vsim[] selItms = (getSelectedVsims().toArray(new Vsim[0])); 
        if (selItms.length == 0) {
            return;
        }

        EditDeviceDescriptionDialog<Vsim> editDescDialog;
        editDescDialog =
            new EditDeviceDescriptionDialog<Vsim>(
                panel, selItms, vsimManager);
        editDescDialog.showDialog();
    }

	/**
	 * Copying needs exactly one selected Vsim; any other count shows a message. A Vsim without a
	 * compatible definition returns silently, and otherwise the copy/rename dialog opens in COPY
	 * mode.
	 */
	private void copyVsim() {
	    List<Vsim> selItms = getSelectedVsims(); 
	    
	    if (selItms.size() != 1) {
            String message = Translator.translate(TranslationId.VSIM_PNL_COPY_ERROR);
            JOptionPane.showMessageDialog(panel, message);
            return;
		}
		
		Vsim item = selItms.get(0);
		if (!definitionManager.hasCompatibleDefinition(
            item.getDeviceType(),item.getParameterVersion())) {
			return;
		}
        
		CopyRenameVsimDialog d = new CopyRenameVsimDialog(
				panel, CopyRenameVsimDialog.Action.COPY, getSelectedVsims().get(0),
				vsimManager, definitionManager);
		d.showDialog();
	}

	/**
	 * Same checks as copyVsim, but the dialog opens in RENAME mode. Menu gating additionally
	 * requires that the Vsim lacks IMMUTABLE_USERID.
	 */
	private void renameVsim() {
	    List<Vsim> selItms = getSelectedVsims(); 
	    
		if ( selItms.size() !=1) {
			String message = Translator.translate(TranslationId.VSIM_PNL_RENAME_ERROR);
			JOptionPane.showMessageDialog(panel, message);
			return;
		}
		
		Vsim item = selItms.get(0);
		if (!definitionManager.hasCompatibleDefinition(
            item.getDeviceType(),item.getParameterVersion())) {
			return;
		}
		
		CopyRenameVsimDialog d = new CopyRenameVsimDialog(
			panel, CopyRenameVsimDialog.Action.RENAME, getSelectedVsims().get(0),
			vsimManager, definitionManager);
		d.showDialog();
	}

	/**
	 * Needs exactly one selected row and a compatible definition for it. Each failure shows its
	 * own message. The selected Vsim is then handed to ImportPhonebookDialog.
	 */
	private void importContactsFromVsim() { 
		if (getSelectedRowCount() != 1) {
			String message = Translator.translate(TranslationId.VSIM_PNL_IMPORT_NR_ERROR);
			JOptionPane.showMessageDialog(panel, message);
			return;
		}
	    
		Vsim vsimToImportFrom = getSelectedVsims().get(0);
        if (!definitionManager.hasCompatibleDefinition(
            vsimToImportFrom.getDeviceType(), vsimToImportFrom.getParameterVersion())) {
            String message = Translator.translate(TranslationId.VSIM_PNL_IMPORTNR_NO_DEF_MSG); 
            String title = Translator.translate(TranslationId.VSIM_PNL_IMPORTNR_NO_DEF_TITLE); 
            JOptionPane.showMessageDialog(getPanel(), message, title,
            JOptionPane.INFORMATION_MESSAGE);
            return;
        }
    
        new ImportPhonebookDialog(panel, vsimToImportFrom, vsimManager, definitionManager).showDialog();
	}
	
	/** Import contacts from external file to virtual SIM card. */
	private void importContactsFromFile() {

	    // Steps run in order, and any failure ends the import: exactly one selection, a compatible
	    // definition, a file picked (null means cancelled), a non-empty file, then the phonebook
	    // capability and its two numeric attributes.
	    List<Vsim> selItms = getSelectedVsims(); 
	    if (selItms.size() != 1) {
			String message =
				Translator.translate(TranslationId.VSIM_PNL_IMPORT_ERROR);
	        JOptionPane.showMessageDialog(panel, message);
	        return;
	    }
	    
	    Vsim vsim = selItms.get(0);
        if (!definitionManager.hasCompatibleDefinition(
            vsim.getDeviceType(), vsim.getParameterVersion())) {
            String message = Translator.translate(TranslationId.VSIM_PNL_IMPORT_NO_DEF_MSG); 
            String title = Translator.translate(TranslationId.VSIM_PNL_IMPORT_NO_DEF_TITLE); 
            JOptionPane.showMessageDialog(getPanel(), message, title,
            JOptionPane.INFORMATION_MESSAGE);
            return;
        }
		
	    File contactsFile = FileImportDialog.importContactsFiles(panel);
	    if (contactsFile == null) {
	        return;
	    }
	    
	    // A zero-length file is rejected before any parsing, with the save-contacts error title.
	    if (contactsFile.length() == 0) {
	        String message = Translator.translate(TranslationId.VSIM_PNL_SAVE_CONT_FILE_ERROR);
	        String title = SAVE_CONTACTS_ERROR_TITLE;
            JOptionPane.showMessageDialog(panel, message, title,
            JOptionPane.INFORMATION_MESSAGE);
            return;
	    }
	    
	    // Check if contacts are connected to a DefinitionFile
        DefinitionFile d = definitionManager.getCompatibleDefinition(vsim.getDeviceType(),
            vsim.getParameterVersion());
        // These two checks repeat the definition lookup to read the phonebook attributes. Failures
        // here return without a message.
        if (d == null) {
            return;
        }
        
        // Check if DefinitionFile has support for contacts
        if (!d.hasCapability(DefinitionCapabilityType.personalPhonebook)) {
            return;
        }
        
        // Get value for where phonebook entry numbering starts
        int startIndex;
        // firstEntryNumber and maxEntries must both parse as integers. A non-numeric attribute
        // ends the import silently.
        try {
            startIndex = Integer.parseInt(d.getCapabilityAttribute(
                DefinitionCapabilityType.personalPhonebook,
                DefinitionCapabilityAttribute.firstEntryNumber));
        } catch (NumberFormatException e) {
            return; 
        }
        
        // Get max entries
        int maxEntries;
        try {
            maxEntries = Integer.parseInt(d.getCapabilityAttribute(
                DefinitionCapabilityType.personalPhonebook,
                DefinitionCapabilityAttribute.maxEntries));
        } catch (NumberFormatException e) {
            return;
        }

        final List<Contact> importedContacts;
        String fileName = contactsFile.getName();
        // The extension is taken from the last dot, dot included. Example: "contacts.backup.csv"
        // gives ".csv", so it is parsed as CSV.
        String fileExtension = fileName.substring(fileName.lastIndexOf("."));
        if (fileExtension.endsWith(".vcf")) {
            importedContacts =
                new VsimContactsVcardImporter().importFile(contactsFile).getContactList();
        } else if (fileExtension.endsWith(".csv") ||
            fileExtension.endsWith(".skv") ||
            fileExtension.endsWith(".txt")) {
            // CSV, SKV and TXT files go to the CSV importer first. If it parsed nothing and did
            // not recognise its newer format, the file is parsed again with the SIM card importer.
            ImportedCsvContactsFile contactsFileContent =
                new VsimContactsCsvImporter().importFile(contactsFile);
            if (contactsFileContent.getContactsParsed() == 0 &&
                !contactsFileContent.hasNewFormat()) {
                contactsFileContent =
                    new VsimContactsSimCardImporter().importFile(contactsFile);
            }

            // A partial parse only warns. Example: a file with 10 contact rows of which 8 parse
            // logs the mismatch, shows a format message, and continues importing the 8.
            if ((contactsFileContent.getContactsParsed() > 0) &&
                (contactsFileContent.getContactsParsed() !=
                contactsFileContent.getNumberOfRowsInFile())) {
                logger.fine("File contained " +
                    contactsFileContent.getNumberOfRowsInFile() +
                    " contact rows, but could only parse " +
                    contactsFileContent.getContactsParsed() +
                    " contacts. Is file well formatted?");
                String errorMessage = Translator.translate(TranslationId.VSIM_PNL_EXP_CNTS_FORMAT_ERR);
                JOptionPane.showMessageDialog(panel, errorMessage);
            }
            
            importedContacts = contactsFileContent.getContactList();
        } else {
            // An unrecognised extension yields an empty list, which leads to the "unable to read
            // contacts" message below.
            importedContacts = new ArrayList<Contact>();
        }
        
        // Example: with maxEntries 250, a file yielding 300 contacts is rejected as a whole rather
        // than truncated.
        if (importedContacts.size() > maxEntries) {
            String errorMessage = Translator.translate(TranslationId.VSIM_PNL_EXP_CNTS_TOO_MANY);
            JOptionPane.showMessageDialog(panel, errorMessage);
            return;
        }
        
        String errorMessageUnableToReadContacts =
            Translator.translate(TranslationId.VSIM_PNL_GET_CONT_ERROR_MSG);
        if (importedContacts.size() == 0) {
            JOptionPane.showMessageDialog(panel,
                                          errorMessageUnableToReadContacts);
            return;
        }
        
        // The contact parameter layout is fetched from the definition. On DONE the contacts are
        // turned into parameters numbered from startIndex and saved to the Vsim. Failures of that
        // save are reported through Tools.handleTransaction with the same read error text.
        final Transaction<ContactsTreeBranch> contactDescriptionTransaction =
            definitionManager.getContactParamDefinition(vsim.getDeviceType(),
                vsim.getParameterVersion());
        contactDescriptionTransaction.addListener(new ModelObjectListener() {
            public void modelObjectChanged(ModelObject target, Object property,
                                           Object info) {
                String errorTitle;
                switch (contactDescriptionTransaction.getStatus()) {
                    case DONE:
                        Map<String, String> contactsParameters =
                            Contact.getParameterFromContacts(contactDescriptionTransaction.getData(), startIndex, importedContacts);

                        Transaction<Object> saveContactsTransaction = vsimManager.saveContacts(vsim, contactsParameters);
                        Tools.handleTransaction(saveContactsTransaction, panel,
                            errorMessageUnableToReadContacts);
                        break;
                    case TIMEOUT:
                    case ERROR:
                        errorTitle = SAVE_CONTACTS_ERROR_TITLE;
                        JOptionPane.showMessageDialog(
                            panel, errorMessageUnableToReadContacts, errorTitle,
                            JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
	}
	
	/**
	 * Writes the selected Vsims' parameters to one file, repeating them copies times as passed to
	 * the manager. The name is pre-filled with the active site plus ".xcp", and the last directory
	 * is restored. The filter only lists .xcp files and folders; it does not add the extension to
	 * a typed name.
	 */
	private void exportVsimsParameters(int copies) {
        List<Vsim> selectedVsims = getSelectedVsims();
		
        if (selectedVsims.size() <= 0) {
			return;
		}

		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(Translator.translate(TranslationId.VSIM_PNL_EXPORT_NUMBERS));
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				return f.getName().endsWith(".xcp") ||
				f.isDirectory();
			}
			public String getDescription() {
				String d = Translator.translate(TranslationId.VSIM_PNL_EXP_PDM_EXPORT_FORMAT);
				return d + " (.xcp)";
			}
		});
		fc.setMultiSelectionEnabled(false);
		
		fc.setSelectedFile(new File(siteManager.getActiveSite() + ".xcp"));
        
        String exportDir = UserSettings.getInstance().getString(
            EXPORT_VSIMS_DIR);
        if (exportDir != null) {
            fc.setCurrentDirectory(new File(exportDir));
        }
		
		if (fc.showSaveDialog(panel) != JFileChooser.APPROVE_OPTION) {
			return;
		}
        // As in exportContacts, the directory is saved before the overwrite question is asked.
        UserSettings.getInstance().setString(EXPORT_VSIMS_DIR,
            fc.getCurrentDirectory().getAbsolutePath());
		
		File f = fc.getSelectedFile();

		// Only an explicit Yes writes over an existing file.
		if (f.exists()) {
			String message = Translator.translate(TranslationId.VSIM_FILE_EXISTS_MSG);
			String title = Translator.translate(TranslationId.VSIM_FILE_EXISTS_TITLE);
			if (JOptionPane.showConfirmDialog(panel, message, title,
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return;
			}
		}
		
		final Transaction<?> transaction;

		transaction = vsimManager.exportVsimsParameters(selectedVsims, f, copies);
		
		transaction.addListener(new ModelObjectListener() {
			public void modelObjectChanged(ModelObject target, Object property,
            Object info) {
				
				// Only ERROR is handled here. The transaction's data is cast to a list of failure
				// strings, and each string becomes one line of the message.
				switch (transaction.getStatus()) {
				case ERROR:
					// On error the transaction data holds the list of failures
					String message = Translator.translate(TranslationId.VSIM_PNL_EXP_ERROR_MESSAGE) + "\n";
					for (String failure : (List<String>) transaction.getData()) {
						message += failure + "\n";
					}
					String title = Translator.translate(TranslationId.VSIM_PNL_EXP_ERROR_TITLE);
					JOptionPane.showMessageDialog(
							panel, message, title,
							JOptionPane.INFORMATION_MESSAGE);
					break;
                    
				default:
					break;
                    
				}
			}
		});
		
	}

	/**
	 * Confirmation comes first, then the method checks for exactly one selection and returns
	 * silently otherwise. The user then enters a copy count, defaulting to "1". Example: "3"
	 * exports three copies, while "abc" leaves copies at 0 and, like an entered "0", ends without
	 * exporting. Cancel returns null and also ends.
	 */
	private void exportVsimsToOrderSystem() {
	    String title = Translator.translate(TranslationId.VSIM_PNL_EXP_TO_OS_Q_TITLE);
	    String message = Translator.translate(TranslationId.VSIM_PNL_EXP_TO_OS_Q_MSG);
	    if (JOptionPane.showConfirmDialog(panel, message, title, JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION) {
	        return;
	    }

	    if (getSelectedVsims().size() != 1) {
	        return;
	    }
	    
	    String copiesString = JOptionPane.showInputDialog(panel,
	        "Enter the number of copies in the export file", "1");
	    if (copiesString == null) {
	        return;
	    }
	    int copies = 0;
	    try {
	        copies = Integer.parseInt(copiesString);
	    } catch (NumberFormatException e) { }

	    if (copies == 0) {
	        return;
	    }

	    exportVsimsParameters(copies);
	}

	/**
	 * Needs exactly one row. A hash parameter version is looked up exactly with getDefinition, and
	 * any other version uses the compatible lookup. Without a definition a message is shown and
	 * nothing is created.
	 */
	private void useAsTemplate() {
		if (vsimTable.getSelectedRowCount() != 1) {
			String message = Translator.translate(TranslationId.VSIM_PNL_TMPL_ONE_NUM_MESSAGE);
			String title = Translator.translate(TranslationId.VSIM_PNL_TMPL_ONE_NUM_TITLE);
			JOptionPane.showMessageDialog(panel, message, title,
			JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		int idx = vsimTable.getSelectedRow();
		final Vsim vsim = vsimTable.getObjectAtRow(idx);
		
		DefinitionFile d = null;

		if (ParameterVersion.isHash(vsim.getParameterVersion())) {
            d = definitionManager.getDefinition(
                vsim.getDeviceType(), vsim.getParameterVersion());
		} else {
			d = definitionManager.getCompatibleDefinition(
                vsim.getDeviceType(), vsim.getParameterVersion());
		}
		
		if (d == null) {
			String message = Translator.translate(TranslationId.VSIM_PNL_TMPL_NO_DEF_MESSAGE);
			String title = Translator.translate(TranslationId.VSIM_PNL_TMPL_NO_DEF_TITLE);
			JOptionPane.showMessageDialog(panel, message, title,
			JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		// Get a name for the new template
		String templateName = "";
		// Loops until the name is non-empty, at most 200 characters, and not already used by a
		// template. Each rejection shows its message and resets the name to "", forcing another
		// prompt. Example: a 201-character name is rejected and one of 200 is accepted. Cancel
		// (null) leaves the method.
		while (templateName.equals("")) {
			String message = Translator.translate(TranslationId.VSIM_PNL_TMPL_ENT_TMPL_MESSAGE);
			String title = Translator.translate(TranslationId.VSIM_PNL_TMPL_ENT_TMPL_TITLE);
			templateName = JOptionPane.showInputDialog(panel, message, title,
			JOptionPane.QUESTION_MESSAGE);
			if (templateName == null) {
				return;
			}
			if (templateName.equals("")) {
				message = Translator.translate(TranslationId.VSIM_PNL_TMPL_MUST_MESSAGE);
				title = Translator.translate(TranslationId.VSIM_PNL_TMPL_MUST_TITLE);
				JOptionPane.showMessageDialog(panel, message, title,
				JOptionPane.INFORMATION_MESSAGE);
			}
			
			if (templateName.length() > 200) {
				message = Translator
				.translate(TranslationId.VSIM_PNL_TMPL_MAX_SIZE_MESSAGE);
				title = Translator
				.translate(TranslationId.VSIM_PNL_TMPL_MAX_SIZE_TITLE);
				JOptionPane.showMessageDialog(
						panel, message,
						title, JOptionPane.INFORMATION_MESSAGE);
				templateName = ""; // Force loop again
			}
			
			// Test if the template already exists
			Template existingTemplate = templateManager.getTemplate(
            templateName);
			if (existingTemplate != null) {
				message = Translator
				.translate(TranslationId.VSIM_PNL_TMPL_ALR_EXISTS_MSG);
				title = Translator
				.translate(TranslationId.VSIM_PNL_TMPL_ALR_EXISTS_TITLE);
				JOptionPane.showMessageDialog(panel, message, title,
				JOptionPane.INFORMATION_MESSAGE);
				templateName = ""; // Force loop again
			}
		}
        
		// The new template takes its device type and parameter version from the definition found
		// above, not from the Vsim. With a compatible lookup these can differ from the Vsim's own
		// version.
		this.getAndSaveVsimParameters(vsim,
		new Template(templateName, d.getDeviceType(), d.getParameterVersion()));
	}
	
	/**
	 * First step of the template chain. It fetches the Vsim's parameters, and on DONE passes them
	 * to saveTemplate.
	 */
	private void getAndSaveVsimParameters(final Vsim vsim,
	final Template template) {
		
		// Get the parameter values
		final Transaction<Map<String, String>> transaction;
		transaction = vsimManager.getParameters(vsim);
		transaction.addListener(new ModelObjectListener() {
			
			public void modelObjectChanged(ModelObject target, Object property,
					Object info) {
				
				String message;
				String title;
				
				switch (transaction.getStatus()) {
				case DONE:
					// Save to template
					saveTemplate(template, transaction.getData());
					// The listener removes itself on every terminal status, so later notifications
					// from the same transaction cannot save the template or show the error twice.
					transaction.removeListener(this);
					break;
					
				case ERROR:
					transaction.removeListener(this);
					message = Translator.translate(TranslationId.VSIM_PNL_SAVE_PARM_ERROR_MSG);
					title = Translator.translate(TranslationId.VSIM_PNL_SAVE_PARM_ERROR_TITLE);
					JOptionPane.showMessageDialog(panel, message, title,
                        JOptionPane.INFORMATION_MESSAGE);
					break;
					
				case TIMEOUT:
					transaction.removeListener(this);
					message = Translator
					.translate(TranslationId.VSIM_PNL_SAVE_PARM_TIME_MSG);
					title = Translator
					.translate(TranslationId.VSIM_PNL_SAVE_PARM_TIME_TITLE);
					JOptionPane.showMessageDialog(panel, message, title,
                        JOptionPane.INFORMATION_MESSAGE);
					break;
					
				default:
					break;
					
				}
			}
			
		});
	}

    
	/**
	 * Second step of the template chain. It saves the parameters under the new template, and on
	 * DONE opens the template editor for it. TIMEOUT and ERROR share one message.
	 */
	private void saveTemplate(final Template template,
	Map<String, String> data) {
        
		final Transaction<Object> transaction;
        transaction = templateManager.saveParameters(template, data);
		transaction.addListener(new ModelObjectListener() {
            
			public void modelObjectChanged(ModelObject target, Object property,
            Object info) {
                
				String message;
				String title;
				
				switch (transaction.getStatus()) {
				case DONE:
					transaction.removeListener(this);
					EditTemplateDialog d = new EditTemplateDialog(panel,
					template, templateManager, definitionManager, baselineManager,
					true, true);
					d.showDialog();
					break;
                    
				case TIMEOUT:
				case ERROR:
					transaction.removeListener(this);
					message = Translator
					.translate(TranslationId.VSIM_PNL_SAVE_TMPL_ERROR_MSG);
					title = Translator
					.translate(TranslationId.VSIM_PNL_SAVE_TMPL_ERROR_TITLE);
					JOptionPane.showMessageDialog(panel, message, title,
                        JOptionPane.INFORMATION_MESSAGE);
					break;
					
				default:
					break;
                    
				}
			}
		});
	}

	/**
	 * Every selection predicate and most actions read the selection through this method.
	 */
	private List<Vsim> getSelectedVsims() {
        return vsimTable.getSelectedItems();
    }

	/**
	 * Each selected Vsim is stored separately. A Vsim whose device type has no definition versions
	 * gets an error naming that type, while the others are still stored. Example: of three
	 * selected, a middle one without definitions produces one error and two store calls.
	 */
	private void saveToDatabase() {
		
        List<Vsim> items = getSelectedVsims();
		
		Iterator<Vsim> it = items.iterator();
		while (it.hasNext()) {
			Vsim item = it.next();
			if (definitionManager.getVersionsForDevice(item.getDeviceType()).length > 0) {
				vsimManager.storeInDatabase(item);
			} else {
				String message = Translator
				.translate(TranslationId.VSIM_PNL_SAVE_DB_NO_DEF_MSG);
				String title = Translator
				.translate(TranslationId.VSIM_PNL_SAVE_DB_NO_DEF_TITLE);
				JOptionPane.showMessageDialog(
                    panel, message + " "+ item.getDeviceType(),
                    title, JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Reached from the Edit items, the Enter key and a double click; the last two bypass menu
	 * gating. Zero selected returns quietly, and more than one shows a message. A Vsim that is not
	 * editable or not manageable returns quietly. A missing definition shows a message.
	 */
	private void editParameters() {
        
		if (vsimTable.getSelectedRowCount() == 0) {
			return;
		}
		
		if (vsimTable.getSelectedRowCount() != 1) {
			String message = Translator
			.translate(TranslationId.VSIM_PNL_EDITPARM_ONLY_MESSAGE);
			String title = Translator
			.translate(TranslationId.VSIM_PNL_EDITPARM_ONLY_TITLE);
			JOptionPane.showMessageDialog(getPanel(), message, title,
                JOptionPane.INFORMATION_MESSAGE);
			return;
		}
        
        if (!selectedIsEditable() || !onlyManageableSelected()) {
            return;
        }

		int idx = vsimTable.getSelectedRow();
		Vsim vsim = vsimTable.getObjectAtRow(idx);
        
		if (!definitionManager.hasCompatibleDefinition(
            vsim.getDeviceType(), vsim.getParameterVersion())) {
			String message = Translator
			.translate(TranslationId.VSIM_PNL_EDITPARM_NO_DEF_MSG);
			String title = Translator
			.translate(TranslationId.VSIM_PNL_EDITPARM_NO_DEF_TITLE);
			JOptionPane.showMessageDialog(getPanel(), message, title,
                JOptionPane.INFORMATION_MESSAGE);
			return;
		}
        
        // An editor still showing for this Vsim is brought to focus instead of opening a second
        // one. Otherwise any stale entry is dropped and a new dialog is registered before it is
        // shown. Entries for closed dialogs stay in the map until the next edit of the same Vsim.
        if (editDialogs.containsKey(vsim) &&
            editDialogs.get(vsim).isShowing()) {
            editDialogs.get(vsim).requestFocus();
        } else {
            editDialogs.remove(vsim);
            PdmDialog d = new EditParametersDialog<Vsim>(
                panel, vsim, vsimManager, definitionManager);
            editDialogs.put(vsim, d);
            d.showDialog();
        }
 	}
	
    /**
     * Debug-only action for exactly one Vsim. Any other count shows a message. The transaction
     * listener reports ERROR and TIMEOUT, returns on WORKING, and ignores other statuses.
     */
    private void lockVsim() {
        
        List<Vsim> selectedVsims = getSelectedVsims();
        if (selectedVsims.size() != 1) {
            String message = Translator.translate(
                TranslationId.VSIM_PNL_LOCKVSIM_MESSAGE);
            String title = Translator.translate(
                TranslationId.VSIM_PNL_LOCKVSIM_TITLE);
            JOptionPane.showMessageDialog(getPanel(), message, title,
            JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        Vsim vsim = selectedVsims.get(0);
        Transaction<Object> t = vsimManager.lockVsim(vsim, 2*60);
        t.addListener(new ModelObjectListener() {
            public void modelObjectChanged(ModelObject target, Object property,
            Object info) {
                switch (t.getStatus()) {        	
                case ERROR:
                case TIMEOUT:
                    JOptionPane.showMessageDialog(panel,
                        Translator.translate(
                            TranslationId.VSIM_PNL_LOCKVSIM_ERROR));
                    break;
            
                case WORKING:
                    return;
                }
            }
        });
    }
    
    /**
     * Mirror of lockVsim for the unlock request, with its own messages.
     */
    private void unlockVsim() {
        
        List<Vsim> selectedVsims = getSelectedVsims();
        if (selectedVsims.size() != 1) {
            String message = Translator.translate(
                TranslationId.VSIM_PNL_UNLOCKVSIM_MESSAGE);
            String title = Translator.translate(
                TranslationId.VSIM_PNL_UNLOCKVSIM_TITLE);
            JOptionPane.showMessageDialog(getPanel(), message, title,
            JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        Vsim vsim = selectedVsims.get(0);
        Transaction<Object> t = vsimManager.unlockVsim(vsim);
        t.addListener(new ModelObjectListener() {
            public void modelObjectChanged(ModelObject target, Object property,
            Object info) {
                switch (t.getStatus()) {        	
                case ERROR:
                case TIMEOUT:
                    JOptionPane.showMessageDialog(panel,
                        Translator.translate(
                            TranslationId.VSIM_PNL_UNLOCKVSIM_ERROR));
                    break;
            
                case WORKING:
                    return;
                }
            }
        });
    }

	/**
	 * Requires exactly one row and opens the certificate dialog. Capability and brand checks live
	 * in updateFromSelection, which gates the menu items.
	 */
	private void editCertificates() {
		if (vsimTable.getSelectedRowCount() != 1) {
			return;
		}
       
		Vsim vsim = getSelectedVsims().get(0);   
        EditCertificatesDialog d = new EditCertificatesDialog(
            panel, vsim, vsimManager, definitionManager);
        d.showDialog();
	}
    
	/**
	 * On press, the row under the pointer becomes the selection only when at most one row is
	 * selected. A right-click inside a multi-row selection therefore keeps it, and the popup acts
	 * on all rows. The popup trigger is checked on press, click and release because platforms
	 * differ in which mouse event carries it.
	 */
	private class PopupListener extends MouseAdapter {
        public void mousePressed(MouseEvent e) {
        	int index = vsimTable.rowAtPoint(e.getPoint());
        	if (index >= 0) {
        		if (vsimTable.getSelectedRowCount() <= 1) {
        			vsimTable.setRowSelectionInterval(index, index);
        		}
        	}
        	maybeShowPopup(e);
        }

        public void mouseClicked(MouseEvent e) {
            // A left double click opens the parameter editor. Any other click goes to the
            // popup-trigger check.
            if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1) {
                editParameters();
                
            } else {
                maybeShowPopup(e);
            }
        }
        
        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }
        
        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
	
	/**
	 * Needs exactly one row, with separate messages for none and for several. The selected Vsim's
	 * device id and type are broadcast to every registered select-device listener.
	 */
	private void goToDevice() {
		
		if (vsimTable.getSelectedRowCount() == 0) {
			String message = Translator.translate(TranslationId.VSIM_PNL_GO_TO_DEV_MIN_ONE);
			JOptionPane.showMessageDialog(panel, message);
			
		} else if (vsimTable.getSelectedRowCount() > 1) {
			String message = Translator.translate(TranslationId.VSIM_PNL_GO_TO_DEV_ONLY_ONE);
			JOptionPane.showMessageDialog(panel, message);
			
		} else {
			int idx = vsimTable.getSelectedRow();
			Vsim vsim = vsimTable.getObjectAtRow(idx);
			fireSelectDeviceEvent(vsim.getDeviceId(), vsim.getDeviceType());
		}
	}

	/**
	 * All selected Vsims must share the first one's device type and parameter version. At least
	 * one known device must have that type. Only then is the association dialog opened with the
	 * whole selection.
	 */
	private void associateWithDevice() {
        
		if (vsimTable.getSelectedRowCount() == 0) {
			String message = Translator.translate(TranslationId.VSIM_PNL_ASSDEV_MIN_ONE);
			JOptionPane.showMessageDialog(panel, message);
			return;
		}
		
		Vsim[] vsims = getSelectedVsims().toArray(new Vsim[0]);
        
		Set<String> deviceTypeSet = new HashSet<String>();
		String parameterVersion = vsims[0].getParameterVersion();
		String deviceType = vsims[0].getDeviceType();
        
        for (Vsim vsim : vsims) {
            if (!vsim.getDeviceType().equals(deviceType)
            || !vsim.getParameterVersion().equals(parameterVersion)) {
                String message = Translator
                .translate(TranslationId.VSIM_PNL_ASSDEV_NEEDED_MESSAGE);
                String title = Translator
                .translate(TranslationId.VSIM_PNL_ASSDEV_NEEDED_TITLE);
                JOptionPane.showMessageDialog(getPanel(), message,
                title, JOptionPane.INFORMATION_MESSAGE);
                return;
            }
        }
		
		Device[] devices = deviceManager.getItems();
		for (Device d : devices) {
			deviceTypeSet.add(d.getDeviceType());
		}
		
		if (!deviceTypeSet.contains(deviceType)) {
			String message = Translator
			.translate(TranslationId.VSIM_PNL_ASSDEV_NO_DEV_MESSAGE);
			String title = Translator
			.translate(TranslationId.VSIM_PNL_ASSDEV_NO_DEV_TITLE);
			JOptionPane.showMessageDialog(panel, message, title,
			JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		AssociateVsimWithDeviceDialog d = new AssociateVsimWithDeviceDialog(
            panel, vsims, deviceManager, vsimManager, definitionManager);
		d.showDialog();
	}

	/**
	 * All selected Vsims must share the first one's device type. A differing parameter version is
	 * rejected only when the first Vsim's version is a hash and the other's is not. Two different
	 * non-hash versions, or a non-hash first and a hash later, pass. An empty selection shows a
	 * message.
	 */
	private void runTemplate() {
		// Get the list of selected vsims
        List<Vsim> selectedVsims = getSelectedVsims();
		
		if (selectedVsims.size() > 0) {
			
			String parameterVersion =
                selectedVsims.get(0).getParameterVersion();
			String deviceType =
                selectedVsims.get(0).getDeviceType();
			
            for (Vsim sel : selectedVsims) {
				boolean ask = false;
				if (!sel.getDeviceType().equals(deviceType)) {
					ask = true;
				} else if (!sel.getParameterVersion().equals(
				parameterVersion)) {
					if (ParameterVersion.isHash(parameterVersion) && !ParameterVersion.isHash(sel.getParameterVersion())) {
						ask = true;
					}
				}
				
				if (ask == true) {
					String message = Translator
					.translate(TranslationId.VSIM_PNL_RUN_TMPL_SAME_MESSAGE);
					String title = Translator
					.translate(TranslationId.VSIM_PNL_RUN_TMPL_SAME_TITLE);
					JOptionPane.showMessageDialog(getPanel(), message,
                        title, JOptionPane.INFORMATION_MESSAGE);
					return;
				}
			}
			
			RunTemplateDialog d = new RunTemplateDialog(panel,
			selectedVsims.toArray(new Vsim[selectedVsims.size()]),
			templateManager, definitionManager);
			d.showDialog();

		} else {
			String message = Translator
			.translate(TranslationId.VSIM_PNL_RUN_TMPL_NO_SEL_MSG);
			String title = Translator
			.translate(TranslationId.VSIM_PNL_RUN_TMPL_NO_SEL_TITLE);
			JOptionPane.showMessageDialog(getPanel(), message, title,
                JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	/**
	 * Adding a listener that is already registered has no effect. The list is locked during the
	 * check and add.
	 */
	public void addSelectDeviceRequestListener(SelectDeviceRequestListener l) {
		synchronized (selectDeviceListeners) {
			if (!selectDeviceListeners.contains(l)) {
				selectDeviceListeners.add(l);
			}
		}
	}

	/**
	 * Removing a listener that is not registered has no effect.
	 */
	public void removeSelectDeviceListener(SelectDeviceRequestListener l) {
		synchronized (selectDeviceListeners) {
			if (selectDeviceListeners.contains(l)) {
				selectDeviceListeners.remove(l);
			}
		}
	}
	
	/**
	 * Iterates a copy, so a listener that adds or removes listeners during the call does not
	 * disturb the iteration.
	 */
	private void fireSelectDeviceEvent(String deviceId, String deviceType) {
		List<SelectDeviceRequestListener> listenersCopy = new ArrayList<SelectDeviceRequestListener>();
		listenersCopy.addAll(selectDeviceListeners);
		Iterator<SelectDeviceRequestListener> iterator = 
		listenersCopy.iterator();
		while (iterator.hasNext()) {
			iterator.next().selectDeviceRequest(deviceId, deviceType);
		}
	}
	
	/**
	 * Resets the device type list to its default selection before looking up the Vsim by id and
	 * selecting it. The table then scrolls so that column 1 of the selected row is visible.
	 */
	public void setSelectedVsim(long id) {
		deviceTypeList.setDefaultSelection();
		Vsim vsim = vsimManager.findVsim(id);
		vsimTable.setSelectedObject(vsim);
		
		final Rectangle rect = vsimTable.getCellRect(vsimTable.getSelectedRow(),
		1, false);
		
		vsimTable.scrollRectToVisible(rect);
	}
	
	/**
	 * Adapter that other panels register to request a Vsim by id. It delegates to setSelectedVsim.
	 */
	public class SelectVsimListener implements SelectVsimRequestListener {

		public void selectVsimRequest(long id) {
			setSelectedVsim(id);
		}
		
	}
	
}

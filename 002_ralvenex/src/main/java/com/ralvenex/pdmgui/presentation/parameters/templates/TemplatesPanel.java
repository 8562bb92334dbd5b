/*
 * Builds the Swing view that lists templates in a table next to a device-type list and a filter
 * panel, and offers create, edit, copy, rename, apply, upgrade, export and delete from a toolbar,
 * a menu-bar menu and a popup menu. All of these controls share one action listener that tells
 * them apart by which component fired the event; only the find item has its own listener.
 * Selection changes, key presses and baseline-manager events all lead to updateFromSelection,
 * which recomputes from the selected rows which actions are enabled. Each action reads the
 * selection through getSelectedTemplates and either opens a dialog or calls the template manager.
 * build must run before the first updateFromSelection, because that method touches the menu items
 * and buttons that build creates.
 */
package com.ralvenex.pdmgui.presentation.parameters.templates;

import com.ralvenex.gui.DeviceTypeList;
import com.ralvenex.gui.FilterPanel;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.baselines.Baseline;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmMainPanel;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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

/**
 * Displays a table view of all templates for all device types.
 */
public class TemplatesPanel extends PdmMainPanel {
	/**
	 * Key under which UserSettings stores the folder of the last export; it is read before the
	 * save dialog opens and written after the user approves it.
	 */
	private static final String EXPORT_TEMPLATES_DIR = "com.ralvenex.pdmgui.templates.exportdir";
	/**
	 * Used both by the save dialog's file filter and for the default file name, which gives
	 * "Templates.tpl".
	 */
	private static final String EXPORT_TEMPLATES_EXT = ".tpl";
	
	/**
	 * These labels are translated once, when the class is initialised, and the same string goes to
	 * the popup item and the menu-bar item of each action.
	 */
	private static final String LABEL_DELETE = Translator.translate(TranslationId.TMPL_PNL_LABEL_DELETE); 
	private static final String LABEL_EDIT = Translator.translate(TranslationId.TMPL_PNL_LABEL_EDIT); 
	private static final String LABEL_COPY = Translator.translate(TranslationId.TMPL_PNL_LABEL_COPY); 
	private static final String LABEL_RENAME = Translator.translate(TranslationId.TMPL_PNL_LABEL_RENAME);
	private static final String LABEL_NEW =Translator.translate(TranslationId.TMPL_PNL_LABEL_NEW);
	private static final String LABEL_UPGRADE = Translator.translate(TranslationId.TMPL_PNL_LABEL_UPGRADE); 
	private static final String LABEL_FIND = Translator.translate(TranslationId.TMPL_PNL_LABEL_FIND); 	
	private static final String LABEL_EXPORT = Translator.translate(TranslationId.TMPL_PNL_LABEL_EXPORT);
	private static final String LABEL_APPLY = Translator.translate(TranslationId.TMPL_PNL_LABEL_APPLY);

	public static final String ALL_DEVICETYPES = "(All)";
	/**
	 * Root component returned by getPanel and used as the parent of every dialog and message box
	 * this class opens.
	 */
	private JPanel panel;
	
	/**
	 * Source of the selection that drives all enable states; the device-type list and the filter
	 * panel are both handed this same table.
	 */
	private TemplateTable templateTable;
	private DeviceTypeList deviceTypeList;
	private FilterPanel filterPanel;	
	private VsimManager vsimManager;
	private TemplateManager templateManager;
	private DefinitionManager definitionManager;
	private BaselineManager baselineManager;
	private JPanel commonStatusPanel;

	/*Menu*/
	private JMenu barMenu;
	private JMenuItem createMenuBarItem;
	private JMenuItem editMenuBarItem;
	private JMenuItem applyMenuBarItem;
	private JMenuItem copyMenuBarItem;
	private JMenuItem renameMenuBarItem;
	private JMenuItem upgradeMenuBarItem;
	private JMenuItem deleteMenuBarItem;
	private JMenuItem findMenuBarItem;
	private JMenuItem exportMenuBarItem;
	
	private JPopupMenu popupMenu;
	private JMenuItem createPopupMenuItem;
	private JMenuItem editPopupMenuItem;
	private JMenuItem applyPopupMenuItem;
	private JMenuItem copyPopupMenuItem;
	private JMenuItem renamePopupMenuItem;
	private JMenuItem upgradePopupMenuItem;
	private JMenuItem deletePopupMenuItem;
	private JMenuItem exportPopupMenuItem;
	
	/**
	 * One shared instance is registered on every toolbar button and on every menu item except
	 * find; it dispatches by the identity of the event source.
	 */
	private TemplateActionListener templateActionListener;
	
	private JButton createTemplateButton;
	private JButton deleteTemplateButton;
	private JButton editTemplateButton;
	
	/**
	 * Remembers the last edit dialog opened for each template. Entries are not removed when a
	 * dialog closes, so editTemplate also checks isShowing before it reuses one.
	 */
	private HashMap<Template, PdmDialog> editDialogs;
	
	public TemplatesPanel(VsimManager vsimManager,
		TemplateManager templateManager, 
		BaselineManager baselineManager,
		DefinitionManager definitionManager,
		JPanel commonStatusPanel) {
		// The managers and the status panel must be assigned before build(), which passes them on
		// to the table, the device-type list and the layout.
		this.templateManager = templateManager;
		this.definitionManager = definitionManager;
		this.baselineManager = baselineManager;
		this.vsimManager = vsimManager;
		this.commonStatusPanel = commonStatusPanel;
		
		editDialogs = new HashMap<Template, PdmDialog>();
		
		build();
		
		// A baseline change can change which template is a device type's baseline template, and
		// canDeleteTemplates depends on that, so the enable states are recomputed.
		baselineManager.addListener(new ModelObjectListener() {
			@Override
			public void modelObjectChanged(ModelObject object, Object oldValue,
				Object newValue) {
					updateFromSelection();
			} });
		
		// With nothing selected, this first pass disables delete, edit, apply, copy, rename,
		// export and upgrade in every place they appear; the create controls are not touched by
		// it.
		updateFromSelection();
	}
	
	public void enableMenu(boolean enable) {
		// Only the top-level menu is toggled; the enable state of each item still comes from
		// updateFromSelection.
		barMenu.setEnabled(enable);
	}
	
	public JTable getTable() {
		return this.templateTable;
	}
	
	public JMenu getMenu() {
		return barMenu;
	}
	
	/**
	 * Turns the table, the device list, the create button and every popup component on or off.
	 * Disabling also clears the table and the list and disables the menu-bar menu, but enabling
	 * does not turn that menu back on; enableMenu does.
	 */
	public void setEnabled(boolean enable) {
		templateTable.setEnabled(enable);
		deviceTypeList.setEnabled(enable);
		createTemplateButton.setEnabled(enable);
		
		// Every popup component gets the plain flag here, separators included. The call to
		// updateFromSelection at the end then resets all selection-dependent items, so in practice
		// only the create popup item keeps this flag.
		Component[] components = popupMenu.getComponents();
		for (Component component : components) {
			component.setEnabled(enable);
		}
		
		if (!enable) {
			templateTable.removeAll();
			deviceTypeList.clear();
			barMenu.setEnabled(false);
		}
		
		updateFromSelection();
	}

	/**
	 * Order matters: the action listener must exist before the toolbar and the menus register it,
	 * and the table must exist before DeviceTypeList and FilterPanel, which both take it.
	 */
	private void build() {
		/*create layout*/
		panel = new JPanel(new GridBagLayout());
		
		/*instant ActionListener*/
		templateActionListener = new TemplateActionListener(); 
					
		/*create toolbar*/
		createToolBar();
		/*create deviceTypeList*/		
		templateTable = new TemplateTable(templateManager, definitionManager);
		deviceTypeList = new DeviceTypeList(templateTable, templateManager);
				
		// Column 0 spans rows 1 and 2, so the device-type list sits to the left of both the filter
		// row and the table.
		panel.add(deviceTypeList, new GridBagConstraints(0, 1, 1, 2, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		/*create filterPanel*/
		filterPanel = new FilterPanel(templateTable);
		panel.add(filterPanel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		// A horizontal weight of 1.0 combined with an EAST anchor and no fill pushes the status
		// panel to the right end of row 1 at its preferred size.
		panel.add(commonStatusPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
		
		/*create menus*/
		createMenus(filterPanel);
		
		// Registered after createMenus, because updateFromSelection, which this listener calls,
		// sets the state of menu items that must already exist.
		templateTable.getSelectionModel().addListSelectionListener(new TemplatesPanel.TableSelectionListener());

		JScrollPane scrollPane = new PdmTableScrollPane(templateTable);

		scrollPane.setPreferredSize(new Dimension(500, 400));
		// The scroll pane spans columns 1 and 2 and every remaining row, and with both weights at
		// 1.0 it takes all extra space when the window grows.
		panel.add(scrollPane, new GridBagConstraints(1, 2, 2, GridBagConstraints.REMAINDER, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		PopupListener popupListener = new PopupListener();
		
		// The same listener is added to the table and to its scroll pane, so the popup can also be
		// opened from the scroll pane and not only over table rows.
		templateTable.addMouseListener(popupListener);
		scrollPane.addMouseListener(popupListener);
		
		// Handles Enter to edit, F12 to copy the cell value into the filter panel, and the
		// context-menu key to open the popup.
		templateTable.addKeyListener(new TableKeyListener());
	}

	/**
	 * Creates the new, edit and delete buttons, each with an icon and a translated label below it.
	 * The fields keep these exact instances, because the shared action listener compares event
	 * sources with ==.
	 */
	private JToolBar createToolBar() {	
		JToolBar toolBar = new JToolBar();	
		toolBar.setFloatable(false);
		
		createTemplateButton = new JButton(new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/template_add.gif")));
		prepareToolbarButton(createTemplateButton, Translator.translate(TranslationId.TMPL_PNL_TOOLBAR_NEW));
		createTemplateButton.setToolTipText(Translator.translateHelptext(TranslationId.TMPL_PNL_TOOLBAR_NEW));		
		createTemplateButton.addActionListener(templateActionListener);
		toolBar.add(createTemplateButton);
		
		editTemplateButton = new JButton(new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/template_edit.gif")));
		prepareToolbarButton(editTemplateButton, Translator.translate(TranslationId.TMPL_PNL_TOOLBAR_EDIT));
		editTemplateButton.setToolTipText(Translator.translateHelptext(TranslationId.TMPL_PNL_TOOLBAR_EDIT));
		editTemplateButton.addActionListener(templateActionListener);
		toolBar.add(editTemplateButton);
		
		deleteTemplateButton = new JButton(new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/template_del.gif")));
		prepareToolbarButton(deleteTemplateButton, Translator.translate(TranslationId.TMPL_PNL_TOOLBAR_DELETE));
		deleteTemplateButton.setToolTipText(Translator.translateHelptext(TranslationId.TMPL_PNL_TOOLBAR_DELETE));
		deleteTemplateButton.addActionListener(templateActionListener);
		toolBar.add(deleteTemplateButton);
		
						
		return toolBar;
	}
	
	private void prepareToolbarButton(JButton button, String text) {
		button.setText(text);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		// The button never takes keyboard focus, so focus stays on the table and its key listener
		// keeps receiving Enter and the context-menu key after a button is clicked.
		button.setFocusable(false);
	}
	
	/**
	 * Builds two parallel sets of items for the same actions. The popup items have no shortcuts,
	 * while the menu-bar items carry mnemonics and accelerators. In both menus the edit item is
	 * passed to setBoldMenuItem, which matches the action that Enter and a double-click run.
	 */
	private void createMenus(final FilterPanel filterPanel) {
		/*Popup*/
		popupMenu = new JPopupMenu();
		
		this.createPopupMenuItem = new JMenuItem(LABEL_NEW);
		this.createPopupMenuItem.addActionListener(templateActionListener);
		popupMenu.add(createPopupMenuItem);
		
		
		this.editPopupMenuItem = new JMenuItem(LABEL_EDIT);
		setBoldMenuItem(editPopupMenuItem);
		this.editPopupMenuItem.addActionListener(templateActionListener);
		popupMenu.add(editPopupMenuItem);
		
		this.copyPopupMenuItem = new JMenuItem(LABEL_COPY);
		this.copyPopupMenuItem.addActionListener(templateActionListener);
		popupMenu.add(copyPopupMenuItem);
		
		this.renamePopupMenuItem = new JMenuItem(LABEL_RENAME);
		this.renamePopupMenuItem.addActionListener(templateActionListener);
		popupMenu.add(renamePopupMenuItem);
		
		popupMenu.add(new JSeparator());
		
		this.applyPopupMenuItem = new JMenuItem(LABEL_APPLY);
		this.applyPopupMenuItem.addActionListener(templateActionListener);
		popupMenu.add(applyPopupMenuItem);
		
		popupMenu.add(new JSeparator());
				
		this.upgradePopupMenuItem = new JMenuItem(LABEL_UPGRADE);
		this.upgradePopupMenuItem.addActionListener(templateActionListener);
		popupMenu.add(upgradePopupMenuItem);
		
		this.exportPopupMenuItem = new JMenuItem(LABEL_EXPORT);
		this.exportPopupMenuItem.addActionListener(templateActionListener);
		popupMenu.add(exportPopupMenuItem);
		
		popupMenu.add(new JSeparator());
		
		this.deletePopupMenuItem = new JMenuItem(LABEL_DELETE);
		this.deletePopupMenuItem.addActionListener(templateActionListener);
		popupMenu.add(deletePopupMenuItem);
		
		
		
		/*Menu Bar*/
		barMenu = new JMenu(Translator.translate(TranslationId.TMPL_PNL_TEMPLATE));		
		barMenu.setMnemonic(KeyEvent.VK_T);
		
		createMenuBarItem = new JMenuItem(LABEL_NEW);
		createMenuBarItem.addActionListener(templateActionListener);
		createMenuBarItem.setMnemonic(KeyEvent.VK_N);
		// Ctrl+N opens the new-template dialog from anywhere the menu bar's accelerators are
		// active.
		createMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK));
		barMenu.add(createMenuBarItem);
		
		this.editMenuBarItem = new JMenuItem(LABEL_EDIT);
		this.editMenuBarItem.addActionListener(templateActionListener);
		setBoldMenuItem(editMenuBarItem);
		editMenuBarItem.setMnemonic(KeyEvent.VK_E);
		// Enter with no modifier is bound to edit, which is the same action the table's key
		// listener runs on Enter.
		editMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		barMenu.add(editMenuBarItem);
		
		this.copyMenuBarItem = new JMenuItem(LABEL_COPY);
		this.copyMenuBarItem.addActionListener(templateActionListener);
		copyMenuBarItem.setMnemonic(KeyEvent.VK_C);
		// Ctrl+C here copies the selected template through the copy dialog; it does not copy to
		// the clipboard.
		copyMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
		barMenu.add(copyMenuBarItem);
		
		this.renameMenuBarItem = new JMenuItem(LABEL_RENAME);
		this.renameMenuBarItem.addActionListener(templateActionListener);
		renameMenuBarItem.setMnemonic(KeyEvent.VK_R);
		// F2 starts a rename, and Delete on the next accelerator below starts deletion after a
		// confirmation.
		renameMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
		barMenu.add(renameMenuBarItem);
		
		barMenu.add(new JSeparator());
		
		this.applyMenuBarItem =  new JMenuItem(LABEL_APPLY);
		this.applyMenuBarItem.addActionListener(templateActionListener);
		applyMenuBarItem.setMnemonic(KeyEvent.VK_A);		
		barMenu.add(applyMenuBarItem);
		
		barMenu.add(new JSeparator());
				
		this.upgradeMenuBarItem = new JMenuItem(LABEL_UPGRADE);
		this.upgradeMenuBarItem.addActionListener(templateActionListener);
		upgradeMenuBarItem.setMnemonic(KeyEvent.VK_U);		
		barMenu.add(upgradeMenuBarItem);
		
		this.exportMenuBarItem = new JMenuItem(LABEL_EXPORT);
		this.exportMenuBarItem.addActionListener(templateActionListener);
		exportMenuBarItem.setMnemonic(KeyEvent.VK_X);
		barMenu.add(exportMenuBarItem);
		
		barMenu.add(new JSeparator());
		
		this.deleteMenuBarItem = new JMenuItem(LABEL_DELETE);
		this.deleteMenuBarItem.addActionListener(templateActionListener);
		deleteMenuBarItem.setMnemonic(KeyEvent.VK_D);
		deleteMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		barMenu.add(deleteMenuBarItem);
		
		barMenu.add(new JSeparator());
		
		this.findMenuBarItem = new JMenuItem(LABEL_FIND);
		findMenuBarItem.setMnemonic(KeyEvent.VK_F);
		findMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.CTRL_MASK));
		// Find has its own listener because it only moves focus into the filter panel's search
		// field; updateFromSelection never changes its enable state.
		findMenuBarItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				filterPanel.setFocusInSearchField();
			}
		});
		
		barMenu.add(findMenuBarItem);		
	}
	
	private void updateCurrentCellValue() {
		// Copies the text of the selected cell into the filter panel; the F12 key release in
		// TableKeyListener triggers it.
		filterPanel.setCurrentCellValue(templateTable.getSelectedCellAsString());
	}
	
	/**
	 * Recomputes the enable state of every selection-dependent control. Edit, copy and rename need
	 * exactly one selected row; apply also needs management to be allowed; delete and export allow
	 * several rows. For example, two selected exportable templates, neither of them a baseline
	 * template, leave delete and export enabled and everything else disabled.
	 */
	private void updateFromSelection() {
		int selected = templateTable.getSelectedRowCount();
		
		boolean enableDelete = canDeleteTemplates();
		boolean enableSelectedRows = (selected == 1);
		boolean enableExport = canBeExported();
		boolean enableUpgrade = canBeUpgraded();
		boolean allowManagement = managementIsAllowed();
		
		boolean enableEdit = enableSelectedRows;
		// Apply is a narrower version of edit: it needs the single-row condition and also the
		// definition manager's approval.
		boolean enableApply = enableEdit && allowManagement;
		
		setEnabled(deletePopupMenuItem, enableDelete, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_DELETE));
		setEnabled(deleteMenuBarItem, enableDelete, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_DELETE));
		setEnabled(deleteTemplateButton, enableDelete, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_DELETE));
		
		setEnabled(editPopupMenuItem, enableEdit, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_EDIT));
		setEnabled(editMenuBarItem, enableEdit, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_EDIT));
		setEnabled(editTemplateButton, enableEdit, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_EDIT));
		
		setEnabled(applyMenuBarItem, enableApply, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_APPLY));
		setEnabled(applyPopupMenuItem, enableApply, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_APPLY));
		
		setEnabled(copyMenuBarItem, enableSelectedRows, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_COPY));		
		setEnabled(copyPopupMenuItem, enableSelectedRows, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_COPY));		
		
		setEnabled(renameMenuBarItem, enableSelectedRows, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_RENAME));
		setEnabled(renamePopupMenuItem, enableSelectedRows, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_RENAME));
		
		setEnabled(exportMenuBarItem, enableExport, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_EXPORT));
		setEnabled(exportPopupMenuItem, enableExport, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_EXPORT));
		
		setEnabled(upgradeMenuBarItem, enableUpgrade, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_UPGRADE));
		setEnabled(upgradePopupMenuItem, enableUpgrade, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_UPGRADE));
	}
	
	/**
	 * Returns false for an empty selection; otherwise every selected template's device type and
	 * parameter version must be allowed by the definition manager.
	 */
	private boolean managementIsAllowed() {
		ArrayList<Template> selected = getSelectedTemplates();
		
		if (selected.size() == 0) return false;
			
		for (Template template : selected) {
				if (!(definitionManager.isParameterManagementAllowed(template.getDeviceType(), template.getParameterVersion()))) {
					return false;	
				}
		}
		
		return true;
	}
	
	/**
	 * A single selected template whose name equals its device type's baseline template name
	 * disables delete for the whole selection. For example, selecting A and B, where B is the
	 * baseline template, disables delete. This assumes getBaseline returns a baseline for every
	 * device type shown; a null would throw at the equals call.
	 */
	private boolean canDeleteTemplates() {
		/*check if an active template is selected*/
		ArrayList<Template> selected = getSelectedTemplates();
		
		if (selected.size() == 0) {
			return false;
		}
		
		for (Template template : selected) {
			
			Baseline baseline = baselineManager.getBaseline(template.getDeviceType());			
			
			if (template.getName().equals(baseline.getTemplateName())) {
				return false;
			} 
		}
		
		return true;
	}
	
	/**
	 * Upgrade needs exactly one row, a parameter version that ParameterVersion.isHash rejects, and
	 * at least one upgrade target from the definition manager.
	 */
	private boolean canBeUpgraded() {
		/*only if 1 template selected*/
		int selectedRows = templateTable.getSelectedRowCount();
		
		if (selectedRows != 1) {
			return false;
		}
		
		Template template = getSelectedTemplates().get(0);
		
		/*not if param. format is hash*/
		if (ParameterVersion.isHash(template.getParameterVersion())) {
			return false;
		}
		
		/*if upgrade possible*/		
		if (definitionManager.getPossibleUpgradeTargets(template.getDeviceType(), template.getParameterVersion()).length == 0) {
			return false;
		}
				
		return true;
	}
	
	/**
	 * Export needs a non-empty selection in which every template has a compatible definition for
	 * its device type and parameter version; one unknown format disables it.
	 */
	private boolean canBeExported() {	
		if (getSelectedTemplates().size() == 0) {
			return false;
		}	
			
		// check if the template's format is known to the system
		 for (Template t : getSelectedTemplates()) {
			 if (!definitionManager.hasCompatibleDefinition(t.getDeviceType(), t.getParameterVersion())) {
				 return false;
			 }
		 }
		
		return true;
	}
	
	/**
	 * Builds the list from getSelectedRows, which returns the selected view indices in ascending
	 * order, so the templates come back in table order; an empty selection gives an empty list.
	 */
	private ArrayList<Template> getSelectedTemplates() {
		int[] rows = templateTable.getSelectedRows();
		ArrayList<Template> list = new ArrayList<Template>(rows.length);
		
		for (int i = 0; i < rows.length; i++) {
			list.add(templateTable.getObjectAtRow(rows[i]));
		}
		
		return list;
	}
	
	/**
	 * Does nothing unless exactly one template is selected. If a dialog for that template is still
	 * showing, it is focused instead of opening a second one; otherwise a new dialog replaces the
	 * stale map entry.
	 */
	private void editTemplate() {
		ArrayList<Template> templates = getSelectedTemplates();
						
		if (templates.size() == 1) {
			Template template = templates.get(0);
			
			if (editDialogs.containsKey(template) && editDialogs.get(template).isShowing()) {				
				/*focus the dialog already open for this template*/
				editDialogs.get(template).requestFocus();
			} else {
				editDialogs.remove(template);
				
				PdmDialog dialog = new EditTemplateDialog(panel, template, templateManager, definitionManager, baselineManager);
				
				editDialogs.put(template, dialog);
				
				dialog.showDialog();
			}
		}
	}
	
	private void copyTemplate() {
		// Copy and rename share RenameTemplateDialog and differ only in the Action passed; both
		// silently ignore any selection that is not exactly one template.
		ArrayList<Template> templates = getSelectedTemplates();
						
		if (templates.size() == 1) {
			Template template = templates.get(0);
			RenameTemplateDialog dialog = new RenameTemplateDialog(panel, RenameTemplateDialog.Action.COPY, template, templateManager);
			dialog.showDialog();
		}
	}
	
	private void renameTemplate() {
		ArrayList<Template> templates = getSelectedTemplates();
						
		if (templates.size() == 1) {
			Template template = templates.get(0);
			RenameTemplateDialog dialog = new RenameTemplateDialog(panel, RenameTemplateDialog.Action.RENAME, template, templateManager);
			dialog.showDialog();
		}
	}
	
	/**
	 * Repeats the single-selection check here, because Enter, double-click and the action listener
	 * reach these methods without checking the enable state.
	 */
	private void upgradeTemplate() {
		
		ArrayList<Template> templates = getSelectedTemplates();
		
		if (templates.size() != 1) {
			return;
		}
		
		Template template = templates.get(0);
		
		PdmDialog dialog = new UpgradeTemplateDialog(panel, template, templateManager, definitionManager);

		dialog.showDialog();

	}
	
	private void applyTemplate() {		
		if (getSelectedTemplates().size() != 1) {
			return;
		}
		
		Template template = getSelectedTemplates().get(0);
		
		// The VSIM manager is passed only to the apply dialog, which is where templates are
		// applied to VSIMs.
		PdmDialog dialog = new ApplyTemplateDialog(panel, vsimManager, templateManager, template);
		
		dialog.showDialog();
	}
	
	/**
	 * The selection is captured before the confirmation dialog, and the loop walks that snapshot,
	 * so table updates caused by each removal do not change which templates get removed. Nothing
	 * is asked or removed when the selection is empty.
	 */
	private void deleteTemplates() {
		ArrayList<Template> templates = getSelectedTemplates();
		String message = Translator.translate(TranslationId.TMPL_PNL_DELETE_CONFIRM_MSG);
		String title = Translator.translate(TranslationId.TMPL_PNL_DELETE_CONFIRM_TITLE);
		if (templates.size() > 0 && JOptionPane.showConfirmDialog(panel, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
			for (Template template : templates) {
				templateManager.removeTemplate(template);
			}			
		}
	}
	
	/**
	 * In keyPressed, the enable states are recomputed on every key press. Enter opens the editor
	 * and is consumed, which stops the table's own Enter handling, since key listeners run before
	 * the table's key bindings.
	 */
	private final class TableKeyListener implements KeyListener {

		public void keyReleased(KeyEvent e) {
			
			switch (e.getKeyCode()) {
			case KeyEvent.VK_F12:
				
				updateCurrentCellValue();
				
				break;
			case KeyEvent.VK_CONTEXT_MENU:
				// The popup opens at the top-left corner of the selected cell, so it appears next
				// to the keyboard focus rather than at the mouse pointer.
				Point location = templateTable.getCellRect(templateTable.getSelectedRow(), templateTable.getSelectedColumn(), false).getLocation();		
				popupMenu.show(e.getComponent(), location.x, location.y);
				break;
			default:
				break;
			}
		}

		public void keyTyped(KeyEvent e) { }
		public void keyPressed(KeyEvent e) { 
			updateFromSelection();
			
			switch (e.getKeyCode()) {
			case KeyEvent.VK_ENTER:
				 editTemplate();	
				 e.consume();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Asks for one target file, remembers its folder, and confirms before overwriting an existing
	 * file. It then starts an export transaction for all selected templates and reports only
	 * failures, through a listener on that transaction.
	 */
	private void exportTemplates() {
		
		final ArrayList<Template> selectedTemplates = getSelectedTemplates();
				
		if (selectedTemplates.size() > 0) {
			
			JFileChooser fileDialog = new JFileChooser();		
			fileDialog.setDialogTitle(Translator.translate(TranslationId.TMPL_PNL_EXPORT_TEMPLATES));
			fileDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);

			fileDialog.setFileFilter(new FileFilter() {
	
				public boolean accept(File f) {
					// Directories are accepted so the user can browse into folders; only files
					// ending in .tpl are otherwise listed.
					return f.getName().endsWith(EXPORT_TEMPLATES_EXT) ||
					(f.isDirectory());
				}
	
				public String getDescription() {
					String formatName = Translator.translate(TranslationId.TMPL_PNL_EXPORT_FORMAT);
					return formatName + " (" + EXPORT_TEMPLATES_EXT + ")";
				}
			  });

			fileDialog.setMultiSelectionEnabled(false);
			
			// set the default name of the file
			File defaultFile = new File("Templates" + EXPORT_TEMPLATES_EXT);
			fileDialog.setSelectedFile(defaultFile);
			
			// set the last used folder
			String lastUsedPath = UserSettings.getInstance().getString(EXPORT_TEMPLATES_DIR);
	        if (null != lastUsedPath) {
	    	  File lastUsedFolder = new File(lastUsedPath);
	    	  fileDialog.setCurrentDirectory(lastUsedFolder);
	        }
			
	        if (JFileChooser.APPROVE_OPTION == fileDialog.showSaveDialog(panel)) {
	        	
	        	// The folder is saved as soon as the dialog is approved, even if the overwrite
	        	// question that follows is then declined.
	        	UserSettings.getInstance().setString(EXPORT_TEMPLATES_DIR, fileDialog.getCurrentDirectory().getAbsolutePath());
	        	
	        	File selectedFile = fileDialog.getSelectedFile();

				// check for overwrite
				if (selectedFile.exists()) {
					String message = Translator.translate(TranslationId.TMPL_PNL_EXPORT_CONFIRM_MSG);
					String title = Translator.translate(TranslationId.TMPL_PNL_EXPORT_CONFIRM_TITLE);
					// Only an explicit Yes overwrites. Closing the confirmation dialog cancels.
					if (JOptionPane.showConfirmDialog(panel, message, title, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
						return;
			        }
				}
				
				// The export returns a Transaction, and its result is reported through a listener;
				// the shown code treats the data of an ERROR transaction as a list of output
				// lines.
				final Transaction transaction = templateManager.exportTemplates(selectedTemplates, selectedFile);
				
				transaction.addListener(new ModelObjectListener() {

					public void modelObjectChanged(ModelObject object,
							Object property, Object value) {

						// Only ERROR produces a message, made of the translated error text
						// followed by each output line on its own line; every other status is
						// ignored.
						switch (transaction.getStatus()) {
						case ERROR:
							
							String message = Translator.translate(TranslationId.TMPL_PNL_EXPORT_ERROR) + "\n";
							
							List<String> output = (List<String>) transaction.getData();
							
							for (String string : output) {
								message+=string+"\n";
							}
							
							JOptionPane.showMessageDialog(panel, message);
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
	 * The enable states are recomputed only once a selection gesture finishes, such as the end of
	 * a drag, but fireListSelectionChanged is forwarded for every event, including intermediate
	 * ones.
	 */
	private final class TableSelectionListener implements ListSelectionListener {

		public void valueChanged(ListSelectionEvent e) {
			if (!e.getValueIsAdjusting()) {
				updateFromSelection();
			}
			fireListSelectionChanged();
		}		
	}
	
	private class TemplateActionListener implements ActionListener {

		/**
		 * Dispatches by the identity of the event source, so each action's menu-bar item, popup
		 * item and toolbar button, where one exists, share one branch.
		 */
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
						
			if (source == deleteMenuBarItem || source == deletePopupMenuItem || source == deleteTemplateButton) {
				deleteTemplates();
			} else if (source == editMenuBarItem || source == editPopupMenuItem || source == editTemplateButton) {
				editTemplate();
			} else if (source == applyMenuBarItem || source == applyPopupMenuItem) {
				 applyTemplate();
			}  else if (source == copyMenuBarItem || source == copyPopupMenuItem) {
				 copyTemplate();
			} else if (source == renameMenuBarItem || source == renamePopupMenuItem) {
				 renameTemplate();
			} else if (source == upgradeMenuBarItem || source == upgradePopupMenuItem) {
				 upgradeTemplate();
			} else if (source == exportMenuBarItem || source == exportPopupMenuItem) {
				 exportTemplates();
			} else if (source == createMenuBarItem || source == createPopupMenuItem || source == createTemplateButton) {
				// Creation is refused with an information message when the definition manager
				// reports no device types without the noParameters capability.
				if (definitionManager.getDeviceTypesWithOutCapability(DefinitionCapability.DefinitionCapabilityType.noParameters).length == 0) {
					String message = Translator.translate(TranslationId.TMPL_PNL_NO_DEF_FILES_MESSAGE);
					String title = Translator.translate(TranslationId.TMPL_PNL_NO_DEF_FILES_TITLE);
					JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				NewTemplateDialog dialog = new NewTemplateDialog(panel, templateManager, definitionManager, baselineManager);
				dialog.showDialog();
			}
		}		
	}
	
	 /**
	  * In mousePressed, the row under the pointer becomes the selection unless several rows are
	  * already selected, so a right-click keeps a multi-row selection for bulk delete or export.
	  * The popup trigger is checked on press, release and click, because platforms differ on which
	  * mouse event is the popup trigger.
	  */
	 private class PopupListener extends MouseAdapter {
		 
	     public void mousePressed(MouseEvent e) {
	    	 
	    	int row = templateTable.rowAtPoint(e.getPoint());
	    	
	    	// A row of -1 means the point is below the last row, and in that case the selection is
	    	// left unchanged.
	    	if (row >= 0 && templateTable.getSelectedRowCount() <= 1) {
	    		templateTable.setRowSelectionInterval(row, row);
	    	}
	    	 
	    	maybeShowPopup(e);
	     }
	     
	     public void mouseClicked(MouseEvent e) {
	    	 // A double left-click edits the selected template, while any other click only checks
	    	 // for the popup trigger.
	    	 if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1) {
	    		 editTemplate();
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
	 * Returns the grid panel built in build(), not this object, so that panel is what gets placed
	 * into the main window.
	 */
	@Override
	public JPanel getPanel() {
		return this.panel;
	}	

}

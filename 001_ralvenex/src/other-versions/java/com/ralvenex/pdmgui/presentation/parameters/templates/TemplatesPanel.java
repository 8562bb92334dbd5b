package com.ralvenex.pdmgui.presentation.parameters.templates;

import com.ralvenex.gui.DeviceTypeList;
import com.ralvenex.gui.FilterPanel;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.baselines.Baseline;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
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
import java.awt.Event;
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

import javax.swing.AbstractButton;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * <p>Title: TemplatesPanel</p>
 * <p>Description: The templates panel shows all available templates in a
 * table, and provides the *functionality* related to the table. (The actual
 * table is implemented in the TemplateTable).</p>
 */

public class TemplatesPanel extends PdmMainPanel
{
  /** Value set in user settings, indicating the latest used target directory
   * for exporting templates. */
  private static final String EXPORT_TEMPLATES_DIR = "com.ralvenex.pdmgui.templates.exportdir";
  /** The extension to use for template-files */
  private static final String EXPORT_TEMPLATES_EXT = ".tpl";
  
  /** Labels used in menu and toolbar */
  private static final String LABEL_DELETE = Translator.translate(TranslationId.TMPL_PNL_LABEL_DELETE);
  private static final String LABEL_EDIT = Translator.translate(TranslationId.TMPL_PNL_LABEL_EDIT);
  private static final String LABEL_COPY = Translator.translate(TranslationId.TMPL_PNL_LABEL_COPY);
  private static final String LABEL_RENAME = Translator.translate(TranslationId.TMPL_PNL_LABEL_RENAME);
  private static final String LABEL_NEW = Translator.translate(TranslationId.TMPL_PNL_LABEL_NEW);
  private static final String LABEL_UPGRADE = Translator.translate(TranslationId.TMPL_PNL_LABEL_UPGRADE);
  private static final String LABEL_FIND = Translator.translate(TranslationId.TMPL_PNL_LABEL_FIND);
  private static final String LABEL_EXPORT = Translator.translate(TranslationId.TMPL_PNL_LABEL_EXPORT);
  private static final String LABEL_APPLY = Translator.translate(TranslationId.TMPL_PNL_LABEL_APPLY);
  
  /**
   * Label for the device type entry that means no device type filter is applied.
   */
  public static final String ALL_DEVICETYPES = "(All)";
  
  // GUI
  private JPanel panel;
  private TemplateTable templateTable;
  private DeviceTypeList deviceTypeList;
  
  // Model
  private VsimManager vsimManager;
  private TemplateManager templateManager;
  private DefinitionManager definitionManager;
  private BaselineManager baselineManager;
  
  // Menu and menu items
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
  
  private TemplateActionListener templateActionListener;
  
  //Toolbar buttons
  private JButton createTemplateButton;
  private JButton deleteTemplateButton;
  private JButton editTemplateButton;
  
  /** Booked dialogs for editing templates */
  private HashMap<Template, PdmDialog> editDialogs;
  
  /** <pre>
   * Creates a new Class TemplatePanel.
   * 
   * init: Adds listeners. Updates buttons and menuItems.
   * </pre>
   * 
   * @param vsimManager the vsim manager
   * @param templateManager the template manager
   * @param baselineManager the baseline manager
   * @param definitionManager the definition manager
   */
  public TemplatesPanel(VsimManager vsimManager, 
                        TemplateManager templateManager, 
                        BaselineManager baselineManager, 
                        DefinitionManager definitionManager)
  {
    super();

    this.templateManager = templateManager;
    this.definitionManager = definitionManager;
    this.baselineManager = baselineManager;
    this.vsimManager = vsimManager;
    
    editDialogs = new HashMap<Template, PdmDialog>();
    build();
    
    // Whether a template can be deleted depends on the current baselines, so a baseline change has
    // to re-run the enable logic even when the table selection has not moved.
    baselineManager.addListener(new ModelObjectListener()
    {
      public void modelObjectChanged(ModelObject object, Object valueTag, Object changedObject)
      {
        //Baselines have changed!
        updateFromSelection();
      }
      
    });
    
    // Sets the initial enabled state of every button and menu item. With nothing selected yet,
    // only "new" and "find" stay usable.
    updateFromSelection();
  }
  
  public void enableMenu(boolean enable)
  {
    barMenu.setEnabled(enable);
  }
  
  public JTable getTable()
  {
    return templateTable;
  }
  
  public JMenu getMenu()
  {
    return barMenu;
  }
  
  /** <pre>
   * setEnabled: Enables or disables components depending on parameter.
   * 
   * param  enabled: Should components be enabled?
   * </pre>
   */
  public void setEnabled(boolean enabled)
  {
    templateTable.setEnabled(enabled);
    deviceTypeList.setEnabled(enabled);
    createTemplateButton.setEnabled(enabled);
    
    // Only the popup menu is switched wholesale here. Bar menu items and the edit and delete
    // buttons get their state from updateFromSelection below.
    for(Component menuItem : popupMenu.getComponents())
      menuItem.setEnabled(enabled);
    
    // Disabling the panel also clears the table and the device type list and turns off the bar
    // menu. Enabling it again does not repopulate them or re-enable the bar menu here.
    if (!enabled)
    {
      templateTable.removeAll();
      deviceTypeList.clear();
      barMenu.setEnabled(false);
    }
    
    // This runs after the loop that enabled every popup item, so the selection rules win again.
    // For example, "edit" stays disabled unless exactly one row is selected.
    updateFromSelection();
  }
  
  /**
   * build: Initial layout and add layout components.
   */
  private void build()
  {
    panel = new JPanel(new GridBagLayout());
   
    templateActionListener = new TemplateActionListener();
    
    //Add components
    JToolBar templateToolBar = createToolBar();
    // A grid width of 0 (REMAINDER) makes the toolbar the last cell of its row, spanning the full
    // width above the device list and the table.
    panel.add(templateToolBar, new GridBagConstraints(0,0, 0,1, 0,0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0,0));
    
    templateTable = new TemplateTable(templateManager, definitionManager);
    deviceTypeList = new DeviceTypeList(templateTable, templateManager);
    panel.add(deviceTypeList, new GridBagConstraints(0,1, 1,2, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0,0));
    
    FilterPanel filterPanel = new FilterPanel(templateTable);
    panel.add(filterPanel, new GridBagConstraints(1,1, 0,1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0,0));
    createMenus(filterPanel);
    
    // Keeps the enabled state of the buttons and menus correct after mouse and programmatic
    // selection changes, not just keyboard ones.
    templateTable.getSelectionModel().addListSelectionListener(new TableSelectionListener());
    JScrollPane scrollPane = new PdmTableScrollPane(templateTable);
    scrollPane.setPreferredSize(new Dimension(500, 400));
    // Only the table's scroll pane has nonzero weights, so it takes all extra space when the
    // window is resized.
    panel.add(scrollPane, new GridBagConstraints(1,2, 1,0, 1.0,1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0,0));
    
    PopupListener popupListener = new PopupListener();
    templateTable.addMouseListener(popupListener);
    scrollPane.addMouseListener(popupListener);
    
    templateTable.addKeyListener(new TableKeyListener());
  }
   
  /** <pre>
   * createToolbar: Creates toolbar.
   * 
   * return: JToolbar created.
   * </pre>
   */
  private JToolBar createToolBar()
  {
    JToolBar toolBar = new JToolBar();
    toolBar.setFloatable(false);
    
    //create button
    createTemplateButton = new JButton(new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/template_add.gif")));
    prepareToolbarButton(createTemplateButton, Translator.translate(TranslationId.TMPL_PNL_TOOLBAR_NEW));  
    createTemplateButton.setToolTipText(Translator.translateHelptext(TranslationId.TMPL_PNL_TOOLBAR_NEW));
    createTemplateButton.addActionListener(templateActionListener);  
    toolBar.add(createTemplateButton);
    
    //edit button
    editTemplateButton = new JButton(new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/template_edit.gif")));
    prepareToolbarButton(editTemplateButton, Translator.translate(TranslationId.TMPL_PNL_TOOLBAR_EDIT));  
    editTemplateButton.setToolTipText(Translator.translateHelptext(TranslationId.TMPL_PNL_TOOLBAR_EDIT));
    editTemplateButton.addActionListener(templateActionListener);
    toolBar.add(editTemplateButton);
    
    //delete button
    deleteTemplateButton = new JButton(new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/template_del.gif")));
    prepareToolbarButton(deleteTemplateButton, Translator.translate(TranslationId.TMPL_PNL_TOOLBAR_DELETE));  
    deleteTemplateButton.setToolTipText(Translator.translateHelptext(TranslationId.TMPL_PNL_TOOLBAR_DELETE));
    deleteTemplateButton.addActionListener(templateActionListener);  
    toolBar.add(deleteTemplateButton);
    
    return toolBar;
  }
  
  /** <pre>
   * prepareToolbarButton: Prepares a button for use in toolbar.
   * 
   * param   button: button to prepare
   * param   text: button text
   * </pre>
   */
  private void prepareToolbarButton(JButton button, String name)
  {
    button.setText(name); // Text below icon.
    button.setVerticalTextPosition(AbstractButton.BOTTOM);
    button.setHorizontalTextPosition(AbstractButton.CENTER);
    // Toolbar buttons do not take focus, so clicking one leaves keyboard focus in the table and
    // its key listener stays active.
    button.setFocusable(false);
  }
  
  /** <pre>
   * createMenus: Creates menu items.
   * </pre>
   */
  private void createMenus(final FilterPanel filterPanel)
  {
    //Create popupMenu and menuItems
    popupMenu = new JPopupMenu();
    
    createPopupMenuItem = new JMenuItem(LABEL_NEW);
    createPopupMenuItem.addActionListener(templateActionListener);
    popupMenu.add(createPopupMenuItem);
    
    editPopupMenuItem = new JMenuItem(LABEL_EDIT);
    editPopupMenuItem.addActionListener(templateActionListener);
    popupMenu.add(editPopupMenuItem);
    
    copyPopupMenuItem = new JMenuItem(LABEL_COPY);
    copyPopupMenuItem.addActionListener(templateActionListener);
    popupMenu.add(copyPopupMenuItem);
    
    renamePopupMenuItem = new JMenuItem(LABEL_RENAME);
    renamePopupMenuItem.addActionListener(templateActionListener);
    popupMenu.add(renamePopupMenuItem);

    JSeparator jSeparator1 = new JSeparator();
    popupMenu.add(jSeparator1);
    
    applyPopupMenuItem  = new JMenuItem(LABEL_APPLY);
    applyPopupMenuItem.addActionListener(templateActionListener);
    popupMenu.add(applyPopupMenuItem);
    
    JSeparator jSeparator2 = new JSeparator();
    popupMenu.add(jSeparator2);
    
    upgradePopupMenuItem = new JMenuItem(LABEL_UPGRADE);  
    upgradePopupMenuItem.addActionListener(templateActionListener);
    popupMenu.add(upgradePopupMenuItem);
    
    exportPopupMenuItem = new JMenuItem(LABEL_EXPORT);
    exportPopupMenuItem.addActionListener(templateActionListener);
    popupMenu.add(exportPopupMenuItem);
    
    JSeparator jSeparator3 = new JSeparator();
    popupMenu.add(jSeparator3);
    
    deletePopupMenuItem = new JMenuItem(LABEL_DELETE);
    deletePopupMenuItem.addActionListener(templateActionListener);  
    popupMenu.add(deletePopupMenuItem);  
      
    //Create menu for MainWindow's menuBar
    barMenu = new JMenu(Translator.translate(TranslationId.TMPL_PNL_TEMPLATE));
    // Mnemonics and accelerators are set only on the bar menu. The popup copies show labels only.
    barMenu.setMnemonic('T');
    
    //make menuItems
    createMenuBarItem = new JMenuItem(LABEL_NEW);
    createMenuBarItem.addActionListener(templateActionListener);
    createMenuBarItem.setMnemonic('N');
    createMenuBarItem.setAccelerator(KeyStroke.getKeyStroke('N', Event.CTRL_MASK));
    barMenu.add(createMenuBarItem);
    
    editMenuBarItem = new JMenuItem(LABEL_EDIT);
    editMenuBarItem.addActionListener(templateActionListener);
    editMenuBarItem.setMnemonic('E');
    // Enter and Delete are bound as plain keys with no modifier. They fire through the menu
    // whenever this menu's accelerators are active, in addition to the table's own key listener
    // for Enter.
    editMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
    barMenu.add(editMenuBarItem);
    
    copyMenuBarItem = new JMenuItem(LABEL_COPY);
    copyMenuBarItem.addActionListener(templateActionListener);
    copyMenuBarItem.setMnemonic('C');
    copyMenuBarItem.setAccelerator(KeyStroke.getKeyStroke('C', Event.CTRL_MASK));
    barMenu.add(copyMenuBarItem);
    
    renameMenuBarItem = new JMenuItem(LABEL_RENAME);
    renameMenuBarItem.addActionListener(templateActionListener);
    renameMenuBarItem.setMnemonic('R');
    renameMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
    barMenu.add(renameMenuBarItem);
    
    JSeparator jSeparator1b = new JSeparator();
    barMenu.add(jSeparator1b);
    
    applyMenuBarItem = new JMenuItem(LABEL_APPLY);
    applyMenuBarItem.addActionListener(templateActionListener);
    applyMenuBarItem.setMnemonic('A');
    barMenu.add(applyMenuBarItem);
    
    JSeparator jSeparator2b = new JSeparator();
    barMenu.add(jSeparator2b);
    
    upgradeMenuBarItem = new JMenuItem(LABEL_UPGRADE);
    upgradeMenuBarItem.addActionListener(templateActionListener);
    upgradeMenuBarItem.setMnemonic('U');
    barMenu.add(upgradeMenuBarItem);

    exportMenuBarItem = new JMenuItem(LABEL_EXPORT);
    exportMenuBarItem.addActionListener(templateActionListener);
    exportMenuBarItem.setMnemonic('X');
    barMenu.add(exportMenuBarItem);
    
    JSeparator jSeparator3b = new JSeparator();
    barMenu.add(jSeparator3b);
    
    deleteMenuBarItem = new JMenuItem(LABEL_DELETE);
    deleteMenuBarItem.addActionListener(templateActionListener);
    deleteMenuBarItem.setMnemonic('D');
    deleteMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    barMenu.add(deleteMenuBarItem);
    
    JSeparator jSeparator4b = new JSeparator();
    barMenu.add(jSeparator4b); 
    
    findMenuBarItem = new JMenuItem(LABEL_FIND);
    findMenuBarItem.setMnemonic('F');
    findMenuBarItem.setAccelerator(KeyStroke.getKeyStroke('F', Event.CTRL_MASK));
    findMenuBarItem.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        filterPanel.setFocusInSearchField();
      }
    });
    barMenu.add(findMenuBarItem);
  }
  
  /** <pre>
   * updateFromSelection: Updates buttons and menuItems depending 
   * on selectionlist in table.
   * </pre>
   */
  private void updateFromSelection()
  {
    int noOfSelectedTemplates = templateTable.getSelectedRowCount();
    boolean canDeleteTemplates = canDeleteTemplates();
    boolean hasSingleSelection = (noOfSelectedTemplates == 1);
    boolean canBeExported = canBeExported();
    boolean canBeUpgraded = canBeUpgraded();
    
    setEnabled(deletePopupMenuItem, canDeleteTemplates, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_DELETE));
    setEnabled(deleteMenuBarItem, canDeleteTemplates, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_DELETE));
    setEnabled(deleteTemplateButton, canDeleteTemplates, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_DELETE));
    
    setEnabled(editPopupMenuItem, hasSingleSelection, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_EDIT));
    setEnabled(editMenuBarItem, hasSingleSelection, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_EDIT));
    setEnabled(editTemplateButton, hasSingleSelection, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_EDIT));
    
    setEnabled(applyMenuBarItem, hasSingleSelection, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_APPLY));
    setEnabled(applyPopupMenuItem, hasSingleSelection, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_APPLY));
    setEnabled(copyMenuBarItem, hasSingleSelection, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_COPY));
    setEnabled(copyPopupMenuItem, hasSingleSelection, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_COPY));
    
    setEnabled(renameMenuBarItem, hasSingleSelection, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_RENAME));
    setEnabled(renamePopupMenuItem, hasSingleSelection, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_RENAME));
    setEnabled(exportMenuBarItem, canBeExported, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_EXPORT));
    setEnabled(exportPopupMenuItem, canBeExported, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_EXPORT));
    
    setEnabled(upgradeMenuBarItem, canBeUpgraded, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_UPGRADE));
    setEnabled(upgradePopupMenuItem, canBeUpgraded, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_UPGRADE));
  }
  
  /** <pre>
   * canDeleteTemplates: 
   * 
   * return: True if you can delete templates, i.e. if at least one line is selected and there is no line where the
   * template is the current baseline template.
   * </pre>
   */
  private boolean canDeleteTemplates()
  {
    ArrayList<Template> selectedTemplates = getSelectedTemplates();
    if (selectedTemplates.size() == 0) 
      return false;
    
    //Now check that none of the templates is the current baseline
    for (Template template : selectedTemplates)
    {
      // The baseline is looked up by device type, so this expects every selected template's device
      // type to have a baseline; a null baseline here would throw rather than allow the delete.
      Baseline baseline = baselineManager.getBaseline(template.getDeviceType());
      if (template.getName().equals(baseline.getTemplateName()))
        return false;
    }
    
    //At least one line is selected and none of the templates is the current baseline - thus you can delete templates
    return true;
  }
  
  /** <pre>
   * canBeUpgraded: 
   * 
   * return: True if a template can be upgraded. This is the case if a single template is selected and it has a definition-upgrade target
   * </pre>
   */
  private boolean canBeUpgraded()
  {
    //Get selected template. Returns if not exactly one template is selected
    if (templateTable.getSelectedRowCount() != 1)
      return false;
    Template selectedTemplate = getSelectedTemplates().get(0);
    
    //Check if a upgrade definition exists
    if (definitionManager.getPossibleUpgradeTargets(selectedTemplate.getDeviceType(), selectedTemplate.getParameterVersion()).length == 0)
      return false;
    
    //We can now upgrade
    return true;
  }
  
  /** <pre>
   * canBeExported: 
   * 
   * return: True if the templates can be exported. This is the case if one or more templates are selected 
   * and all the templates have compatible definition files
   * 
   * Note that the criteria for exporting is NOT dependent on whether also a compatible baseline file is found.
   * </pre>
   */
  private boolean canBeExported()
  {
    //Get selected template. Returns false if no tmplates are selected
    if (getSelectedTemplates().size() == 0)
      return false;
   
    //Check that all selected templates have a compatible definition file
    for (Template template : getSelectedTemplates())
      if (!definitionManager.hasCompatibleDefinition(template.getDeviceType(), template.getParameterVersion()))
        return false;
    
    return true;
  }
  
  /** <pre>
   * getSelectedTemplates: 
   * 
   * return: Returns a list of Templates. This list contains references to all templates currently 
   * selected in the table for TemplatePanel. If no templates are selected, the list will be empty.
   * </pre>
   */
  private ArrayList<Template> getSelectedTemplates()
  {
    //Get selected rows
    int[] selectedRows = templateTable.getSelectedRows();
      
    //Populate templates array
    ArrayList<Template> result = new ArrayList<Template>(selectedRows.length);
    // Rows are passed to getObjectAtRow in table order as returned by the selection model. The
    // list therefore follows the on-screen order, not the order in which rows were clicked.
    for (int i = 0; i < selectedRows.length; i++)
      result.add((Template) templateTable.getObjectAtRow(selectedRows[i]));
    
    return result;
  }
 
  /** <pre>
   * editTemplate: Opens the EditTemplateDialog.
   * </pre>
   */
  private void editTemplate()
  {
    ArrayList<Template> selectedTemplates = getSelectedTemplates();
    if (selectedTemplates.size() == 1)
    {
      Template selectedTemplate = selectedTemplates.get(0);
      // Only one edit dialog is kept per template. If that template's dialog is still showing it
      // is brought to the front instead of opening a second one, so two dialogs cannot edit the
      // same template at once.
      if (editDialogs.containsKey(selectedTemplate) && editDialogs.get(selectedTemplate).isShowing())
        editDialogs.get(selectedTemplate).requestFocus();
      else
      {
        // The entry for a dialog that is no longer showing is dropped before a new one is stored.
        // Entries are never removed when a dialog closes, so a closed dialog stays in the map
        // until its template is edited again.
        editDialogs.remove(selectedTemplate);
        PdmDialog dialog = new EditTemplateDialog(panel, selectedTemplate, templateManager, definitionManager, baselineManager); 
        editDialogs.put(selectedTemplate, dialog);
        dialog.showDialog();
      }
    }
  }
  
  /** <pre>
   * copyTemplate: Opens the RenameTemplateDialog with copy-settings.
   * </pre>
   */
  private void copyTemplate()
  {
    ArrayList<Template> selectedTemplates = getSelectedTemplates();
    if (selectedTemplates.size() == 1)
      new RenameTemplateDialog(panel, RenameTemplateDialog.Action.COPY, selectedTemplates.get(0), templateManager).showDialog();
  }
  
  /** <pre>
   * renameTemplate: Opens the RenameTemplateDialog with rename-settings.
   * </pre>
   */
  private void renameTemplate()
  {
    ArrayList<Template> selectedTemplates = getSelectedTemplates();
    if (selectedTemplates.size() == 1)
      new RenameTemplateDialog(panel, RenameTemplateDialog.Action.RENAME, selectedTemplates.get(0), templateManager).showDialog();
  }
  
  /** <pre>
   * upgradeTemplate: Opens the UpgradeTemplateDialog.
   * </pre>
   */
  private void upgradeTemplate()
  {
    ArrayList<Template> selectedTemplates = getSelectedTemplates();
    if (selectedTemplates.size() != 1) 
      return;
    
    new UpgradeTemplateDialog(panel, selectedTemplates.get(0), templateManager, definitionManager).showDialog();
  }
 
  
  /** <pre>
   * applyTemplate: Opens the ApplyTemplateDialog.
   * </pre>
   */
  private void applyTemplate()
  {
    if (getSelectedTemplates().size() != 1)
      return;
    
    new ApplyTemplateDialog(panel, vsimManager, templateManager, getSelectedTemplates().get(0)).showDialog();
  }
  
  /** <pre>
   * deleteTemplates: Asks user if he wants to delete selected templates. If yes,
   * tries to delete. If not, cancels.
   * </pre>
   */
  private void deleteTemplates()
  {
    ArrayList<Template> selectedTemplates = getSelectedTemplates();
    String message = Translator.translate(TranslationId.TMPL_PNL_DELETE_CONFIRM_MSG);
    String title = Translator.translate(TranslationId.TMPL_PNL_DELETE_CONFIRM_TITLE);
    
    // The confirmation is shown only when something is selected. Templates are removed one at a
    // time, so an earlier removal stays done even if a later one fails.
    if ( (selectedTemplates.size() > 0) && (JOptionPane.showConfirmDialog(panel, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) )
    {
      for (Template selectedTemplate : selectedTemplates)
        templateManager.removeTemplate(selectedTemplate);
    }
  }
  
  /** <pre>
   * exportTemplates: Asks user where exported file should be saved and ecports to this location if new file or 
   * overwrites if already existing.
   * </pre>
   */
  private void exportTemplates()
  {
    //Retrieve the currently selected templates
    ArrayList<Template> selectedTemplates = getSelectedTemplates();
    if (selectedTemplates.size() <= 0)
      return;
    
    //Show dialog to collect the desired target file
    JFileChooser fc = new JFileChooser();
    fc.setDialogTitle(Translator.translate(TranslationId.TMPL_PNL_EXPORT_TEMPLATES));
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fc.setFileFilter(new FileFilter() 
    {
      public boolean accept(File f) {
          // Directories must pass the filter so that the user can still browse into them. Matching
          // on the extension is case-sensitive, so a name ending in ".TPL" is hidden.
          return f.getName().endsWith(EXPORT_TEMPLATES_EXT) || f.isDirectory();
      }
      public String getDescription() 
      {
        String desc = Translator.translate(TranslationId.TMPL_PNL_EXPORT_FORMAT);
        return desc + " (" + EXPORT_TEMPLATES_EXT + ")";  
      }
    });
    fc.setMultiSelectionEnabled(false);
    // Suggests a default file name carrying the export extension. A name the user types without
    // ".tpl" is used exactly as typed and no extension is appended.
    fc.setSelectedFile(new File("Templates" + EXPORT_TEMPLATES_EXT));
    
    //note: By default, the current dir should be the directory, where templates were exported previously
    String lastUserDir = UserSettings.getInstance().getString(EXPORT_TEMPLATES_DIR);
    // No stored directory leaves the chooser on its platform default.
    if (lastUserDir != null)
      fc.setCurrentDirectory(new File(lastUserDir));
    
    //Do export, if user has chosen a valid target file
    int returnVal = fc.showSaveDialog(panel);
    if (returnVal == JFileChooser.APPROVE_OPTION) 
    {
      //Remember the chosen directory
      UserSettings.getInstance().setString(EXPORT_TEMPLATES_DIR, fc.getCurrentDirectory().getAbsolutePath());
      
      //Check if selected file already exists!
      File selectedFile = fc.getSelectedFile();
      if (selectedFile.exists())
      {
        String title = Translator.translate(TranslationId.TMPL_PNL_EXPORT_CONFIRM_TITLE);
        String msg = Translator.translate(TranslationId.TMPL_PNL_EXPORT_CONFIRM_MSG);
        // Only an explicit "Yes" continues. Closing the confirmation box cancels the export.
        if (JOptionPane.showConfirmDialog(this.panel, msg, title, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
          return;
      }

      //Do export
      final Transaction transaction = templateManager.exportTemplates(selectedTemplates, selectedFile);
      transaction.addListener(new ModelObjectListener()
      {
        public void modelObjectChanged(ModelObject object, Object valueTag, Object changedObject)
        {
          // Only the ERROR status is reported. Its data is read as a list of message strings, one
          // per line, after a translated heading; any other status is ignored.
          switch(transaction.getStatus())
          {
            case ERROR:
              String errMsg = Translator.translate(TranslationId.TMPL_PNL_EXPORT_ERROR) + "\n";
              for (String msg : (List<String>) transaction.getData())
                errMsg += msg + "\n";
              JOptionPane.showMessageDialog(panel, errMsg);
              break;
          }
        }
      });
    }
  }

  /**
   * The Class PopupListener.
   */
  private class PopupListener extends MouseAdapter
  {
    @Override
    public void mousePressed(MouseEvent e)
    {
      // On a press, the row under the pointer becomes the selection so the popup acts on that row.
      // A multi-row selection is left alone so that right-clicking does not collapse it.
      // rowAtPoint returns -1 outside any row, and that case is skipped.
      int row = templateTable.rowAtPoint(e.getPoint());
      if (row >= 0 && templateTable.getSelectedRowCount() <= 1)
        templateTable.setRowSelectionInterval(row, row);
    }
    
    @Override
    public void mouseClicked(MouseEvent e)
    {
      // A double click with the left button opens the editor. Every other click is checked as a
      // popup trigger, because platforms differ in whether the trigger comes on press, release or
      // click.
      if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1)
        editTemplate();
      else
        maybeShowPopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
      maybeShowPopup(e);
    }

    private void maybeShowPopup(MouseEvent e)
    {
      if (e.isPopupTrigger())
        popupMenu.show(e.getComponent(), e.getX(), e.getY());
    }
  }
  
  /**
   * The listener interface for receiving tableKey events.
   */
  private final class TableKeyListener implements KeyListener
  {
    public void keyTyped(KeyEvent e) {}

    
    public void keyReleased(KeyEvent e)
    {
     switch (e.getKeyCode())
     {
        case KeyEvent.VK_CONTEXT_MENU: 
          // open a popupmenu
          Point point = templateTable.getCellRect(templateTable.getSelectedRow(), templateTable.getSelectedColumn(), false).getLocation();
          popupMenu.show(e.getComponent(), (int)point.getX(), (int)point.getY()); 
          break;

        default:      
          break;
      }
    }
    
    public void keyPressed(KeyEvent e)
    {
      // Runs before the key is handled, so it reflects the selection before any selection change
      // caused by this key.
      updateFromSelection();
      
      switch (e.getKeyCode())
      {
        case KeyEvent.VK_ENTER: 
          // open an edit window
          editTemplate();
          // Consuming Enter stops the table's default Enter handling, which would otherwise move
          // the selection to the next row after the editor opens.
          e.consume();
          break;
        default:      
          break;
      }
    }
  }
  
  /**
   * The listener interface for receiving tableSelection events.
   */
  private final class TableSelectionListener implements ListSelectionListener
  {
    public void valueChanged(ListSelectionEvent e)
    {
      updateFromSelection();
    }
  }
  
  /**
   * Inner class to handle the template specific commands 
   * activated from the menus and the toolbar.
   */
  private class TemplateActionListener implements ActionListener
  {
    /** <pre>
     * actionPerformed: Does an action depending on what button was pushed.
     * 
     * param   e: Event that takes place.
     * </pre>
     */
    public void actionPerformed(ActionEvent e)
    {
      Object source = e.getSource();
      
      // Dispatch compares event sources by identity, so every button or menu item given this
      // listener must appear in one of these branches or its clicks are silently ignored.
      if (source == deleteMenuBarItem || source == deletePopupMenuItem || source == deleteTemplateButton)
        deleteTemplates();
      
      else if (source == editMenuBarItem || source == editPopupMenuItem || source == editTemplateButton)
        editTemplate();
      
      else if (source == applyMenuBarItem || source == applyPopupMenuItem)
        applyTemplate();
    
      else if (source == copyMenuBarItem || source == copyPopupMenuItem)
        copyTemplate();
      
      else if (source == renameMenuBarItem || source == renamePopupMenuItem)
        renameTemplate();
        
      else if (source == upgradeMenuBarItem || source == upgradePopupMenuItem)
        upgradeTemplate();
      
      else if (source == exportMenuBarItem || source == exportPopupMenuItem)
        exportTemplates();
    
      else if (source == createMenuBarItem || source == createPopupMenuItem || source == createTemplateButton)
      {
        // No template can be created without at least one definition file, so the user is told why
        // and the new-template dialog is never opened.
        if (definitionManager.getItems().length == 0)
        {
          // There are no definition files, so we cannot create any template. Display message to the user.
          String msg = Translator.translate(TranslationId.TMPL_PNL_NO_DEF_FILES_MESSAGE);
          String title = Translator.translate(TranslationId.TMPL_PNL_NO_DEF_FILES_TITLE);
          JOptionPane.showMessageDialog(panel, msg, title, JOptionPane.INFORMATION_MESSAGE);
          return;
        }
        new NewTemplateDialog(panel, templateManager, definitionManager, baselineManager).showDialog();
      }
    }
  }

  @Override
  public JPanel getPanel()
  {
    return panel;
  }
}

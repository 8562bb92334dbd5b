/*
 * Lets the user edit one baseline per device type: pick a device type in the left list, then tick
 * and choose software, a template and a language for it, with progress bars showing compatibility.
 * Each choice is written into a MutableBaseline working copy held by BaselineListModel, and
 * doApply hands only the copies that differ from baselineManager's current baselines back to it.
 * The combos cascade: a chosen software replaces the template list with templates compatible with
 * that software, and empties the language list unless the software's definition is translatable.
 * Combo listeners are detached whenever a combo is filled or set from code, so that only the
 * selections made along the intended paths write back into the baseline. The panel is built lazily
 * on the first getPanel call, the manager-updated hooks refill the list or combos, and the
 * advanced button switches to AdvancedBaselineDialog.
 */
package com.ralvenex.pdmgui.presentation.baselines;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.baselines.Baseline;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.conversions.ParameterConversionManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.language.Language;
import com.ralvenex.pdmgui.model.language.LanguageManager;
import com.ralvenex.pdmgui.model.packages.PackageManager;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability;
import com.ralvenex.pdmgui.model.phonebook.PhoneBookManager;
import com.ralvenex.pdmgui.model.settings.SettingsManager;
import com.ralvenex.pdmgui.model.software.Software;
import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.userfiles.UserFileManager;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.ImportListenerThread;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;
import com.ralvenex.pdmgui.presentation.packages.ImportHandling;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FancyBaselineDialog extends BaselineDialog {

  private static final long serialVersionUID = -3523973416562542230L;

  /**
   * Single-selection list whose entries are MutableBaseline objects; DeviceTypeListRenderer shows
   * only their device type.
   */
  private JList deviceTypeList;

  /**
   * Working copies being edited, one per device type; created on the first
   * definitionManagerUpdated call and refilled on each later one.
   */
  private BaselineListModel deviceTypeListModel;

  /**
   * Stays null until build runs, so getPanel uses it as the built flag; it is also the parent for
   * the import, confirmation and advanced dialogs.
   */
  private JPanel panel;

  /**
   * Tab order, filled in build and createBaselinePanel and handed to the superclass through
   * getFocusTraversal.
   */
  private FocusTraversal focusTraversal;

  private JComboBox softwareComboBox;
  private JCheckBox softwareCheckBox;
  private JButton softwareImportButton;

  private JComboBox languageComboBox;
  private JCheckBox languageCheckBox;
  private JProgressBar languageProgressBar;
  private JLabel languageCompatibilityLabel;
  private JLabel languageCompatibilityValueLabel;
  private JButton languageImportButton;

  private JComboBox templateComboBox;
  private JCheckBox templateCheckBox;
  private JProgressBar templateProgressBar;
  private JLabel templateCompatibilityLabel;
  private JLabel templateCompatibilityValueLabel;
  private JButton templateImportButton;

  /**
   * Built in build; its changes are committed in doApply together with the baselines.
   */
  private BaselineStatusPanel baselineStatusPanel;

  /**
   * These five managers are not used by this class itself, only handed to the import dialogs and
   * to AdvancedBaselineDialog; they are assigned after super returns.
   */
  private PackageManager packageManager;
  private SettingsManager settingsManager;
  private UserFileManager userFileManager;
  private PhoneBookManager phoneBookManager;
  private ParameterConversionManager parameterConversionManager;


  public FancyBaselineDialog(Component parent,
                             BaselineManager baselineManager,
                             DefinitionManager definitionManager,
                             DeviceManager deviceManager,
                             VsimManager vsimManager,
                             SoftwareManager softwareManager,
                             LanguageManager languageManager,
                             TemplateManager templateManager,
                             PackageManager packageManager,
                             SettingsManager settingsManager,
                             PhoneBookManager phoneBookManager,
                             UserFileManager userFileManager,
                             ParameterConversionManager parameterConversionManager) {

    // The two lines after this call use deviceTypeList and baselineStatusPanel, which only build
    // sets and only getPanel calls build, so the superclass constructor must already have
    // requested the panel. Because these fields have no initializers, values set during super
    // construction are kept.
    super(parent, baselineManager, definitionManager,
          deviceManager, vsimManager, softwareManager, languageManager, templateManager);

    // Pins the list's minimum width to its preferred size at this point, after the superclass has
    // had its chance to fill the model.
    deviceTypeList.setMinimumSize(deviceTypeList.getPreferredSize());

    baselineStatusPanel.setManager(settingsManager);

    // Assigned only after super, so any code running inside the superclass constructor sees these
    // as null.
    this.packageManager = packageManager;
    this.settingsManager = settingsManager;
    this.userFileManager = userFileManager;
    this.phoneBookManager = phoneBookManager;
    this.parameterConversionManager = parameterConversionManager;
  }


  /**
   * Lays out the status panel across the top, the device type list below it on the left and the
   * baseline editor on the right, then adds the dialog buttons. Runs once, from getPanel.
   */
  private void build() {

    panel = new JPanel(new GridBagLayout());
    panel.setBackground(Color.WHITE);
    panel.setBorder(BorderFactory.createEtchedBorder());

    deviceTypeList = new JList();
    deviceTypeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    deviceTypeList.setLayoutOrientation(JList.VERTICAL);
    deviceTypeList.setVisibleRowCount(-1);
    deviceTypeList.setCellRenderer(new DeviceTypeListRenderer());
    deviceTypeList.addListSelectionListener(new DeviceTypeListSelectionListener());

    baselineStatusPanel = new BaselineStatusPanel();
    panel.add(baselineStatusPanel, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                                                          GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));

    // Must exist before createBaselinePanel below, which registers its checkboxes, combos and
    // import buttons here.
    focusTraversal = new FocusTraversal();

    JScrollPane jsp = new JScrollPane(deviceTypeList);
    int row = 1;
    JPanel deviceTypePanel = new JPanel(new GridBagLayout());
    deviceTypePanel.add(new JLabel(Translator.translate(TranslationId.BL_DLG_LBL_CHOOSE_DEV_TYPE)),
                        new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                               GridBagConstraints.BOTH, new Insets(4, 4, 2, 4), 0, 0));
    row++;
    deviceTypePanel.add(jsp, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                                    GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));
    deviceTypePanel.setBackground(Color.WHITE);
    row++;
    panel.add(deviceTypePanel, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                                      GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));

    // A grid width and height of 0 is GridBagConstraints.REMAINDER, so the baseline editor takes
    // the rest of its row and column.
    panel.add(createBaselinePanel(), new GridBagConstraints(1, 0, 0, 0, 1.0, 1.0, GridBagConstraints.NORTH,
                                                            GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));

    setResizable(false);

    JButton advancedModeButton = new JButton(Translator.translate(TranslationId.BL_DLG_BTN_ADVANCED));
    advancedModeButton.addActionListener(new AdvancedModeButtonListener());

    addCustomComponentToButtonPanel(advancedModeButton);

    // Registered after the baseline editor's components, so tab order runs software, language and
    // template controls first, then the device list and this button.
    focusTraversal.addNextComponent(deviceTypeList);
    focusTraversal.addNextComponent(advancedModeButton);

    addDefaultDialogButton(PdmDialog.DialogButton.OK);
    addDialogButton(PdmDialog.DialogButton.CANCEL);
  }


  /**
   * Builds three sub-panels, each with a checkbox, a combo and an import button, and stacks them
   * top to bottom as software, template, language with separators between them; language and
   * template also get a compatibility bar and a percentage label.
   */
  private JPanel createBaselinePanel() {

    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBackground(Color.WHITE);
    // One listener instance serves all three import buttons; it tells them apart by event source.
    ImportButtonActionListener importButtonActionListener = new ImportButtonActionListener();

    softwareComboBox = new JComboBox();
    // Combos start disabled; updateBaseLinePanel and the checkbox listeners enable them according
    // to the checkbox state.
    softwareComboBox.setEnabled(false);
    softwareComboBox.addActionListener(new SoftwareComboListener());

    softwareCheckBox = new JCheckBox(Translator.translate(TranslationId.BL_DLG_LBL_INCLUDE_SOFTWARE));
    softwareCheckBox.setBackground(Color.WHITE);
    softwareCheckBox.addActionListener(new SoftwareCheckBoxListener());

    softwareImportButton = new JButton(Translator.translate(TranslationId.BL_DLG_BTN_IMPORT_SOFTWARE));
    softwareImportButton.addActionListener(importButtonActionListener);

    focusTraversal.addNextComponent(softwareCheckBox);
    focusTraversal.addNextComponent(softwareComboBox);
    focusTraversal.addNextComponent(softwareImportButton);

    JPanel softwarePanel = new JPanel(new GridBagLayout());
    softwarePanel.setBackground(Color.WHITE);

    softwarePanel.add(softwareCheckBox, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                               GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
    softwarePanel.add(softwareComboBox, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                                                               GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0,
                                                               0));
    softwarePanel.add(softwareImportButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                                   GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));

    languageComboBox = new JComboBox();
    languageComboBox.setEnabled(false);
    languageComboBox.addActionListener(new LanguageComboBoxListener());
    languageCheckBox = new JCheckBox(Translator.translate(TranslationId.BL_DLG_LBL_INCLUDE_LANGUAGE));
    languageCheckBox.setBackground(Color.WHITE);
    languageCheckBox.addActionListener(new LanguageCheckBoxListener());
    languageCompatibilityLabel = new JLabel(Translator.translate(TranslationId.BL_DLG_LBL_LANGUAGE_COMPAT));
    // Placeholder text until updateLanguageProgressBar writes the real percentage.
    languageCompatibilityValueLabel = new JLabel("0%");
    languageProgressBar = new JProgressBar();
    languageImportButton = new JButton(Translator.translate(TranslationId.BL_DLG_BTN_IMPORT_LANGUAGE));
    languageImportButton.addActionListener(importButtonActionListener);

    focusTraversal.addNextComponent(languageCheckBox);
    focusTraversal.addNextComponent(languageComboBox);
    focusTraversal.addNextComponent(languageImportButton);

    JPanel languagePanel = new JPanel(new GridBagLayout());
    languagePanel.setBackground(Color.WHITE);
    languagePanel.add(languageCheckBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                               GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
    languagePanel.add(languageComboBox, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                               GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0,
                                                               0));
    languagePanel.add(languageImportButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                                   GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
    languagePanel.add(languageCompatibilityLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                                                         GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0,
                                                                         0));
    languagePanel.add(languageProgressBar, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                                  GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0,
                                                                  0));
    languagePanel.add(languageCompatibilityValueLabel, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                                                                              GridBagConstraints.WEST,
                                                                              GridBagConstraints.NONE,
                                                                              new Insets(4, 4, 4, 4), 0, 0));

    templateComboBox = new JComboBox();
    templateComboBox.setEnabled(false);
    templateComboBox.addActionListener(new TemplateComboBoxListener());
    templateCheckBox = new JCheckBox(Translator.translate(TranslationId.BL_DLG_LBL_INCLUDE_TEMPLATE));
    templateCheckBox.setBackground(Color.WHITE);
    templateCheckBox.addActionListener(new TemplateCheckBoxListener());
    templateCompatibilityLabel = new JLabel(Translator.translate(TranslationId.BL_DLG_LBL_TEMPLATE_COMPAT));
    templateCompatibilityValueLabel = new JLabel("0%");
    templateProgressBar = new JProgressBar();
    templateImportButton = new JButton(Translator.translate(TranslationId.BL_DLG_BTN_IMPORT_TEMPLATE));
    templateImportButton.addActionListener(importButtonActionListener);

    focusTraversal.addNextComponent(templateCheckBox);
    focusTraversal.addNextComponent(templateComboBox);
    focusTraversal.addNextComponent(templateImportButton);

    JPanel templatePanel = new JPanel(new GridBagLayout());
    templatePanel.setBackground(Color.WHITE);
    templatePanel.add(templateCheckBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                               GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
    templatePanel.add(templateComboBox, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                               GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0,
                                                               0));
    templatePanel.add(templateImportButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                                   GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
    templatePanel.add(templateCompatibilityLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                                                         GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0,
                                                                         0));
    templatePanel.add(templateProgressBar, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                                  GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0,
                                                                  0));
    templatePanel.add(templateCompatibilityValueLabel, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                                                                              GridBagConstraints.WEST,
                                                                              GridBagConstraints.NONE,
                                                                              new Insets(4, 4, 4, 4), 0, 0));

    // Rows on this panel run 0 to 5: heading, software, separator, template, separator, language.
    int row = 0;
    panel.add(new JLabel(Translator.translate(TranslationId.BL_DLG_LBL_EDIT_BASELINE_PROPS)),
              new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                     new Insets(0, 4, 4, 4), 0, 0));

    row++;
    panel.add(softwarePanel, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                                                    GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));

    JSeparator jSeparator = new JSeparator();
    row++;
    panel.add(jSeparator, new GridBagConstraints(0, row, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH,
                                                 GridBagConstraints.HORIZONTAL, new Insets(4, 10, 4, 4), 0, 0));

    row++;
    panel.add(templatePanel, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                                                    GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));

    jSeparator = new JSeparator();
    row++;
    panel.add(jSeparator, new GridBagConstraints(0, row, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH,
                                                 GridBagConstraints.HORIZONTAL, new Insets(4, 10, 4, 4), 0, 0));

    row++;
    panel.add(languagePanel, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                                                    GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));

    return panel;
  }


  /**
   * Loads a baseline's choices into the editor when the device type selection changes. Each
   * combo's listeners are taken off while it is refilled and set, so loading does not write the
   * values straight back into the baseline through the combo listeners.
   */
  private void updateBaseLinePanel(MutableBaseline baseline) {

    ActionListener[] tmpListeners;

    String deviceType = baseline.getDeviceType();

    // Software goes first because updateLanguageCombo and updateTemplateCombo filter their lists
    // by the software returned from getSelectedSoftware.
    tmpListeners = removeListeners(softwareComboBox);
    updateSoftwareCombo(deviceType);
    // setSelected on a checkbox fires no ActionEvent, so the checkbox listeners stay attached
    // here.
    softwareCheckBox.setSelected(baseline.hasSoftware());
    softwareComboBox.setEnabled(baseline.hasSoftware());
    if (baseline.hasSoftware()) {
      Software software = softwareManager.getSoftwareFilename(baseline.getSoftware());
      softwareComboBox.setSelectedItem(software);
    }

    addListeners(softwareComboBox, tmpListeners);

    tmpListeners = removeListeners(languageComboBox);
    updateLanguageCombo(deviceType);
    languageCheckBox.setSelected(baseline.hasLanguage());
    languageComboBox.setEnabled(baseline.hasLanguage());
    // Called again after the checkbox is set, because updateLanguageCombo computed the bar from
    // the checkbox state before this method changed it.
    updateLanguageProgressBar(deviceType);

    addListeners(languageComboBox, tmpListeners);

    tmpListeners = removeListeners(templateComboBox);
    updateTemplateCombo(deviceType);
    templateCheckBox.setSelected(baseline.hasTemplate());
    templateComboBox.setEnabled(baseline.hasTemplate());
    // Same reason as for the language bar: recomputed after the template checkbox takes the
    // baseline's value.
    updateTemplateProgressBar(getSelectedTemplate());

    addListeners(templateComboBox, tmpListeners);

    repack();
  }


  /**
   * A null array is accepted and ignored; otherwise listeners are added in array order.
   */
  private void addListeners(JComboBox comboBox, ActionListener[] listeners) {

    if (listeners == null) {
      return;
    }

    for (ActionListener listener : listeners) {
      comboBox.addActionListener(listener);
    }
  }


  /**
   * Removes and returns every action listener. Re-adding the returned array in order through
   * addListeners restores their original relative order. Nested calls are harmless: an inner call
   * on an already stripped combo gets and re-adds an empty array.
   */
  private ActionListener[] removeListeners(JComboBox comboBox) {

    ActionListener[] tmpListeners = comboBox.getActionListeners();

    for (ActionListener listener : tmpListeners) {
      comboBox.removeActionListener(listener);
    }

    return tmpListeners;
  }


  /**
   * Reads the working copy for the current list index; with no selection the index is -1, and the
   * result then depends on BaselineListModel.getBaselineAt.
   */
  private MutableBaseline getSelectedBaseline() {

    MutableBaseline tmpBaseline = deviceTypeListModel.getBaselineAt(deviceTypeList.getSelectedIndex());

    if (tmpBaseline != null) {
      return tmpBaseline;
    } else {
      return null;
    }
  }


  private String getSelectedDeviceType() {

    MutableBaseline selectedBaseline = getSelectedBaseline();

    if (selectedBaseline != null) {
      return selectedBaseline.getDeviceType();
    } else {
      return null;
    }
  }


  /**
   * Returns the software filename only when the checkbox is ticked and an item is chosen,
   * otherwise null. Several methods use a non-null result to mean "software is chosen", which
   * forces compatibility to 100%.
   */
  private String getSelectedSoftware() {

    if (softwareCheckBox.isSelected() && (softwareComboBox.getSelectedItem() != null)) {
      return ((Software) softwareComboBox.getSelectedItem()).getFilename();
    } else {
      return null;
    }
  }


  private String getSelectedLanguage() {

    if (languageCheckBox.isSelected() && (languageComboBox.getSelectedItem() != null)) {
      return ((Language) languageComboBox.getSelectedItem()).getFilename();
    } else {
      return null;
    }
  }


  /**
   * Returns the template's name, not a filename, since templates are looked up by name in
   * templateManager.
   */
  private String getSelectedTemplate() {

    if (templateCheckBox.isSelected() && (templateComboBox.getSelectedItem() != null)) {
      return ((Template) templateComboBox.getSelectedItem()).getName();
    } else {
      return null;
    }
  }


  /**
   * Commits only baselines that differ from the manager's copies; with no edits an empty array is
   * still passed to setBaselines. The status panel is committed afterwards and the dialog closes
   * either way.
   */
  @Override
  public void doApply() {

    Set<Baseline> baselinesToCommit = getModifiedBaselines();

    baselineManager.setBaselines(baselinesToCommit.toArray(new Baseline[0]));
    baselineStatusPanel.commitChanges();

    closeDialog();
  }


  /**
   * Compares each working copy with baselineManager's current baseline for the same device type by
   * identical. Example: three device types where only the second had its template changed give a
   * set holding just that one baseline. Also used by the advanced button to detect unsaved edits.
   */
  private Set<Baseline> getModifiedBaselines() {

    Set<Baseline> baselinesToCommit = new HashSet<Baseline>();

    for (MutableBaseline editBaseline : deviceTypeListModel.getBaselines()) {
      Baseline originalBaseline = baselineManager.getBaseline(editBaseline.getDeviceType());
      // Assumes baselineManager returns a baseline for every device type in the model, since
      // originalBaseline is dereferenced unchecked.
      if (!originalBaseline.identical(editBaseline.getBaseline())) {
        baselinesToCommit.add(editBaseline.getBaseline());
      }
    }

    return baselinesToCommit;
  }


  /**
   * Rebuilds the list with one working copy per device type known to definitionManager, then
   * restores the earlier selection or falls back to the first row.
   */
  @Override
  protected void definitionManagerUpdated() {

    // This hook can run before the model exists, so the model is created and attached on its first
    // call.
    if (deviceTypeListModel == null) {
      deviceTypeListModel = new BaselineListModel();
      deviceTypeList.setModel(deviceTypeListModel);
    }

    deviceTypeListModel.clear();

    Object selectedBaseline = deviceTypeList.getSelectedValue();

    for (String deviceType : definitionManager.getDeviceTypes()) {
      deviceTypeListModel.addBaseline(baselineManager.getBaseline(deviceType));
    }

    // setSelectedValue matches by equals and scrolls to the row; either branch fires
    // DeviceTypeListSelectionListener, which loads that baseline into the editor.
    if (selectedBaseline != null) {
      deviceTypeList.setSelectedValue(selectedBaseline, true);
    } else if (deviceTypeList.getModel().getSize() > 0) {
      deviceTypeList.setSelectedIndex(0);
    }
  }


  /**
   * Refills the software list when the manager's content changes. updateComboBox detaches the
   * combo listeners while refilling, so the language and template lists are not refreshed by this
   * hook.
   */
  @Override
  protected void softwareManagerUpdated() {

    String deviceType = getSelectedDeviceType();

    if (deviceType == null) {
      return;
    }

    updateSoftwareCombo(deviceType);
  }


  @Override
  protected void languageManagerUpdated() {

    String deviceType = getSelectedDeviceType();

    if (deviceType == null) {
      return;
    }

    updateLanguageCombo(deviceType);
  }


  @Override
  protected void templateManagerUpdated() {

    String deviceType = getSelectedDeviceType();

    if (deviceType == null) {
      return;
    }

    updateTemplateCombo(deviceType);
  }


  @Override
  protected FocusTraversal getFocusTraversal() {
    return focusTraversal;
  }


  /**
   * Builds the panel on first call only; later calls return the same panel.
   */
  @Override
  protected JPanel getPanel() {

    if (panel == null) {
      build();
    }

    return panel;
  }


  private void updateSoftwareCombo(String deviceType) {

    Software[] softwares = softwareManager.getSoftwaresForDeviceType(deviceType);

    updateComboBox(softwareComboBox, softwareCheckBox, softwares);
  }


  /**
   * Fills the language combo for the device type. When software is chosen and no compatible
   * definition exists for its device type and short parameter version, or that definition lacks
   * the translatable capability, no languages are offered.
   */
  private void updateLanguageCombo(String deviceType) {

    Language[] languages = languageManager.getLanguagesForDeviceType(deviceType);

    Software software = softwareManager.getSoftwareFilename(getSelectedSoftware());
    if (software != null) {
      DefinitionFile definition = definitionManager.getCompatibleDefinition(software.getDeviceType(),
                                                                             software.getShortParameterVersion());
      // languages are only offered if the definition of the selected software is translatable
      if (definition == null
          || !definition.hasCapability(DefinitionCapability.DefinitionCapabilityType.translatable)) {
        languages = new Language[0];
      }
    }

    // The bar is updated right after refilling, so it reflects the newly selected language and the
    // current checkbox.
    updateComboBox(languageComboBox, languageCheckBox, languages);
    updateLanguageProgressBar(deviceType);

    // With no languages, updateComboBox has already disabled and unticked the checkbox; here the
    // combo and its labels are disabled too.
    if (languages.length == 0) {
      languageComboBox.setEnabled(false);
      languageCompatibilityLabel.setEnabled(false);
      languageCompatibilityValueLabel.setEnabled(false);
    } else {
      // Preselects the baseline's own language. Unless the caller detached them, setSelectedItem
      // notifies the combo's listeners, so LanguageComboBoxListener then writes the choice into
      // the selected baseline. If the combo is left without a selection, the first language is
      // taken.
      Language language = languageManager.getLanguageFromFilename(getSelectedBaseline().getLanguageFilename());
      languageComboBox.setSelectedItem(language);
      if (languageComboBox.getSelectedIndex() == -1) {
        languageComboBox.setSelectedIndex(0);
      }
    }
  }


  /**
   * Fills the template combo: all templates for the device type, or, when software is chosen, only
   * those templates compatible with that software's device type and short parameter version, which
   * replace the first list entirely.
   */
  private void updateTemplateCombo(String deviceType) {

    Template[] templates = templateManager.getTemplatesForDeviceType(deviceType);

    Software software = softwareManager.getSoftwareFilename(getSelectedSoftware());
    if (software != null) {
      templates = templateManager.getCompatibleTemplates(software.getDeviceType(),
                                                         software.getShortParameterVersion());
    }

    updateComboBox(templateComboBox, templateCheckBox, templates);
    updateTemplateProgressBar(getSelectedTemplate());

    if (templates.length == 0) {
      templateComboBox.setEnabled(false);
      templateCompatibilityLabel.setEnabled(false);
      templateCompatibilityValueLabel.setEnabled(false);
    } else {
      // Preselects the baseline's template by name; as for languages, this triggers
      // TemplateComboBoxListener when listeners are attached, and an empty selection falls back to
      // the first entry.
      Template template = templateManager.getTemplate(getSelectedBaseline().getTemplateName());
      templateComboBox.setSelectedItem(template);
      if (templateComboBox.getSelectedIndex() == -1) {
        templateComboBox.setSelectedIndex(0);
      }
    }
  }


  /**
   * Replaces a combo's items and keeps the checkbox consistent with them; listeners are detached
   * throughout so the clearing and re-adding fire nothing.
   */
  private void updateComboBox(JComboBox comboBox, JCheckBox checkBox, Object[] items) {

    ActionListener[] tmpListeners = removeListeners(comboBox);

    Object selectedItem = comboBox.getSelectedItem();
    comboBox.removeAllItems();

    // An empty list disables and unticks the checkbox, so the getSelected methods return null for
    // that part.
    boolean hasItems = items.length > 0;
    checkBox.setEnabled(hasItems);
    if (!hasItems) {
      checkBox.setSelected(false);
    }

    for (Object item : items) {
      comboBox.addItem(item);
    }

    // Example: the combo had nothing selected and the new items are [A, B], so A is chosen. If a
    // previous item exists it is selected again; in a non-editable combo an item that is no longer
    // listed leaves the current selection unchanged.
    if (selectedItem == null && hasItems) {
      comboBox.setSelectedIndex(0);
    } else if (selectedItem != null) {
      comboBox.setSelectedItem(selectedItem);
    }

    addListeners(comboBox, tmpListeners);
  }


  /**
   * Example: ticked, no software chosen, calculateLanguageCompatibility returns 0.876, so the
   * value is 87.6 and the cast truncates it to 87 on the bar and "87%" on the label. Unticked
   * always shows 0.
   */
  private void updateLanguageProgressBar(String deviceType) {

    double compatibility = 0.0;

    if (languageCheckBox.isSelected()) {
      if (getSelectedSoftware() != null) {
        compatibility = 100.0;
      } else if (deviceType != null) {
        compatibility = calculateLanguageCompatibility(deviceType) * 100.0;
      }
    }

    languageProgressBar.setValue((int) compatibility);
    languageCompatibilityValueLabel.setText((int) compatibility + "%");
  }


  /**
   * Looks the template up by name; 0% unless the checkbox is ticked and the template exists, 100%
   * when software is chosen, otherwise the superclass's compatibility fraction times 100,
   * truncated.
   */
  private void updateTemplateProgressBar(String templateName) {

    Template template = templateManager.getTemplate(templateName);

    double compatibility = 0.0;

    if (templateCheckBox.isSelected() && template != null) {
      if (getSelectedSoftware() != null) {
        compatibility = 100.0;
      } else {
        compatibility = calculateTemplateCompatibility(template) * 100.0;
      }
    }

    templateProgressBar.setValue((int) compatibility);
    templateCompatibilityValueLabel.setText((int) compatibility + "%");
  }


  /**
   * Shows each entry by its device type; every list entry must be a MutableBaseline or the cast
   * fails.
   */
  private class DeviceTypeListRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = -7487363323390383496L;

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {

      return super.getListCellRendererComponent(list, ((MutableBaseline) value).getDeviceType(), index, isSelected,
                                                cellHasFocus);
    }
  }


  /**
   * Loads the newly selected baseline into the editor; events with no resolved baseline are
   * ignored.
   */
  private class DeviceTypeListSelectionListener implements ListSelectionListener {

    @Override
    public void valueChanged(ListSelectionEvent e) {

      MutableBaseline selectedBaseline = getSelectedBaseline();

      if (selectedBaseline == null) {
        return;
      }

      updateBaseLinePanel(selectedBaseline);
    }
  }


  /**
   * Handles ticking or unticking software: refills and enables or disables the combo, records the
   * software on the baseline, then refreshes the language and template lists, whose contents
   * depend on the software.
   */
  private class SoftwareCheckBoxListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {

      String deviceType = getSelectedDeviceType();

      if (deviceType == null) {
        softwareComboBox.setEnabled(false);
        return;
      }

      updateSoftwareCombo(deviceType);

      if (softwareCheckBox.isSelected()) {
        softwareComboBox.setEnabled(true);
      } else {
        softwareComboBox.setEnabled(false);
      }

      // Unticking records null, because getSelectedSoftware returns null for an unticked box.
      getSelectedBaseline().setSoftware(getSelectedSoftware());

      updateLanguageCombo(deviceType);
      updateTemplateCombo(deviceType);
    }
  }


  /**
   * Refills languages, enables or disables the language controls, then records the language, which
   * is null when unticked.
   */
  private class LanguageCheckBoxListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {

      String deviceType = getSelectedDeviceType();

      if (deviceType == null) {
        languageComboBox.setEnabled(false);
        return;
      }

      updateLanguageCombo(deviceType);

      boolean selected = languageCheckBox.isSelected();

      languageComboBox.setEnabled(selected);
      languageCompatibilityLabel.setEnabled(selected);
      languageProgressBar.setEnabled(selected);
      languageCompatibilityValueLabel.setEnabled(selected);

      getSelectedBaseline().setLanguage(getSelectedLanguage());
    }
  }


  /**
   * Refills templates and enables or disables the template controls. The baseline's template
   * changes through TemplateComboBoxListener, which the setSelectedItem call in
   * updateTemplateCombo fires when templates are available.
   */
  private class TemplateCheckBoxListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {

      String deviceType = getSelectedDeviceType();

      if (deviceType == null) {
        templateComboBox.setEnabled(false);
        return;
      }

      updateTemplateCombo(deviceType);

      boolean selected = templateCheckBox.isSelected();

      templateComboBox.setEnabled(selected);
      templateCompatibilityLabel.setEnabled(selected);
      templateProgressBar.setEnabled(selected);
      templateCompatibilityValueLabel.setEnabled(selected);
    }
  }


  /**
   * A user's software choice refreshes the dependent language and template lists before it is
   * recorded on the baseline.
   */
  private class SoftwareComboListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {

      String deviceType = getSelectedDeviceType();

      if (deviceType == null) {
        return; //no update needed
      }

      updateLanguageCombo(deviceType);
      updateTemplateCombo(deviceType);

      getSelectedBaseline().setSoftware(getSelectedSoftware());
    }
  }


  /**
   * Updates the language bar and records the chosen language, or null when the checkbox is
   * unticked.
   */
  private class LanguageComboBoxListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {

      String deviceType = getSelectedDeviceType();

      updateLanguageProgressBar(deviceType);

      getSelectedBaseline().setLanguage(getSelectedLanguage());
    }
  }


  private class TemplateComboBoxListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {

      String templateName = getSelectedTemplate();

      updateTemplateProgressBar(templateName); //template progressbar shows the compatibility of the selected template (name)

      getSelectedBaseline().setTemplate(templateName);
    }
  }


  /**
   * Opens the import dialog that matches the clicked button; a transaction that carries data gets
   * an ImportListenerThread attached, with this dialog's panel as its parent.
   */
  private class ImportButtonActionListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {

      Transaction trs;

      if (e.getSource() == softwareImportButton) {
        trs = FileImportDialog.importSoftwareFiles(panel, softwareManager, packageManager);
      } else if (e.getSource() == languageImportButton) {
        trs = FileImportDialog.importLanguageFiles(panel, languageManager);
      } else if (e.getSource() == templateImportButton) {
        trs = ImportHandling.showImportTemplateDialog(panel, templateManager);
      } else {
        return;
      }

      if (trs.getData() != null) {
        trs.addListener(new ImportListenerThread(panel));
      }
    }
  }


  private class AdvancedModeButtonListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {

      // Asks for confirmation only when some working copy differs from baselineManager; any answer
      // other than Yes keeps this dialog open.
      if (getModifiedBaselines().size() > 0) {
        int choice = JOptionPane.showConfirmDialog(panel,
                Translator.translate(TranslationId.BL_DLG_UNSAVED_CHANGES_MSG),
                Translator.translate(TranslationId.BL_DLG_UNSAVED_CHANGES_HDR),
                JOptionPane.YES_NO_OPTION);

        if (choice != JOptionPane.YES_OPTION) {
          return;
        }
      }

      // doApply is not called on this path, so pending edits are not written to baselineManager
      // before the advanced dialog opens.
      closeDialog();

      // The advanced dialog gets the same managers, including the five stored only for this
      // purpose.
      new AdvancedBaselineDialog(panel, baselineManager, definitionManager, softwareManager,
              languageManager, templateManager, vsimManager, deviceManager,
              settingsManager, packageManager, phoneBookManager, userFileManager,
              parameterConversionManager).showDialog();
    }
  }
}

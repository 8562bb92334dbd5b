/*
 * Lets the user view and change which parameters a stored template holds, and their values, for
 * the template's device type. The GUI is built lazily by getPanel(), which creates every widget
 * field. The constructor then fills the read-only header and starts an asynchronous chain:
 * readTemplateDef loads a parameter definition tree into rootBranch, and only when that completes
 * does readTemplateParameters load the template's stored values into the ParametersPanel. The
 * pre-selection combo box and the parameter table keep each other in step through listeners. On
 * OK, doApply saves the selected parameters through the template manager and closes once the save
 * transaction reports DONE; the device type's baseline template is shown read-only.
 */
package com.ralvenex.pdmgui.presentation.parameters.templates;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.baselines.Baseline;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.parameters.ParameterTreeBranch;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.parameters.HelpRequestListener;
import com.ralvenex.pdmgui.presentation.parameters.ParametersPanel;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Dialog for editing a template from the model.
 */
public class EditTemplateDialog extends PdmDialog {

    private static final long serialVersionUID = -3695982250188687185L;

    /**
     * An enumeration for handling the combo box with parameter pre-selection modes.
     */
    private enum ParameterSelection { 

        /**
         * Each constant's display text is translated once, when the enum class is initialised, and
         * toString returns it so the combo box shows translated text; the combo action listener
         * switches on the constant itself, so the wording can change without affecting behaviour.
         */
        NONE(Translator.translate(TranslationId.EDIT_TMPL_DLG_ENUM_NO)),
        CUSTOM(Translator.translate(TranslationId.EDIT_TMPL_DLG_ENUM_CUSTOM)),
        NON_DEFAULT(Translator.translate(TranslationId.EDIT_TMPL_DLG_ENUM_NON_DEFAULT)),
        ALL(Translator.translate(TranslationId.EDIT_TMPL_DLG_ENUM_ALL));
        
        private String displayString;

        ParameterSelection(String displayString) {
            this.displayString = displayString;
        }
        
        @Override
        public String toString() {
            return displayString;
        }
    };

    /** Dialog title text. */
    private static final String TITLE = Translator.translate(TranslationId.EDIT_TMPL_DLG_TITLE);

    private TemplateManager templateManager;
    private DefinitionManager definitionManager;
    private BaselineManager baselineManager;
    /**
     * Root of the parameter definition tree; null from the start of readTemplateDef() until the
     * definition transaction reports DONE, and doApply() treats null as nothing to save.
     */
    private ParameterTreeBranch rootBranch;
    private ParametersPanel parameterPanel;
    private Template template;
    private JPanel panel;
    private JLabel parmLabel;
    private JTextField deviceTypeField;
    private JTextField versionField;
    private JComboBox preSelectionComboBox;
    private JLabel preSelectionLabel;
    /**
     * Built in build() with the parameter panel's order first and the pre-selection combo box
     * last; returned by getFocusTraversal().
     */
    private FocusTraversal focusPolicy;
    /**
     * When true, loaded template values are merged with the definition tree so parameters new to
     * the definition also end up selected, and the pre-selection controls are shown.
     */
    private boolean selectAllParameters;
    /**
     * Besides choosing the full definition for hash versions in readTemplateDef(), this makes
     * Cancel remove the template from the template manager.
     */
    private boolean openedFromVsim;
    
    /**
     * Creates an instance.
     * 
     * @param parent
     *            frame that owns the dialog
     * @param template
     *            the template to be edited
     * @param templateManager
     *            the manager for the template
     * @param definitionManager
     *            the manager for the parameter definition
     * @param baselineManager
     *            the manager for the current baseline
     * @param selectAllParameters
     *            if {@code true} all parameter on the new template will be selected
     * @param openedFromVsim
     *            {@code true} if the dialog is opened from VirtualSim, {@code false} if it is opened from an edit table
     */
    public EditTemplateDialog(Component parent, Template template, TemplateManager templateManager, DefinitionManager definitionManager,
            BaselineManager baselineManager, boolean selectAllParameters, boolean openedFromVsim) {
        // The widget fields used below are created by build(), reached through getPanel(), and
        // this constructor relies on them existing once super returns; none of those fields has an
        // initializer, so Java does not reset them after the super constructor, and adding one
        // such as = null would lose the built widgets. With MULTIPLE_EDIT_WINDOWS set the dialog
        // gets no owner, and MODAL_EDIT_WINDOWS decides modality.
        super(Config.isSet(SystemSetting.MULTIPLE_EDIT_WINDOWS) ? null : parent,  TITLE + " " + template.getName(),
                Config.isSet(SystemSetting.MODAL_EDIT_WINDOWS));
        // These assignments run only after the super constructor, so listeners created in build()
        // may read these fields only when their events fire, not while the GUI is being built.
        this.templateManager = templateManager;
        this.definitionManager = definitionManager;
        this.baselineManager = baselineManager;
        this.template = template;
        this.selectAllParameters = selectAllParameters;
        this.openedFromVsim = openedFromVsim;
        deviceTypeField.setText(template.getDeviceType());
        // A parameter version that is a hash is not shown at all: its label and field are hidden
        // rather than left blank.
        if(ParameterVersion.isHash(template.getParameterVersion())) {
            parmLabel.setVisible(false);
            versionField.setVisible(false);                        
        } else {
            versionField.setText(template.getParameterVersion());
        }
        
        // Disable OK button, show message if this is the baseline
        Baseline baseline = baselineManager.getBaseline(template.getDeviceType());
        // The baseline template is view-only: besides disabling the combo and OK here,
        // readTemplateDef() marks the tree read-only once it loads, and doApply() closes without
        // saving for it.
        if (baseline != null && baseline.hasTemplate() &&
                baseline.getTemplateName().equals(template.getName())) {
            preSelectionComboBox.setEnabled(false);
            enableDialogButton(DialogButton.OK, false);
            JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.EDIT_TMPL_DLG_BASELINE_RO));
        }
        
        // Starts the asynchronous load; the constructor returns before the tree or values arrive,
        // so the table is filled later from transaction listeners.
        readTemplateDef();
        
        // The pre-selection controls start hidden in build(); they appear only in select-all mode
        // or when SHOW_PRESELECT_PARAMETERS is on, and the table listener refreshes the combo only
        // while it is visible.
        if (selectAllParameters || Config.isSet(SystemSetting.SHOW_PRESELECT_PARAMETERS)) {
            preSelectionLabel.setVisible(true);
            preSelectionComboBox.setVisible(true);
        }
    }
    
    
    /**
     * Creates an instance. Same as calling {@link #EditTemplateDialog(Component, Template, TemplateManager, DefinitionManager, BaselineManager, boolean, boolean)}
     * with selectAllParameters and openedFromVsim equal to {@code false}. 
     * 
     * @param parent
     *            frame that owns the dialog
     * @param template
     *            the template to be edited
     * @param templateManager
     *            the manager for the template
     * @param definitionManager
     *            the manager for the parameter definition
     * @param baselineManager
     *            the manager for the current baseline
     */
    public EditTemplateDialog(Component parent, Template template, TemplateManager templateManager, DefinitionManager definitionManager,
            BaselineManager baselineManager) {
        // Plain edit from an edit table: no forced selection, and Cancel leaves the template in
        // place.
        this(parent, template, templateManager, definitionManager, baselineManager, false, false);
    }


    /**
     * Updates the pre-select combo box after a parameter selection has changed.
     * This is to make sure that the combo box shows the correct setting.
     */
    private void updatePreSelectionCombo() {
        // Checks run in a fixed order: none selected, then only non-default selected, then all
        // selected, with CUSTOM as the fallback; a selection that passes both the non-default and
        // the all test shows NON_DEFAULT because that test comes first.
        if (rootBranch.isNoParametersSelected()) {
            preSelectionComboBox.setSelectedItem(ParameterSelection.NONE);
        } else {
            if (rootBranch.isOnlyNonDefaultParametersSelected()) {
                preSelectionComboBox.setSelectedItem(ParameterSelection.NON_DEFAULT);
            } else {
                if (rootBranch.isAllParametersSelected()) {
                    preSelectionComboBox.setSelectedItem(ParameterSelection.ALL);
                } else {
                    preSelectionComboBox.setSelectedItem(ParameterSelection.CUSTOM);
                }
            }
        }
    }
    
 
    /**
     * Initiates reading of the parameter definition from the model.
     */
    private void readTemplateDef() {
        // Clearing rootBranch first means doApply() closes without saving if OK is pressed before
        // the definition has loaded.
        rootBranch = null;
        Transaction transaction;
        // A hash version loads only the device type's minimum definition, unless the dialog came
        // from VirtualSim, where the full definition for that version is requested.
        if(ParameterVersion.isHash(template.getParameterVersion()) && !openedFromVsim) {
            transaction = readTemplateDef(template.getDeviceType(), template.getParameterVersion(), true);
        } else {
            transaction = readTemplateDef(template.getDeviceType(), template.getParameterVersion(), false);
        }
        // By the time this wrapper reports DONE, the inner listener has already stored the tree in
        // rootBranch, so it can be used here.
        transaction.addListener(new ModelObjectListener() {
            public void modelObjectChanged(ModelObject source, Object property, Object newValue) {
                switch (transaction.getStatus()) {
                    case DONE:
                        // The tree is trimmed to template parameters and, for the baseline
                        // template, made read-only before the panel receives it; stored values are
                        // requested only after the definition is in place, because
                        // readTemplateParameters may merge them into rootBranch.
                        rootBranch.removeNonTemplateParameters();
                        Baseline baseline = baselineManager.getBaseline(template.getDeviceType());
                        if (baseline != null && baseline.hasTemplate() &&
                                baseline.getTemplateName().equals(template.getName())) {
                            rootBranch.setReadOnly();
                        }
                        parameterPanel.setParameterDefinition(rootBranch);
                        readTemplateParameters();
                        break;
                        
                    case ERROR:
                    case TIMEOUT:
                        // A failed or timed-out definition read leaves nothing to edit, so the
                        // user is told and the dialog closes.
                        String readErrMessage = Translator.translate(TranslationId.EDIT_TMPL_DLG_READ_ERR_MSG);
                        String readErrTitle = Translator.translate(TranslationId.EDIT_TMPL_DLG_READ_ERR_TITLE);
                        JOptionPane.showMessageDialog(panel, readErrMessage, readErrTitle, JOptionPane.INFORMATION_MESSAGE);
                        closeDialog();
                        break;
                }
            }
        });     
    }
    
    private Transaction<Object> readTemplateDef(String deviceType, String parameterVersion, boolean minimum){
        // Returns a fresh wrapper transaction at once; the definition manager's transaction drives
        // it from the listener below.
        Transaction transaction = new Transaction();
        final Transaction treeTransaction;
        // minimum asks only for the device type's minimum definition and ignores parameterVersion.
        if(minimum) {
            treeTransaction = definitionManager.getParameterDefinitionMinimum(deviceType);
        } else {
            treeTransaction = definitionManager.getParameterDefinition(deviceType, parameterVersion);
        }
        treeTransaction.addListener(new ModelObjectListener() {
            public void modelObjectChanged(ModelObject source, Object property, Object newValue) {
                switch (treeTransaction.getStatus()) {
                    case DONE:
                        // rootBranch is assigned before the status is copied to the wrapper below,
                        // so the wrapper's listeners always find the tree on DONE.
                        rootBranch = (ParameterTreeBranch) treeTransaction.getData();
                        break;
                        
                    case ERROR:
                    case TIMEOUT:
                        // On failure the listener detaches from the tree transaction but still
                        // forwards the failure status below.
                        treeTransaction.removeListener(this);
                        break;
                }
                // Every status change, not only the final ones, is forwarded to the wrapper, whose
                // listener switches on it.
                transaction.setStatus(treeTransaction.getStatus());
            }
        });

        return transaction;
    }
    
    /**
     * Initiates reading of the parameter values for the template from the model.
     */
    private void readTemplateParameters() {
        // Runs only after the definition tree has loaded, since the DONE branch may merge into
        // rootBranch.
        Transaction transaction = templateManager.getParameters(template);
        transaction.addListener(new ModelObjectListener() {
            public void modelObjectChanged(ModelObject source, Object property, Object newValue) {
                switch (transaction.getStatus()) {
                    case DONE:
                        if (selectAllParameters) {
                            // Make sure that new parameters are also set as selected
                            parameterPanel.setTemplateParameters(DefinitionManager.mergeParametersForTemplate(rootBranch,
                                    (Map) transaction.getData()));
                        } else {
                            parameterPanel.setTemplateParameters((Map) transaction.getData());
                        }
                        
                        // Sets the combo to match the selection just loaded, whether or not the
                        // combo is visible.
                        updatePreSelectionCombo();                        
                        break;
                        
                    // Errors and timeouts get separate messages, but both close the dialog.
                    case ERROR:
                        String reparmErrMessage = Translator.translate(TranslationId.EDIT_TMPL_DLG_REPARM_ERR_MSG);
                        String reparmErrTitle = Translator.translate(TranslationId.EDIT_TMPL_DLG_REPARM_ERR_TITLE);
                        JOptionPane.showMessageDialog(panel, reparmErrMessage, reparmErrTitle, JOptionPane.INFORMATION_MESSAGE);
                        closeDialog();
                        break;
                        
                    case TIMEOUT:
                        String reparmOutMessage = Translator.translate(TranslationId.EDIT_TMPL_DLG_REPARM_OUT_MSG);
                        String reparmOutTitle = Translator.translate(TranslationId.EDIT_TMPL_DLG_REPARM_OUT_TITLE);
                        JOptionPane.showMessageDialog(panel, reparmOutMessage, reparmOutTitle, JOptionPane.INFORMATION_MESSAGE);
                        closeDialog();
                        break;
                }
            }
        });     
    }
    
    /**
     * Creates the dialog GUI.
     */
    private void build() {
        // Called once from getPanel(); creates every widget the constructor and the other methods
        // use.
        panel = new JPanel(new BorderLayout());
        
        // Create header panel with read-only fields and labels
        JPanel panel1 = new JPanel(new GridBagLayout());

        // Add device type field
        final String deviceTypeText = Translator.translate(TranslationId.EDIT_TMPL_DLG_DEVICE_TYPE);
        // Header grid: labels in column 0, read-only fields in column 1, which takes all extra
        // width through weightx 1.0.
        panel1.add(new JLabel(deviceTypeText), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 8, 10, 0), 0, 0));
        
        // Add parameter definition version field
        final String parmVersionText = Translator.translate(TranslationId.EDIT_TMPL_DLG_PARM_VER);
        parmLabel = new JLabel(parmVersionText);
        panel1.add(parmLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 10, 0), 0, 0));
        
        // Add read-only device type field
        deviceTypeField = new JTextField(20);
        // Preferred width is fixed at 150 pixels with the field's minimum height; the version
        // field below copies the device type field's height so both rows match.
        deviceTypeField.setPreferredSize(new Dimension(150, deviceTypeField.getMinimumSize().height));
        deviceTypeField.setEditable(false);
        panel1.add(deviceTypeField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 5, 10, 8), 0, 0));
        
        // Add read-only parameter definition version field
        versionField = new JTextField(20);
        versionField.setPreferredSize(new Dimension(150, deviceTypeField.getMinimumSize().height));
        versionField.setEditable(false);
        panel1.add(versionField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 10, 8), 0, 0));
        
        panel.add(panel1, BorderLayout.PAGE_START);
        
        final String selectText = Translator.translate(TranslationId.EDIT_TMPL_DLG_SELECT);
        preSelectionLabel = new JLabel(selectText);
        // Items are added before the action listener is attached, so the automatic selection of
        // the first added item runs no selection handling.
        preSelectionComboBox = new JComboBox();
        preSelectionComboBox.addItem(ParameterSelection.NONE);
        preSelectionComboBox.addItem(ParameterSelection.CUSTOM);
        preSelectionComboBox.addItem(ParameterSelection.NON_DEFAULT);
        preSelectionComboBox.addItem(ParameterSelection.ALL);
        preSelectionComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // CUSTOM has no case: choosing it leaves the current selection as it is, and only
                // the table refresh below runs.
                switch ((ParameterSelection) preSelectionComboBox.getSelectedItem()) {
                case NONE:
                    rootBranch.setAllParametersAsSelected(false);
                    break;
                
                case NON_DEFAULT:
                    rootBranch.setNonDefaultParametersAsSelected();
                    break;
                
                case ALL:
                    rootBranch.setAllParametersAsSelected(true);
                    break;
                }
                // Tells the panel the tree's selection changed so the table redraws.
                parameterPanel.tableModelChanged();
            }
        });
        preSelectionComboBox.setVisible(false);
        preSelectionLabel.setVisible(false);
        
        // Create and add parameter panel
        parameterPanel = new ParametersPanel(true);
        parameterPanel.addHelpRequestListener(new HelpRequestListener(this));
        // Keeps the combo in step when the user changes selections directly in the table.
        parameterPanel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                if (preSelectionComboBox.isVisible()) {
                    updatePreSelectionCombo();
                }
            }
        });
        panel.add(parameterPanel, BorderLayout.CENTER);
        
        addCustomComponentToButtonPanel(preSelectionLabel);
        addCustomComponentToButtonPanel(preSelectionComboBox);
        
        // Set focus traversal policy
        focusPolicy = new FocusTraversal();
        // Tab order runs through the parameter table first and then reaches the pre-selection
        // combo box.
        focusPolicy.append(parameterPanel.getFocusTraversal());
        focusPolicy.addNextComponent(preSelectionComboBox);
        
        addDefaultDialogButton(DialogButton.OK);
        addDialogButton(DialogButton.CANCEL);
        // The listener does nothing unless the dialog came from VirtualSim.
        getButton(DialogButton.CANCEL).addActionListener(
            new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        // The user has aborted the edit of a new template. Remove the new template.
                        if (openedFromVsim) {
                            templateManager.removeTemplate(template);
                            closeDialog();
                        }
                    }
                } );
    }

    /**
     * Method that is invoked when the user requests that all changes should be saved.
     */
    @Override
    protected void doApply() {
        // No definition loaded yet means there is nothing to save, so the dialog just closes.
        if (rootBranch == null) {
            closeDialog();
            return;
        }
        Baseline baseline = baselineManager.getBaseline(template.getDeviceType());
        // Matched by template name only; the baseline template closes here without any save.
        if (baseline != null && template.getName().equals(baseline.getTemplateName())) {
            // This is baseline = there are no parameters, just close
            closeDialog();
            return;
        }
        
        // An empty selection asks whether to delete the template, keep it with no parameters, or
        // go back to editing.
        if (rootBranch.getSelectedParameters().isEmpty()) {
            final JOptionPane optionPane = new JOptionPane();
            
            JButton deleteButton = new JButton(Translator.translate(TranslationId.EDIT_TMPL_DLG_MENU_DELETE));
            deleteButton.setSize(PdmDialog.DEFAULT_BUTTON_DIMENSIONS);
            // Each custom button stores its JOptionPane constant as the pane's value, which makes
            // the pane's dialog close; the value is read back after setVisible returns.
            deleteButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    optionPane.setValue(JOptionPane.YES_OPTION);
                }
            });

            JButton keepButton = new JButton(Translator.translate(TranslationId.EDIT_TMPL_DLG_MENU_KEEP));
            keepButton.setSize(PdmDialog.DEFAULT_BUTTON_DIMENSIONS);
            keepButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    optionPane.setValue(JOptionPane.NO_OPTION);
                }
            });

            JButton cancelButton = new JButton(Translator.translate(TranslationId.EDIT_TMPL_DLG_MENU_CANCEL));
            cancelButton.setSize(PdmDialog.DEFAULT_BUTTON_DIMENSIONS);
            cancelButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    optionPane.setValue(JOptionPane.CANCEL_OPTION);
                }
            });

            optionPane.setOptions(new Object[] { deleteButton, keepButton, cancelButton });
            optionPane.setInitialSelectionValue(cancelButton);
            optionPane.setMessageType(JOptionPane.QUESTION_MESSAGE);
            final String deleteMessage = Translator.translate(TranslationId.EDIT_TMPL_DLG_DELETE_MESSAGE);
            optionPane.setMessage(deleteMessage);
            
            final String deleteTitle = Translator.translate(TranslationId.EDIT_TMPL_DLG_DELETE_TITLE);
            JDialog dialog = optionPane.createDialog(parameterPanel, deleteTitle);
            // Dialogs from createDialog are modal, so this blocks until a button sets the value or
            // the window is closed.
            dialog.setVisible(true);
            // Closing the dialog window leaves no Integer value, treat it as closed
            Object value = optionPane.getValue();
            Integer response = value instanceof Integer ? (Integer) value : JOptionPane.CLOSED_OPTION;
            switch (response) {
            // Keep breaks out of the switch to the save below, storing the template with no
            // selected parameters.
            case JOptionPane.NO_OPTION:
                    break;
            // Cancel or closing the prompt returns without saving and leaves the edit dialog open.
            case JOptionPane.CANCEL_OPTION:
            case JOptionPane.CLOSED_OPTION:
                return;
                
            // Delete removes the template instead of saving it.
            case JOptionPane.YES_OPTION:
                templateManager.removeTemplate(template);
                closeDialog();
                return;
            }
        }
        // Saves the panel's selected parameters, not the rootBranch list checked above.
        Transaction transaction = templateManager.saveParameters(template, parameterPanel.getSelectedParameters());
        
        // Disable OK and Close buttons until save is complete
        enableDialogButton(DialogButton.OK, false);
        enableDialogButton(DialogButton.CLOSE, false);
        if (transaction != null) {
            transaction.addListener(new ModelObjectListener() {
                @Override
                public void modelObjectChanged(ModelObject source, Object property, Object newValue) {
                    switch (transaction.getStatus()) {
                        case DONE:
                            // The listener detaches before closing, so later status changes on the
                            // same transaction do nothing here.
                            source.removeListener(this);
                            closeDialog();
                            break;
    
                        case ERROR:
                        case TIMEOUT:
                            final String saveErrMessage = Translator.translate(TranslationId.EDIT_TMPL_DLG_SAVE_ERR_MESSAGE);
                            final String saveErrTitle = Translator.translate(TranslationId.EDIT_TMPL_DLG_SAVE_ERR_TITLE);
                            JOptionPane.showMessageDialog(parameterPanel, saveErrMessage, saveErrTitle, JOptionPane.ERROR_MESSAGE);
                            // After a failed or timed-out save the buttons come back, so the user
                            // can retry or close.
                            enableDialogButton(DialogButton.OK, true);
                            enableDialogButton(DialogButton.CLOSE, true);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Checks if the dialog can close. Asks for confirmation before closing the dialog if changes has been made.
     * 
     * @return true if the dialog can close
     */
    @Override
    protected boolean canClose() {
        // Null means the GUI was never built, so there are no edits to lose.
        if (parameterPanel == null) {
            return true;
        }
        if (parameterPanel.hasModifiedParameters()) {
            final String unsavedMessage = Translator.translate(TranslationId.EDIT_TMPL_DLG_UNSAVED_MESSAGE);
            final String unsavedTitle = Translator.translate(TranslationId.EDIT_TMPL_DLG_UNSAVED_TITLE);
            // YES confirms closing and discards the unsaved changes; any other answer, including
            // closing the prompt, keeps the dialog open.
            int result = JOptionPane.showConfirmDialog(panel, unsavedMessage, unsavedTitle, JOptionPane.YES_NO_OPTION);
            return result == JOptionPane.YES_OPTION;
        }
        return true;
    }

    /**
     * Method that is invoked when the user closes the dialog.
     */
    @Override
    protected void doClose() {
    }

    /**
     * Gets the focus traversal object to use on this dialog.
     * @return the focus traversal object
     */
    @Override
    protected FocusTraversal getFocusTraversal() {
        // Null until build() has run through getPanel().
        return focusPolicy;
    }

    /**
     * Gets the GUI panel for this dialog, may be called from the super class.
     * @return the panel
     */
    @Override
    protected JPanel getPanel() {
        // Builds the GUI on the first call only; later calls return the same panel.
        if (panel == null) {
            build();
        }
        return panel;
    }

    /**
     * Checks of the dialog has valid input.
     * 
     * @return true if the dialog has valid input
     */
    @Override
    protected boolean hasValidInput() {
        // Blocks acceptance while the panel reports any invalid parameter; unlike canClose, this
        // assumes the panel has been built.
        if (parameterPanel.hasInvalidParameters()) {
            final String invalidMessage = Translator.translate(TranslationId.EDIT_TMPL_DLG_INVALID_PARM);
            JOptionPane.showMessageDialog(panel, invalidMessage);
            return false;
        }
        return true;
    }

}

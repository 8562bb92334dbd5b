/*
 * Lets the user pick a newer parameter version for a template, asks the template manager to
 * upgrade the template to it, and closes once the resulting transaction reports success. The
 * constructor fills the combo box with the parameter version of each definition file the
 * definition manager offers as an upgrade target for the template's device type and current
 * version. When that list is empty, it disables the choice and the OK button. build(), reached
 * lazily through getPanel(), creates the panel and combo box. doApply starts the upgrade and
 * leaves the closing to a listener on the transaction's status.
 */
package com.ralvenex.pdmgui.presentation.parameters.templates;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Dialog for upgrading a Template to another Definition.
 */
public class UpgradeTemplateDialog extends PdmDialog {
    
    private static final long serialVersionUID = 1002722147297953213L;
    private JPanel panel;
    private FocusTraversal focusTraversal;
    private JComboBox comboBoxTemplates;
    /**
     * Source of the device type and current parameter version that select the upgrade targets;
     * doApply also hands it to the template manager.
     */
    private Template templateToUpgrade;
    private TemplateManager templateManager;
    private DefinitionManager definitionManager;
    
    /**
     * Constructor.
     * 
     * @param parent The parent panel
     * @param template The template to upgrade
     * @param templateManager The template manager.
     * @param definitionManager The definition manager.
     */
    public UpgradeTemplateDialog(JPanel parent, Template template,
        TemplateManager templateManager, DefinitionManager definitionManager) {
        super(parent, Translator.translate(TranslationId.UPGR_TMPL_DLG_TITLE),
            true);
        
        this.templateToUpgrade = template;
        this.templateManager = templateManager;
        this.definitionManager = definitionManager;
        
        // comboBoxTemplates is created only in build(), which runs on the first getPanel() call,
        // so filling it here assumes the panel has already been requested.
        populateComboBox();
        
        repack();
        
        // With no upgrade targets the user is told so, and the combo box and OK are disabled,
        // because there is no version to submit.
        if (comboBoxTemplates.getItemCount() == 0) {
            String message = Translator.translate(
                TranslationId.UPGR_TMPL_DLG_NO_DEF);
            JOptionPane.showMessageDialog(panel, message);
            comboBoxTemplates.setEnabled(false);
            enableDialogButton(DialogButton.OK, false);
        }
    }
    
    /**
     * Create and arrange components on the panel.
     */
    private void build() {
        panel = new JPanel(new GridBagLayout());
        
        JLabel labelTemplates = new JLabel(Translator.translate(
            TranslationId.UPGR_TMPL_DLG_SELECT_VERSION));
        // Together with setLabelFor below, Alt+U moves focus from the label to the combo box.
        labelTemplates.setDisplayedMnemonic(KeyEvent.VK_U);
        comboBoxTemplates = new JComboBox();
        labelTemplates.setLabelFor(comboBoxTemplates);
        panel.add(labelTemplates, new GridBagConstraints(0, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                8, 8, 8, 5), 0, 0));
        panel.add(comboBoxTemplates, new GridBagConstraints(1, 0, 1, 1, 0, 0,
            GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
            new Insets(8, 5, 8, 8), 0, 0));
        
        String borderTitle = Translator.translate(
            TranslationId.UPGR_TMPL_DLG_BORDER_TITLE);
        panel.setBorder(BorderFactory.createTitledBorder(borderTitle));
        
        // The focus order holds just the combo box; the dialog buttons are added through the base
        // class.
        focusTraversal = new FocusTraversal();
        focusTraversal.addNextComponent(comboBoxTemplates);
        
        addDefaultDialogButton(DialogButton.OK);
        addDialogButton(DialogButton.CANCEL);
    }

    /**
     * Scans the parameter version list for possible update versions.
     */
    private void populateComboBox() {
        // Only each target's version string is stored, and doApply sends the selected item's
        // toString() back to the template manager, so the items are plain versions rather than
        // DefinitionFile objects.
        for (DefinitionFile def: definitionManager.getPossibleUpgradeTargets(
            templateToUpgrade.getDeviceType(),
            templateToUpgrade.getParameterVersion())) {
            comboBoxTemplates.addItem(def.getParameterVersion());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doApply() {
        String selectedVersion = comboBoxTemplates.getSelectedItem().toString();
        // A null transaction means the upgrade was refused; the dialog stays open and appends the
        // version in quotes, for example the message followed by " '2.1'".
        Transaction transaction = templateManager.upgradeTemplate(
            templateToUpgrade, selectedVersion);
        
        if (transaction == null) {
            String cannotUpgradeMessage = Translator.translate(
                TranslationId.UPGR_TMPL_DLG_CANNOT_UPGRADE);
            JOptionPane.showMessageDialog(panel, cannotUpgradeMessage + " '" +
                selectedVersion + "'");
            return;
        }
        
        // The dialog is not closed here; it closes only when the listener below sees DONE.
        transaction.addListener(new ModelObjectListener() {
            
            @Override
            public void modelObjectChanged(ModelObject object, Object oldValue,
                Object newValue) {
                // The status is re-read on every change of the transaction. Only final states
                // detach the listener; any other status falls to default and keeps listening.
                switch (transaction.getStatus()) {
                case DONE:
                    transaction.removeListener(this);
                    closeDialog();
                    break;
                    
                // TIMEOUT shares the ERROR path: the listener is detached and a generic error is
                // shown, but the dialog stays open so the user can cancel or try again.
                case TIMEOUT:                    
                    // no break
                case ERROR:
                    transaction.removeListener(this);
                    String errorMessage = Translator.translate(
                        TranslationId.UPGR_TMPL_DLG_ERROR);
                    JOptionPane.showMessageDialog(panel, errorMessage);
                    break;
                    
                default:
                }
            }
        });
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void doClose() {
        // No action
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected FocusTraversal getFocusTraversal() {
        // Created on demand so the base class can ask for it before build() has run; build() then
        // replaces it with one holding the combo box.
        if (focusTraversal == null) {
            focusTraversal = new FocusTraversal();
        }
        
        return focusTraversal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JPanel getPanel() {
        // build() runs only on the first call, so the components and dialog buttons are created
        // once.
        if (panel == null) {
            build();
        }
        
        return panel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hasValidInput() {
        // No check is needed, since the combo box can only hold offered versions.
        return true;
    }
}

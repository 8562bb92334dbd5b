/*
 * Shows a dialog for a newly found Vsim that offers four radio choices: store it in the database,
 * edit its parameters, run a template on it, or do nothing. getPanel builds the panel on first
 * request. The store and edit choices are enabled only while the definition manager has a
 * compatible definition without the disableCentralizedManagement capability. The wizard listens to
 * the definition manager, so a definition imported through the import button can enable them while
 * the dialog is open. On OK, doApply starts a store transaction or opens an edit or template sub
 * dialog. Closing with OK saves the chosen button's name in user settings, and
 * restoreLastSelectedOption uses it to preselect that choice next time.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.packages.PackageManager;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;
import com.ralvenex.pdmgui.presentation.parameters.EditParametersDialog;
import com.ralvenex.pdmgui.presentation.parameters.templates.RunTemplateDialog;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class VsimWizard extends PdmDialog implements ModelObjectListener
{
    private static final long serialVersionUID = 3655201059591870408L;

    /**
     * User settings key holding the name of the last confirmed radio button, one of the setName
     * values store, edit, template or nothing.
     */
    private static final String LAST_USED_OPTION = "com.ralvenex.pdmgui.presentation.vsim.wizard.lastUsedOption";
    /**
     * Texts that updateFromSelection swaps in: the OK forms for choices that finish at once, the
     * Next forms for choices that open a sub dialog.
     */
    private static final String LABEL_OK = Translator.translate(TranslationId.VSIM_WIZ_LABEL_OK);
    private static final String LABEL_NEXT = Translator.translate(TranslationId.VSIM_WIZ_LABEL_NEXT);
    private static final String BUTTON_NEXT = Translator.translate(TranslationId.VSIM_WIZ_BUTTON_NEXT) + " >";
    
    
    private Vsim               vsim;
    
    private JPanel             panel;
    private ButtonGroup        radioButtonGroup;
    private JRadioButton       storeButton;
    private JRadioButton       editButton;
    private JRadioButton       templateButton;
    private JRadioButton       doNothingButton;
    /**
     * Non-null only while showSubDialog runs, so doClose can close an open sub dialog together
     * with the wizard.
     */
    private PdmDialog          currentlyActiveSubDialog;
    private JLabel             noMatchingDefinition;
    private JLabel             storeDescriptionLabel;
    private JLabel             editDescriptionLabel;
    private JLabel             labelContinue;
    private JButton            importButton;
    private JButton            buttonContinue;
    
    private final VsimManager      vsimManager;
    private final DefinitionManager definitionManager;
    private final TemplateManager   templateManager;
    private final PackageManager   packageManager;
    /**
     * Assigned in build and null until the panel has been built.
     */
    private FocusTraversal focusTraversal;


	public VsimWizard(Component parent, Vsim vsimInit,
                      VsimManager vsimManager,
			          TemplateManager templateManager,
                      DefinitionManager definitionManager,
                      PackageManager packageManager)
	{
		super(parent, Translator.translate(TranslationId.VSIM_WIZ_TITLE), true, true);
		
		this.vsim = vsimInit;
        this.vsimManager = vsimManager;
		this.templateManager = templateManager;
		this.definitionManager = definitionManager;
        this.packageManager = packageManager;
		
		initDialog();
		
        // From here on every definition change re-runs the save option check in
        // modelObjectChanged; doClose removes the listener again.
        this.definitionManager.addListener(this);
        restoreLastSelectedOption();
	}

	
    @Override
    protected JPanel getPanel()
    {
        // The panel is built once; later calls return the same instance.
        if(this.panel==null)
        {
            build();
        }
        return this.panel;
    }

    /**
     * Adds the widgets top to bottom, then wires listeners and the button group, and only then
     * restores the last option, because the restore walks the group and relabels the continue
     * button.
     */
    private void build() 
    {
        this.panel = new JPanel(new GridBagLayout());
        
        // Build innerPanel
        JPanel innerPanel = new JPanel(new GridBagLayout());
        
        // Header
        
        JLabel headerLabel = new JLabel(Translator.translate(TranslationId.VSIM_WIZ_HEADER));
        headerLabel.setFont(new Font(headerLabel.getFont().getName(), Font.PLAIN, 18));
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so each item fills the rest of its row
        // and the next RELATIVE item starts a new row.
        innerPanel.add(headerLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0.0, 0.0,
                             GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 8, 0, 8), 0, 0));
        // The message names the application, the Vsim's device type and its id.
        String foundText = Config.getApplicationName() + " " 
                                + Translator.translate(TranslationId.VSIM_WIZ_FOUND_NEW_1) + " " 
                                + vsim.getDeviceType() + " " 
                                + Translator.translate(TranslationId.VSIM_WIZ_FOUND_NEW_2) + " "
                                + vsim.getVsimId() + ".";
        innerPanel.add(new JLabel(foundText), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(18, 8, 0, 8), 0, 0));
        String whatToDoText = Translator.translate(TranslationId.VSIM_WIZ_WHAT_TO_DO);
        innerPanel.add(new JLabel(whatToDoText), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 8, 0, 8), 0, 0));
        
        storeButton = new JRadioButton(Translator.translate(TranslationId.VSIM_WIZ_RADIO_STORE));
        storeButton.setName("store");
        storeButton.setBackground(Color.WHITE);
        innerPanel.add(storeButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 8, 0, 8), 0, 0));
        
        // Description labels are indented by the radio button's icon text gap plus 18; e.g. a gap
        // of 4 gives a left inset of 8 + 22 = 30.
        int imageHeight = storeButton.getIconTextGap()+18;
        
        storeDescriptionLabel = new JLabel(Translator.translate(TranslationId.VSIM_WIZ_LABEL_STORE));
        innerPanel.add(storeDescriptionLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 8+imageHeight, 0, 8), 0, 0));
      
        editButton = new JRadioButton(Translator.translate(TranslationId.VSIM_WIZ_RADIO_EDIT));
        editButton.setName("edit");
        editButton.setBackground(Color.WHITE);
        innerPanel.add(editButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 8, 0, 8), 0, 0));
        
        editDescriptionLabel = new JLabel(Translator.translate(TranslationId.VSIM_WIZ_LABEL_EDIT));
        innerPanel.add(editDescriptionLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 8+imageHeight, 0, 8), 0, 0));

        String noDefinitionText = Translator.translate(TranslationId.VSIM_WIZ_NO_DEF_1) + " " + 
								  vsim.getParameterVersion() + " " +
								  Translator.translate(TranslationId.VSIM_WIZ_NO_DEF_2);
        noMatchingDefinition = new JLabel(noDefinitionText);
        
        importButton = new JButton(Translator.translate(TranslationId.VSIM_WIZ_IMPORT_BUTTON));
        importButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Imported definitions reach this wizard through its definition manager listener,
                // which re-checks the store and edit choices.
                FileImportDialog.importDefinitionFiles(panel, definitionManager, packageManager);              
            }
        });
        
        // The warning label spans one column and the import button sits in column 1 with REMAINDER
        // width, so both share one row; enableSaveOption hides them once saving is possible.
        innerPanel.add(noMatchingDefinition, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL, new Insets(10, 8+imageHeight, 0, 8), 0, 0));        
        innerPanel.add(importButton, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 0, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 8, 0, 8), 0, 0));
        
        // Store and edit need both a compatible definition and one that allows centralized
        // management.
        boolean hasMatchingDefinition = hasMatchingDefinition(vsim);
        boolean isManageable = isManageable(vsim);
        // Only the store and edit widgets are touched, so this can run before the template button
        // and the group exist; when enabled it preselects store, which the restore below may
        // replace.
        enableSaveOption(hasMatchingDefinition && isManageable);

        templateButton = new JRadioButton(Translator.translate(TranslationId.VSIM_WIZ_RADIO_RUN_TEMPLTE));
        templateButton.setName("template");
        templateButton.setBackground(Color.WHITE);
        innerPanel.add(templateButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 8, 0, 8), 0, 0));
        
        JLabel templateLabel = new JLabel(Translator.translate(TranslationId.VSIM_WIZ_LABEL_RUN_TEMPLTE));
        innerPanel.add(templateLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 8+imageHeight, 0, 8), 0, 0));
        
        // When this condition holds, the template choice is disabled and its label is replaced
        // with an error text.
        boolean hasCompatibleTemplates = templateManager.getCompatibleTemplates(vsim.getDeviceType(), vsim.getParameterVersion()).length > 0;
        if (!hasCompatibleTemplates && isManageable)
        {
            templateButton.setEnabled(false);
            templateLabel.setText(Translator.translate(TranslationId.VSIM_WIZ_ERROR_RUN_TEMPLTE));
        }
        
        doNothingButton = new JRadioButton(Translator.translate(TranslationId.VSIM_WIZ_RADIO_DO_NOTHING));
        doNothingButton.setName("nothing");
        doNothingButton.setBackground(Color.WHITE);
        innerPanel.add(doNothingButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 8, 0, 8), 0, 0));
        innerPanel.add(new JLabel(Translator.translate(TranslationId.VSIM_WIZ_LABEL_DO_NOTHING)), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 8+imageHeight, 0, 8), 0, 0));
        
        labelContinue = new JLabel(LABEL_OK);
        innerPanel.add(labelContinue, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(18, 8, 0, 8), 0, 0));
        
        // One listener for all four buttons keeps the continue button and label in step with the
        // selection.
        ActionListener al = new ActionListener()
        {
            public void actionPerformed(ActionEvent evt) {
                updateFromSelection();
            }
        };
        storeButton.addActionListener(al);
        editButton.addActionListener(al);
        templateButton.addActionListener(al);
        doNothingButton.addActionListener(al);
        // The group keeps the four buttons mutually exclusive and is the list that the save and
        // restore methods walk.
        radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(storeButton);
        radioButtonGroup.add(editButton);
        radioButtonGroup.add(templateButton);
        radioButtonGroup.add(doNothingButton);
        
        addDialogButton(PdmDialog.DialogButton.OK);
        addDialogButton(PdmDialog.DialogButton.CANCEL);
        
        // Kept so updateFromSelection can relabel the OK button between OK and Next.
        buttonContinue = getButton(PdmDialog.DialogButton.OK);
        // Must follow the group and buttonContinue assignments, since it uses both.
        restoreLastSelectedOption();
        
        innerPanel.setBackground(Color.WHITE);
        
        // Put parts together
        this.panel.setBackground(Color.WHITE);
        this.panel.setBorder(BorderFactory.createEtchedBorder());
        this.panel.add(innerPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(8, 8, 8, 8), 0, 0));
        
        // Keyboard focus moves through the four radio buttons from top to bottom.
        this.focusTraversal = new FocusTraversal();
        focusTraversal.addNextComponent(storeButton);
        focusTraversal.addNextComponent(editButton);
        focusTraversal.addNextComponent(templateButton);
        focusTraversal.addNextComponent(doNothingButton);

        setResizable(false);
    }

    /**
     * When disabled, the warning and import button are shown and store and edit are greyed out.
     * The current selection is not changed here, even if it is one of them.
     */
    private void enableSaveOption(boolean enabled)
    {
        noMatchingDefinition.setVisible(!enabled);
        importButton.setVisible(!enabled);
        storeButton.setEnabled(enabled);
        storeDescriptionLabel.setEnabled(enabled);
        editButton.setEnabled(enabled);
        editDescriptionLabel.setEnabled(enabled);
        if (enabled)
        {
            storeButton.setSelected(true);
            storeButton.requestFocus();
        }
    }
    
    private boolean hasMatchingDefinition(Vsim vsim)
    {
        return definitionManager.hasCompatibleDefinition(vsim.getDeviceType(), vsim.getParameterVersion());
    }
    
    private boolean isManageable(Vsim vsim)
    {
        // A null definition counts as not manageable, as does one with the
        // disableCentralizedManagement capability.
        DefinitionFile definitionFile = definitionManager.getCompatibleDefinition(vsim.getDeviceType(), vsim.getParameterVersion());
        return (definitionFile != null && !definitionFile.hasCapability(DefinitionCapability.DefinitionCapabilityType.disableCentralizedManagement));
    }
    
    /**
     * Records the sub dialog for doClose while showDialog runs and clears it once showDialog
     * returns.
     */
    private void showSubDialog(PdmDialog subDialog)
    {
        currentlyActiveSubDialog = subDialog;
        subDialog.showDialog();
        currentlyActiveSubDialog = null;        
    }

    private void updateFromSelection()
    {
        // Store and do nothing finish on OK, so the button reads OK; template and edit lead to
        // another dialog, so it reads Next. With nothing selected, neither branch runs and the
        // texts stay as they were.
        if (storeButton.isSelected() || doNothingButton.isSelected())
        {
            buttonContinue.setText(PdmDialog.DialogButton.OK.toString());
            labelContinue.setText(LABEL_OK);
        }
        else if (templateButton.isSelected() || editButton.isSelected())
        {
            buttonContinue.setText(BUTTON_NEXT);
            labelContinue.setText(LABEL_NEXT);
        }
    }
    
    private void saveLastSelectedOption()
    {
        // Writes the name of the first selected button; if none is selected nothing is written and
        // the previous value stays.
        Enumeration<AbstractButton> buttons = radioButtonGroup.getElements();
        while (buttons.hasMoreElements())
        {
            AbstractButton b = buttons.nextElement();
            if (b.isSelected())
            {
                UserSettings.getInstance().setString(LAST_USED_OPTION, b.getName());
                break;
            }
        }
    }
    
    private void restoreLastSelectedOption()
    {
        // Selects the enabled button whose name matches the stored value. A stored choice that is
        // now disabled, or that is absent, falls back to do nothing with focus on OK.
        String name = UserSettings.getInstance().getString(LAST_USED_OPTION);
        boolean isSelected = false;
        Enumeration<AbstractButton> buttons = radioButtonGroup.getElements();
        while (buttons.hasMoreElements())
        {
            AbstractButton button = buttons.nextElement();
            if (button.getName() == null)
                throw new Error("Unnamed radio buttons are not allowed");
            if (button.isEnabled() && button.getName().equals(name))
            {
                button.setSelected(true);
                button.requestFocusInWindow();
                isSelected = true;
                break;
            }
        }
        if (!isSelected)
        {
            doNothingButton.setSelected(true);
            getButton(PdmDialog.DialogButton.OK).requestFocusInWindow();
        }
        // Syncs the continue texts with whichever button was just selected.
        updateFromSelection();
    }

    // Carries out the selected option; the wizard stays open if a sub dialog
    // was not confirmed with OK.
    protected void doApply()
    {
        // Stays null for store and do nothing, so those choices close the wizard at once.
        PdmDialog subDialog = null;
        
        if (storeButton.isSelected())
        {
            // Storing runs in the background; the wizard closes right away, and this listener
            // reports the outcome later.
            final Transaction transaction = vsimManager.storeInDatabase(vsim);
            transaction.addListener(new ModelObjectListener() {
                
                public void modelObjectChanged(ModelObject source, Object property, Object details) {
                    final String errorMsg;
                    // WORKING keeps the listener attached for later updates; any other status,
                    // success included, ends with the listener removing itself after an optional
                    // message.
                    switch (transaction.getStatus())
                    {
                        case WORKING:
                            return;
                        case ERROR:
                            // Error and timeout messages append the Vsim id in double quotes.
                            errorMsg = Translator.translate(TranslationId.VSIM_WIZ_SAVE_ERROR) + " \"" + vsim.getVsimId() + "\"";
                            JOptionPane.showMessageDialog(panel, errorMsg);                            
                            break;
                        case TIMEOUT:
                            errorMsg = Translator.translate(TranslationId.VSIM_WIZ_SAVE_TIMEOUT) + " \"" + vsim.getVsimId() + "\"";
                            JOptionPane.showMessageDialog(panel, errorMsg);                            
                            break;
                    }
                    transaction.removeListener(this);
                }                
            });
        }
        else if (editButton.isSelected())
        {
            subDialog = new EditParametersDialog<Vsim>(panel, vsim, vsimManager, definitionManager);
            // The edit dialog is made modal explicitly before it is shown.
            subDialog.setModal(true);
        }
        else if (templateButton.isSelected())
            subDialog = new RunTemplateDialog(panel, new Vsim[] { vsim }, templateManager);
        
        // If a sub dialog ends without OK, the method returns early and the wizard stays open so
        // another choice can be made.
        if (subDialog != null)
        {
            showSubDialog(subDialog);
            if (subDialog.getLastPressedButton() != PdmDialog.DialogButton.OK)
                return;
        }

        closeDialog();
    }

    protected void doClose()
    {
        // Closes any sub dialog still open, saves the choice only when OK ended the wizard, and
        // always detaches from the definition manager.
        if (currentlyActiveSubDialog != null)
            currentlyActiveSubDialog.closeDialog();
        
        if (getLastPressedButton() == PdmDialog.DialogButton.OK)
            saveLastSelectedOption();
        
        definitionManager.removeListener(this);
    }
    
    protected boolean hasValidInput()
    {
        // Every selection, do nothing included, is acceptable input.
        return true;
    }

    protected FocusTraversal getFocusTraversal()
    {
        return focusTraversal;
    }

    /**
     * Runs on any definition change, such as after an import: it recomputes whether store and edit
     * are usable and repacks because the warning row may appear or disappear.
     */
    public void modelObjectChanged(ModelObject source, Object property, Object details)
    {
    	enableSaveOption(hasMatchingDefinition(vsim) && isManageable(vsim));
        repack();
    }
  


}

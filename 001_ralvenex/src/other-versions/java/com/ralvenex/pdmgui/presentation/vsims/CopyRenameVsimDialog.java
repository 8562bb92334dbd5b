/*
 * Lets the user copy or rename one VSIM under a new id. The constructor looks up a definition
 * compatible with the VSIM's device type and parameter version, then calls initDialog. The content
 * panel is built on the first getPanel call. It shows the current id read-only and adds a
 * validator panel whose caret events switch the OK button on or off. doApply saves the chosen
 * prefix, joins prefix and body into the new id, and runs copyVsim or renameVsim through
 * Tools.handleTransaction with an error text naming both ids.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Dialog for copying (renaming) a VSIM.
 * 
 */
public class CopyRenameVsimDialog extends PdmDialog
{
    private static final long serialVersionUID = 6891957181395323222L;
    
    // Construction related
    private Vsim vsim;
    private VsimManager vsimManager;
    private DefinitionFile definitionFile;
    
    /**
     * The chosen Action sets both the dialog title and the branch doApply takes: COPY calls
     * copyVsim, anything else calls renameVsim.
     */
    public static enum Action { COPY, RENAME };
    /**
     * Both titles are translated once, when the class loads, and shared by every instance.
     */
    private static final String COPY_TITLE = Translator.translate(TranslationId.CPY_REN_VSIM_DLG_COPY_TITLE);
    private static final String RENAME_TITLE = Translator.translate(TranslationId.CPY_REN_VSIM_DLG_RENAME_TITLE);
    private Action action;
    
    // Sub-components
    private JPanel panel;
    private FocusTraversal focusTraversal;
    private JTextField existingVsimIdTextField;
    private VsimIdValidatorPanel validatorPanel;
    

    public CopyRenameVsimDialog(JPanel parentPanel, Action action, Vsim vsim, VsimManager vsimManager, DefinitionManager definitionManager)
    {
        super(parentPanel, action == Action.COPY ? COPY_TITLE : RENAME_TITLE, true, true);
        this.vsim = vsim;
        this.vsimManager = vsimManager;
        // This can be null when no compatible definition exists; build checks for that before
        // creating the validator panel.
        definitionFile = definitionManager.getCompatibleDefinition(vsim.getDeviceType(), vsim.getParameterVersion());
        this.action = action;
        
        // Runs only after every field above has been assigned.
        initDialog();
    }

    @Override
    protected JPanel getPanel()
    {
        // The panel is built on the first call, and later calls return the same instance.
        if (panel == null)
        {
            build();
        }
        return panel;
    }

    @Override
    protected FocusTraversal getFocusTraversal()
    {
        return focusTraversal;
    }

    @Override
    protected boolean hasValidInput()
    {
        // Whether the input is valid is decided entirely by the validator panel.
        return validatorPanel.hasValidInput();
    }

    private void build()
    {
        panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(""));
        int row = 0;
        
        // Current VSIM number
        String str = Translator.translate(TranslationId.CPY_REN_VSIM_DLG_CUR_NUMBER);
        JLabel lb = new JLabel(str);
        // The label has weight 0, so any extra width goes to the text field, which has weightx
        // 1.0.
        panel.add(lb, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 8, 0, 8), 0, 0));
        existingVsimIdTextField = new JTextField(20);
        // Read-only: it only shows the id being copied or renamed from.
        existingVsimIdTextField.setEditable(false);
        panel.add(existingVsimIdTextField, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(8, 8, 0, 8), 0, 0));
        
        focusTraversal = new FocusTraversal();

        panel.setBorder(BorderFactory.createTitledBorder(action == Action.COPY ? COPY_TITLE : RENAME_TITLE));
        // Without a definition, the dialog shows a message, disposes itself and returns before the
        // validator panel and the OK and Cancel buttons are created.
        if(definitionFile == null)
        {
            str = Translator.translate(TranslationId.CPY_REN_VSIM_DLG_NO_DEF_FILE);
            JOptionPane.showMessageDialog(panel, str);
            dispose();
            return;
        }
        else
        {
            existingVsimIdTextField.setText(vsim.getVsimId());
        }        
        
        validatorPanel = new VsimIdValidatorPanel(vsimManager, definitionFile);
        // The panel is placed at grid row 1 across both columns, directly below the current-id row
        // 0.
        panel.add(validatorPanel, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 8, 8), 0, 0));        
        
        // The validator panel's focus order is appended so that Tab moves through its fields.
        focusTraversal.append(validatorPanel.getFocusTraversal());
        validatorPanel.addCaretListener(new CaretListener()
            {
                @Override
                public void caretUpdate(CaretEvent e)
                {
                    // Every caret move re-checks validity, so the OK button follows the id as it
                    // is typed.
                    enableDialogButton(DialogButton.OK, validatorPanel.hasValidInput());
                }
            });
        
        setResizable(false);
        // OK starts disabled until the caret listener reports valid input.
        addDialogButton(DialogButton.OK, false);
        addDialogButton(DialogButton.CANCEL);
        setInitialFocusComponent(validatorPanel);
    }

    
    /**
     * Copies/renames VSIM.
     * 
     * @see com.ralvenex.pdmgui.presentation.PdmDialog#doApply()
     */
    @Override
    protected void doApply()
    {
        // Store the last used prefix for use for new VSIMs
        UserSettings.getInstance().setString("com.ralvenex.pdmgui.presentation.vsims.add.lastUsedPrefix", validatorPanel.getPrefix());
        
        // Copy/rename VSIM
        String newVsimId = validatorPanel.getPrefix() + validatorPanel.getBody();
        // With prefix "AB" and body "123", newVsimId is "AB123", and that id is used for either
        // action.
        if (action == Action.COPY)
        {
            String errorMessage = Translator.translate(TranslationId.CPY_REN_VSIM_DLG_COPY_ERROR_1) + " " + vsim.getVsimId() + " " + 
            Translator.translate(TranslationId.CPY_REN_VSIM_DLG_COPY_ERROR_2) + " " + newVsimId;
            // The message reads, for example, "<copy error 1> OLD <copy error 2> AB123", so a
            // failure names both the source id and the target id.
            Tools.handleTransaction(vsimManager.copyVsim(vsim, newVsimId), panel, errorMessage);
        }
        else
        {
            String errorMessage = Translator.translate(TranslationId.CPY_REN_VSIM_DLG_RENAME_ERR_1) +
            " " + vsim.getVsimId() + " " + Translator.translate(TranslationId.CPY_REN_VSIM_DLG_RENAME_ERR_2)
            + " " + newVsimId;
            Tools.handleTransaction(vsimManager.renameVsim(vsim, newVsimId), panel, errorMessage);
        }
        
        // The dialog closes after either branch has handed its transaction to
        // Tools.handleTransaction.
        closeDialog();
    }
    
    
    /** 
     * @see com.ralvenex.pdmgui.presentation.PdmDialog#doClose()
     */
    @Override
    protected void doClose()
    {
        // No-op, nothing to be done!
    }
}

/*
 * Presents the table of baselines with a status panel above it. Edits are saved only when the
 * dialog is applied. The panel and every component in it are built lazily on the first getPanel
 * call. Applying saves the modified baselines through a transaction, then commits the status
 * panel's settings through a second transaction, and closes the dialog only when both have reached
 * DONE. The other buttons switch to the basic dialog, open file handling, or store whether the
 * advanced dialog should always be used.
 */
package com.ralvenex.pdmgui.presentation.baselines;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.apps.AppManager;
import com.ralvenex.pdmgui.model.baselines.Baseline;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.conversions.ParameterConversionManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.genericfiles.GenericFileManager;
import com.ralvenex.pdmgui.model.language.LanguageManager;
import com.ralvenex.pdmgui.model.packages.PackageManager;
import com.ralvenex.pdmgui.model.phonebook.PhoneBookManager;
import com.ralvenex.pdmgui.model.settings.SettingsManager;
import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.userfiles.UserFileManager;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.pdmgui.presentation.filehandling.FileHandlerDialog;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A dialog for managing baselines.
 * 
 */
public class AdvancedBaselineDialog extends PdmDialog {

    private static final long serialVersionUID = -7500735735866875239L;

    /**
     * {@link UserSettings} user property key that controls if the advanced dialog
     * should always be used. If true: always use the advanced dialog.
     */
    public static final String ALWAYS_USE_ADVANCED_MODE = "com.ralvenex.pdmgui.presentation.baseline.alwaysUseAdvancedDialog";
    
    /**
     * Stays null until getPanel first runs build. Once built, it is also the parent for every
     * confirmation and error message and for the dialogs opened from here.
     */
    private JPanel panel;
    /**
     * Stays null until build runs, so getFocusTraversal returns null if it is called before
     * getPanel.
     */
    private FocusTraversal focusTraversal;
    
    /**
     * Most of these managers are not used by this dialog's own logic. They are passed on to the
     * table, the table model, the status panel and the dialogs opened from the buttons.
     */
    private BaselineManager baselineManager;
    private DefinitionManager definitionManager;
    private SoftwareManager softwareManager;
    private TemplateManager templateManager;
    private LanguageManager languageManager;
    private VsimManager vsimManager;
    private DeviceManager deviceManager;
    private SettingsManager settingsManager;
    private PackageManager packageManager;
    private UserFileManager userFileManager;
    private PhoneBookManager phoneBookManager;
    private ParameterConversionManager parameterConversionManager;
    private GenericFileManager genericFileManager;
    private AppManager appManager;

    /**
     * Tracks which baselines were edited in the table; doApply and the unsaved-changes prompt both
     * read getModifiedBaselines from it.
     */
    private BaselineTableModel tableModel;
    /**
     * Holds settings edits separately from the table; its isModified flag and commitChanges
     * transaction are checked and applied apart from the baselines.
     */
    private BaselineStatusPanel baselineStatusPanel;

    /**
     * Constructs a new advanced baseline dialog.
     * 
     * @param closest the component that creates this dialog
     * @param baselineManager the baseline manager
     * @param definitionManager the definition manager
     * @param softwareManager the software manager
     * @param languageManager the language manager
     * @param templateManager the template manager
     * @param vsimManager the vsim manager
     * @param deviceManager the device manager
     * @param settingsManager the settings manager
     * @param packageManager the package manager
     * @param phoneBookManager the phone book manager
     * @param userFileManager the user file manager
     * @param parameterConversionManager the parameter conversion manager
     * @param genericFileManager the generic file manager
     * @param appManager the app manager
     */
    public AdvancedBaselineDialog(Component closest, BaselineManager baselineManager, DefinitionManager definitionManager,
            SoftwareManager softwareManager, LanguageManager languageManager, TemplateManager templateManager,
            VsimManager vsimManager, DeviceManager deviceManager, SettingsManager settingsManager,
            PackageManager packageManager, PhoneBookManager phoneBookManager, UserFileManager userFileManager,
            ParameterConversionManager parameterConversionManager, GenericFileManager genericFileManager, AppManager appManager) {

        super(closest, Translator.translate(TranslationId.BL_ADV_DLG_TITLE), true, true);

        this.baselineManager = baselineManager;
        this.definitionManager = definitionManager;
        this.softwareManager = softwareManager;
        this.languageManager = languageManager;
        this.templateManager = templateManager;
        this.vsimManager = vsimManager;
        this.deviceManager = deviceManager;
        this.settingsManager = settingsManager;
        this.packageManager = packageManager;
        this.userFileManager = userFileManager;
        this.phoneBookManager = phoneBookManager;
        this.parameterConversionManager = parameterConversionManager;
        this.genericFileManager = genericFileManager;
        this.appManager = appManager;

        // build, reached through getPanel, reads every manager field, so the assignments above
        // have to come before this call.
        initDialog();
    }


    /**
     * Creates the whole panel at once. The status panel goes in grid row 0 with zero weights, so
     * it keeps its natural height. The table goes in row 1 with weight 1.0 in both directions, so
     * it receives all extra space when the dialog is resized.
     */
    private void build() {

        panel = new JPanel(new GridBagLayout());
        panel.setBackground(Color.WHITE);
        panel.setBorder(BorderFactory.createTitledBorder(Translator.translate(TranslationId.BL_ADV_DLG_PNL_TITLE)));

        baselineStatusPanel = new BaselineStatusPanel(settingsManager);
        
        // The table gets the same model instance, so cell edits made in the table are what
        // getModifiedBaselines later reports.
        tableModel = new BaselineTableModel(baselineManager, definitionManager, softwareManager, templateManager, languageManager, vsimManager,
                deviceManager);
        BaselineTable table = new BaselineTable(tableModel, softwareManager, templateManager, languageManager, definitionManager);
        PdmTableScrollPane tableScrollPane = new PdmTableScrollPane(table);
        tableScrollPane.getViewport().setBackground(Color.WHITE);

        panel.add(baselineStatusPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
        panel.add(tableScrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));

        // Focus moves from the table to the basic-dialog button, then the checkbox, then the file
        // handling button, in the order these addNextComponent calls are made.
        focusTraversal = new FocusTraversal();
        focusTraversal.addNextComponent(table);

        JButton goToBasicDialogButton = new JButton(Translator.translate(TranslationId.BL_ADV_DLG_BTN_BASIC));
        goToBasicDialogButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                /* Prompt user if there are unsaved changes */
                if (tableModel.getModifiedBaselines().length > 0 || baselineStatusPanel.isModified()) {
                    
                    // Only shown when the table or the status panel holds edits. Any answer other
                    // than Yes, including closing the prompt, leaves the advanced dialog open with
                    // its edits intact.
                    final int result = JOptionPane.showConfirmDialog(panel, Translator.translate(TranslationId.BL_ADV_DLG_PNL_UNSAVED_MSG),
                            Translator.translate(TranslationId.BL_ADV_DLG_PNL_UNSAVED_HDR), JOptionPane.YES_NO_OPTION);
                    if (result != JOptionPane.YES_OPTION) {
                        return;
                    }
                }
                
                // The dialog closes before the basic dialog opens, and unsaved edits are dropped,
                // not applied. The basic dialog still uses panel as its parent component.
                closeDialog();
                
                (new FancyBaselineDialog(panel, baselineManager, definitionManager, deviceManager, vsimManager,
                        softwareManager, languageManager, templateManager, packageManager, settingsManager,
                        phoneBookManager, userFileManager, parameterConversionManager, genericFileManager, appManager)).showDialog();
            }
        });

        final JCheckBox alwaysStartAdvancedCheckBox = new JCheckBox(Translator.translate(TranslationId.BL_ADV_DLG_BTN_ALWAYS_USE_ADV));
        alwaysStartAdvancedCheckBox.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {

                // The preference is written on every toggle, straight away, whether or not the
                // dialog is later applied or cancelled.
                UserSettings.getInstance().setBoolean(ALWAYS_USE_ADVANCED_MODE, alwaysStartAdvancedCheckBox.isSelected());
            }
        });

        JButton fileHandlingButton = new JButton("File handling");
        fileHandlingButton.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {

                (new FileHandlerDialog(panel, definitionManager, softwareManager, languageManager, phoneBookManager, packageManager,
                        userFileManager, baselineManager, parameterConversionManager, genericFileManager)).showDialog();
            }
        });
        
        // Setting the state after the listener is attached does not fire an ActionEvent. Loading
        // the stored value therefore does not write it back.
        alwaysStartAdvancedCheckBox.setSelected(UserSettings.getInstance().getBoolean(ALWAYS_USE_ADVANCED_MODE));

        focusTraversal.addNextComponent(goToBasicDialogButton);
        focusTraversal.addNextComponent(alwaysStartAdvancedCheckBox);
        focusTraversal.addNextComponent(fileHandlingButton);
        
        addCustomComponentToButtonPanel(goToBasicDialogButton);
        addCustomComponentToButtonPanel(alwaysStartAdvancedCheckBox);
        addCustomComponentToButtonPanel(fileHandlingButton);
        
        addDialogButton(DialogButton.OK);
        addDialogButton(DialogButton.CANCEL);
    }

    @Override
    protected void doApply() {

        // With no modified baselines the baseline transaction is skipped, and apply goes straight
        // to committing the status panel settings.
        Baseline[] baselines = tableModel.getModifiedBaselines();
        if (baselines.length == 0) {
            updateSettingsManager();
            return;
        }
        
        /* Save modified baselines */
        final Transaction transaction = baselineManager.setBaselines(baselines);
        // The listener may be called on any status change, but it acts only on DONE, ERROR and
        // TIMEOUT. For example, with two edited baselines, one setBaselines transaction is sent;
        // when it reaches DONE, the settings commit starts, and when that reaches DONE, the dialog
        // closes.
        transaction.addListener(new ModelObjectListener() {
            
            public void modelObjectChanged(ModelObject object, Object oldState, Object newState) {

                switch (transaction.getStatus()) {

                case DONE:
                    updateSettingsManager();
                    break;
                    
                case ERROR:
                case TIMEOUT:
                    // On failure the settings are not committed and the dialog stays open, so the
                    // user can retry.
                    JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.BL_ADV_DLG_PNL_ERROR_SAVE_BL));
                    break;
                }
            }
        });
    }

    /**
     * Second step of apply. Closing the dialog is tied to this transaction's DONE status, so the
     * dialog stays open until the settings are stored.
     */
    private void updateSettingsManager() {
        
        final Transaction transaction = baselineStatusPanel.commitChanges();
        transaction.addListener(new ModelObjectListener() {

            public void modelObjectChanged(ModelObject object, Object oldState, Object newState) {

                switch (transaction.getStatus()) {

                case DONE:
                    closeDialog();
                    break;
                    
                case ERROR:
                case TIMEOUT:
                    // A settings failure leaves any baselines already saved in the first step in
                    // place; only this message is shown.
                    JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.BL_ADV_DLG_PNL_ERR_SAVE_SETTN));
                    break;
                }
            }
        });
    }

    @Override
    protected FocusTraversal getFocusTraversal() {
        return focusTraversal;
    }

    @Override
    protected JPanel getPanel() {
        // The null check makes build run only once, however often the base class asks for the
        // panel.
        if (panel == null) {
            build();
        }
        return panel;
    }

    @Override
    protected boolean hasValidInput() {
        // No input check ever blocks applying; errors surface only through the transaction
        // statuses in doApply.
        return true;
    }

    /**
     * Intentionally empty: the dialog holds no resources of its own to release on close.
     */
    @Override
    protected void doClose() {
    }
}

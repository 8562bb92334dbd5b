/*
 * Shows a modal dialog that offers four actions for a device: associate a number, run a template,
 * edit parameters, or do nothing. build creates the panel lazily on the first getPanel call and
 * disables any option that has nothing compatible. The constructor then reselects the option last
 * confirmed, which is stored in UserSettings under the radio button's name. When the continue
 * button, registered as OK, triggers doApply, the matching sub-dialog opens, and the wizard closes
 * only when that sub-dialog ends with OK or when no sub-dialog applies. doClose also closes any
 * open sub-dialog and saves the chosen option only after OK. updateFromSelection switches the
 * continue wording between next and OK.
 */
package com.ralvenex.pdmgui.presentation.devices;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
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
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The wizard that is displayed when a device is detected for the first time.
 */
public class DeviceWizard extends PdmDialog {
    private static final long serialVersionUID = 3655201059591870408L;

    /**
     * Settings key whose value is the name of the confirmed radio button: "associate", "template",
     * "edit" or "nothing".
     */
    private static final String LAST_USED_OPTION = "com.ralvenex.pdmgui.presentation.device.wizard.lastUsedOption";

    private static final String LABEL_OK = Translator.translate(TranslationId.DEV_WIZ_LABEL_OK);
    private static final String LABEL_NEXT = Translator.translate(TranslationId.DEV_WIZ_LABEL_NEXT);

    /**
     * Continue button text used while the selected option leads to a follow-up dialog.
     */
    private static final String BUTTON_NEXT = Translator.translate(TranslationId.DEV_WIZ_BUTTON_NEXT) + " >";

    private JLabel labelContinue;
    private JButton buttonContinue;

    /**
     * Non-null only while showSubDialog is running, so doClose can also close the sub-dialog when
     * the wizard closes.
     */
    private PdmDialog currentlyActiveSubDialog;

    /**
     * Focus order filled in build and handed to the dialog through getFocusTraversal.
     */
    private FocusTraversal focusTraversal;

    private JPanel panel;

    /**
     * The device that the wizard is used for.
     */
    private Device device;

    private ButtonGroup radioButtonGroup;

    /** The option to associate a number. */
    private JRadioButton associateButton;

    /** The option to run a template. */
    private JRadioButton templateButton;

    /** The option to do nothing. */
    private JRadioButton doNothingButton;

    /** The option to edit parameter values of the device */
    private JRadioButton editParametersButton;

    /** Manager to obtain numbers to associate with the device. */
    private VsimManager vsimManager;

    private TemplateManager templateManager;

    private DefinitionManager definitionManager;

    private DeviceManager deviceManager;

    /**
     * Constructs a device wizard.
     */
    public DeviceWizard(Component parent, Device device,
            VsimManager vsimManager,
            TemplateManager templateManager,
            DefinitionManager definitionManager,
            DeviceManager deviceManager) {
        super(parent, Translator.translate(TranslationId.DEV_WIZ_TITLE), true, true);

        this.device = device;
        this.vsimManager = vsimManager;
        this.templateManager = templateManager;
        this.definitionManager = definitionManager;
        this.deviceManager = deviceManager;

        focusTraversal = new FocusTraversal();

        // restoreLastSelectedOption reads radioButtonGroup and the radio buttons, which only build
        // creates, so the panel must already be built when it runs.
        initDialog();
        restoreLastSelectedOption();
    }

    /**
     * Builds the user interface. Used internally.
     */
    private void build() {
        // build runs only once, because getPanel calls it only while panel is still null.
        panel = new JPanel(new GridBagLayout());

        JPanel innerPanel = new JPanel(new GridBagLayout());

        JLabel headerLabel = new JLabel(Translator.translate(TranslationId.DEV_WIZ_HEADER));
        headerLabel.setFont(new Font(headerLabel.getFont().getName(), Font.PLAIN, 18));
        // A gridy of RELATIVE with a gridwidth of 0 (REMAINDER) puts each component on its own
        // row, so the components stack top to bottom in the order they are added.
        innerPanel.add(headerLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 8, 0, 8), 0, 0));

        String detectedDeviceText = Config.getApplicationName() + " "
                + Translator.translate(TranslationId.DEV_WIZ_DETECTED_DEVICE_1) + " " + device.getDeviceType()
                + " " + Translator.translate(TranslationId.DEV_WIZ_DETECTED_DEVICE_2) + " " + device.getParameterVersion();
        innerPanel.add(new JLabel(detectedDeviceText), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(18, 8, 0, 8), 0, 0));

        String whatToDoText = Translator.translate(TranslationId.DEV_WIZ_WHAT_TO_DO);
        innerPanel.add(new JLabel(whatToDoText), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 8, 0, 8), 0, 0));

        associateButton = new JRadioButton(Translator.translate(TranslationId.DEV_WIZ_RADIO_ASSOCIATE_NUMBER));
        associateButton.setName("associate");
        associateButton.setBackground(Color.WHITE);
        innerPanel.add(associateButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 8, 0, 8), 0, 0));

        // The indent lines up the explanation labels under the radio button text. For an icon-text
        // gap of 4 the indent is 22, and the label's left inset becomes 30.
        int labelIndent = associateButton.getIconTextGap() + 18;

        JLabel associateLabel;
        // With no compatible numbers the option is disabled and its label explains why, so it can
        // be neither selected by default nor restored.
        if (vsimManager.getVsimsCompatibleWithDevice(device).length == 0) {
            associateLabel = new JLabel(Translator.translate(TranslationId.DEV_WIZ_NO_COMPATIBLE_NUMBERS));
            associateButton.setEnabled(false);
        } else {
            associateLabel = new JLabel(Translator.translate(TranslationId.DEV_WIZ_LABEL_ASSOCIATE_NUMBER));
        }
        innerPanel.add(associateLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 8 + labelIndent, 0, 8), 0, 0));

        templateButton = new JRadioButton(Translator.translate(TranslationId.DEV_WIZ_RADIO_RUN_TEMPLATE));
        templateButton.setName("template");

        templateButton.setBackground(Color.WHITE);
        innerPanel.add(templateButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 8, 0, 8), 0, 0));

        JLabel templateLabel;
        // Compatibility depends on both the device type and the parameter version.
        if (templateManager.getCompatibleTemplates(device.getDeviceType(), device.getParameterVersion()).length == 0) {
            templateLabel = new JLabel(Translator.translate(TranslationId.DEV_WIZ_NO_COMPATIBLE_TEMPLATE));
            templateButton.setEnabled(false);
        } else {
            templateLabel = new JLabel(Translator.translate(TranslationId.DEV_WIZ_LABEL_RUN_TEMPLATE));
        }
        innerPanel.add(templateLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 8 + labelIndent, 0, 8), 0, 0));

        editParametersButton = new JRadioButton(Translator.translate(TranslationId.DEV_WIZ_RADIO_EDIT_PARAMETERS));
        editParametersButton.setName("edit");
        editParametersButton.setBackground(Color.WHITE);
        innerPanel.add(editParametersButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 8, 0, 8), 0, 0));

        JLabel editParametersLabel;
        // The check here is inverted compared with the two options above: the normal label appears
        // when a definition exists, and the button is disabled otherwise.
        if (definitionManager.hasCompatibleDefinition(device.getDeviceType(), device.getParameterVersion())) {
            editParametersLabel = new JLabel(Translator.translate(TranslationId.DEV_WIZ_LABEL_EDIT_PARAMETERS));
        } else {
            editParametersLabel = new JLabel(Translator.translate(TranslationId.DEV_WIZ_NO_COMPAT_DEF));
            editParametersButton.setEnabled(false);
        }

        innerPanel.add(editParametersLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1,
                0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 8 + labelIndent, 0, 8), 0, 0));

        doNothingButton = new JRadioButton(Translator.translate(TranslationId.DEV_WIZ_RADIO_DO_NOTHING));
        doNothingButton.setName("nothing");
        doNothingButton.setBackground(Color.WHITE);
        innerPanel.add(doNothingButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 8, 0, 8), 0, 0));

        innerPanel.add(new JLabel(Translator.translate(TranslationId.DEV_WIZ_LABEL_DO_NOTHING)), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 8 + labelIndent, 0, 8), 0, 0));

        labelContinue = new JLabel(LABEL_NEXT);
        innerPanel.add(labelContinue, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1,
                0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(18, 8, 0, 8), 0, 0));

        buttonContinue = new JButton(BUTTON_NEXT);
        // Registered as the dialog's OK button, which is the button restoreLastSelectedOption
        // focuses through getButton(DialogButton.OK).
        registerDialogButton(DialogButton.OK, buttonContinue);

        // A single listener serves all four radio buttons, so each user click refreshes the
        // continue text.
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                updateFromSelection();
            }
        };

        associateButton.addActionListener(listener);
        templateButton.addActionListener(listener);
        editParametersButton.addActionListener(listener);
        doNothingButton.addActionListener(listener);

        radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(associateButton);
        radioButtonGroup.add(templateButton);
        radioButtonGroup.add(editParametersButton);
        radioButtonGroup.add(doNothingButton);

        // Picks the first enabled option among associate and template, otherwise do nothing. Edit
        // parameters is never the default here, and restoreLastSelectedOption may replace this
        // choice later.
        if (associateButton.isEnabled()) {
            associateButton.setSelected(true);
        } else if (templateButton.isEnabled()) {
            templateButton.setSelected(true);
        } else {
            doNothingButton.setSelected(true);
        }

        innerPanel.setBackground(Color.WHITE);
        panel.setBackground(Color.WHITE);

        panel.setBorder(BorderFactory.createEtchedBorder());
        panel.add(innerPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(8, 8, 8, 8), 0, 0));

        focusTraversal.addNextComponent(associateButton);
        focusTraversal.addNextComponent(templateButton);
        focusTraversal.addNextComponent(doNothingButton);
        focusTraversal.addNextComponent(buttonContinue);

        // Adds the Cancel button next to the registered continue button.
        addDialogButton(DialogButton.CANCEL);

        setResizable(false);
    }

    /**
     * Displays a sub dialog.
     */
    private void showSubDialog(PdmDialog dialog) {
        // The field is cleared once showDialog returns, and until then doClose can reach the open
        // sub-dialog through it.
        currentlyActiveSubDialog = dialog;
        dialog.showDialog();
        currentlyActiveSubDialog = null;
    }

    private void saveLastSelectedOption() {
        // A ButtonGroup has at most one selected button, so the loop stores that button's name. If
        // nothing is selected, the stored value is left unchanged.
        for (Enumeration<AbstractButton> elements = radioButtonGroup.getElements(); elements.hasMoreElements();) {
            AbstractButton button = elements.nextElement();

            if (button.isSelected()) {
                UserSettings.getInstance().setString(LAST_USED_OPTION, button.getName());
                break;
            }
        }
    }

    private void restoreLastSelectedOption() {
        boolean operationWasSelected = false;

        // The value can be absent when nothing has been saved yet. In that case no name matches it
        // and "do nothing" is chosen.
        final String lastUsedOperation = UserSettings.getInstance().getString(LAST_USED_OPTION);

        for (Enumeration<AbstractButton> elements = radioButtonGroup.getElements(); elements.hasMoreElements();) {
            AbstractButton button = elements.nextElement();

            // Button names are the persisted keys, so an empty name is rejected with an Error
            // because it could not be told apart when restoring.
            if (button.getName().isEmpty()) {
                throw new Error("Unnamed radio buttons are not allowed");
            }

            // Disabled options are skipped. For example, a saved "template" with no compatible
            // templates now selects "do nothing" and focuses OK, not the default chosen in build.
            boolean preSelect = button.isEnabled() && button.getName().equals(lastUsedOperation);
            if (preSelect) {
                button.setSelected(true);
                button.requestFocusInWindow();
                operationWasSelected = true;
                break;
            }
        }

        if (operationWasSelected == false) {
            doNothingButton.setSelected(true);
            getButton(DialogButton.OK).requestFocusInWindow();
        }

        // Needed because setSelected does not fire ActionListeners, so the labels would otherwise
        // keep the text from build.
        updateFromSelection();
    }

    @Override
    protected void doApply() {
        // "Do nothing" leaves dialogToShow null and goes straight to closeDialog.
        PdmDialog dialogToShow = null;

        if (associateButton.isSelected()) {
            dialogToShow = new AssociateDeviceWithVsimDialog(panel, device, vsimManager);
        } else if (templateButton.isSelected()) {
            dialogToShow = new RunTemplateDialog(panel, device, templateManager, definitionManager);
        } else if (editParametersButton.isSelected()) {
            dialogToShow = new EditParametersDialog<Device>(panel, device, deviceManager, definitionManager);
        }

        if (dialogToShow != null) {
            showSubDialog(dialogToShow);

            DialogButton lastPressedButton = dialogToShow.getLastPressedButton();
            // Any result other than OK, such as Cancel or closing the sub-dialog, returns here and
            // keeps the wizard open so another option can be picked.
            if (lastPressedButton != DialogButton.OK) {
                return;
            }
        }

        closeDialog();
    }

    @Override
    protected void doClose() {
        if (currentlyActiveSubDialog != null) {
            currentlyActiveSubDialog.closeDialog();
        }

        // Saving only after OK means that cancelling never overwrites the remembered option.
        if (getLastPressedButton() == DialogButton.OK) {
            saveLastSelectedOption();
        }
    }

    @Override
    protected FocusTraversal getFocusTraversal() {
        return focusTraversal;
    }

    @Override
    protected JPanel getPanel() {
        if (panel == null) {
            build();
        }

        return panel;
    }

    @Override
    protected boolean hasValidInput() {
        // No input needs checking, because one radio button is always selected.
        return true;
    }

    /**
     * Update the UI depending on the selection made by the user.
     */
    private void updateFromSelection() {
        // If no button is selected, neither branch runs and the texts keep their previous values.
        if (associateButton.isSelected() || templateButton.isSelected() || editParametersButton.isSelected()) {
            buttonContinue.setText(BUTTON_NEXT);
            labelContinue.setText(LABEL_NEXT);
        } else if (doNothingButton.isSelected()) {
            buttonContinue.setText(DialogButton.OK.toString());
            labelContinue.setText(LABEL_OK);
        }
    }
}

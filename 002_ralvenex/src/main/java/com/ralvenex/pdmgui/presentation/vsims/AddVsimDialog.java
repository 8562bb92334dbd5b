/*
 * Modal dialog that collects a device type, parameter version, optional template, call-number
 * prefix and either one call number or a start/stop range, then asks VsimManager to create the
 * vsims. Picking a device fills the version combo, and picking a version refills the template
 * list, swaps the length and radix limiters of the input fields and sets currentDefinitionFile,
 * which the caret validator reads while the user types. PdmDialog drives the rest: getPanel builds
 * the components lazily, hasValidInput gates doApply, and doApply's sendRequest waits on the
 * returned Transaction to close the dialog or report an error. doClose stores the last choices in
 * UserSettings, and the constructor and listeners read them back to preselect them.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.pdmgui.constants.StatusConstants;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;
import com.ralvenex.pdmgui.model.parameters.v2.CallNumberDataType;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability.DefinitionCapabilityType;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmNumberFieldLimiter;
import com.ralvenex.pdmgui.presentation.PdmTextFieldLimiter;
import com.ralvenex.pdmgui.presentation.parameters.EditParametersDialog;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;

/**
 * Dialog for adding VSI/Ms.
 */
public class AddVsimDialog extends PdmDialog implements ActionListener {
    /**
     * UserSettings keys. doClose writes all four; the constructor, setupDefinitions,
     * DeviceTypeListener and refreshTemplates read them back to preselect the previous choice.
     * Only the prefix key is public.
     */
    public static final String SETTING_LAST_USED_PREFIX = "com.ralvenex.pdmgui.presentation.vsims.add.lastUsedPrefix";
    private static final String SETTING_LAST_USED_DEVICE_TYPE = "com.ralvenex.pdmgui.presentation.vsims.add.lastUsedDeviceType";
    private static final String SETTING_LAST_USED_PARAMETER_VERSION = "com.ralvenex.pdmgui.presentation.vsims.add.lastUsedParameterVersion";
    private static final String SETTING_LAST_USED_TEMPLATE = "com.ralvenex.pdmgui.presentation.vsims.add.lastUsedTemplate";
    /**
     * Translated once at class load; both labels are also spliced into the "stop must be larger
     * than start" messages in hasValidInput.
     */
    private static final String LABEL_START_CALL_NO = Translator.translate(TranslationId.ADD_VSIM_DLG_START_CALL_NUMBER);
    private static final String LABEL_STOP_CALL_NO = Translator.translate(TranslationId.ADD_VSIM_DLG_STOP_CALL_NUMBER);
    private static final long serialVersionUID = -3695982250188686185L;
    private static final String TITLE = Translator.translate(TranslationId.ADD_VSIM_TITLE);
    private static final String RADIOBUTTON_SINGLE_TEXT = Translator.translate(TranslationId.ADD_VSIM_DLG_SINGLE);
    private static final String RADIOBUTTON_RANGE_TEXT = Translator.translate(TranslationId.ADD_VSIM_DLG_RANGE);
    private static final String DLG_MAX_NUM_MESSAGE_1 = Translator.translate(TranslationId.ADD_VSIM_DLG_MAX_NUM_MESSAGE_1);
    private static final String DLG_MAX_NUM_MESSAGE_2 = Translator.translate(TranslationId.ADD_VSIM_DLG_MAX_NUM_MESSAGE_2);
    private static final String DLG_MUST_BE_LARGER = Translator.translate(TranslationId.ADD_VSIM_DLG_MUST_BE_LARGER);
    private static final String DLG_MAX_NUM_TITLE = Translator.translate(TranslationId.ADD_VSIM_DLG_MAX_NUM_TITLE);
    private static final String DLG_ONLY_DEC_ALLOWED = Translator.translate(TranslationId.ADD_VSIM_DLG_ONLY_DEC_ALLOWED);
    private ButtonGroup radioButtonGroup;
    private JRadioButton singleRadioButton;
    private JRadioButton rangeRadioButton;
    private JTextField prefixTextField;
    private JTextField callNoTextField;
    private JTextField startNoTextField;
    private JTextField stopNoTextField;
    private JComboBox deviceComboBox;
    private JComboBox parameterVersionCombo;
    private JComboBox templateComboBox;
    /**
     * True when every parameter version of the chosen device passes ParameterVersion.isHash. In
     * that case the version combo stays empty and disabled, getParameterVersion falls back to the
     * first version, and hasValidInput applies a different version check.
     */
    private boolean isHashParameterVersionSelected;
    /**
     * One instance serves as the caret listener of the prefix, call, start and stop fields, so all
     * four share one balloon and one OK-button state.
     */
    private VsimIdInputValidator callNumberInputValidator;
    private JLabel prefixLabel;
    private final VsimManager vsimManager;
    private final TemplateManager templateManager;
    private final DefinitionManager definitionManager;
    private TemplateListener templateListener;
    private JPanel panel;
    private FocusTraversal focusTraversal;
    /**
     * Set by ParameterVersionListener and read by the validator; null until a version is first
     * selected, and while it is null the validator accepts any input.
     */
    private DefinitionFile currentDefinitionFile;
    
    /**
     * Constructor.
     * @param parent the parent panel
     * @param vsimManager the vsim manager
     * @param templateManager the template manager
     * @param definitionManager the definition manager
     */
    public AddVsimDialog(JPanel parent,
            VsimManager vsimManager,
            TemplateManager templateManager,
            DefinitionManager definitionManager) {
        super(parent, TITLE, true);
        this.vsimManager = vsimManager;
        this.templateManager = templateManager;
        this.definitionManager = definitionManager;
        templateListener = new TemplateListener();
        // TemplateListener detaches itself after its first event, and doClose also removes it, so
        // the manager keeps no reference once the dialog is closed.
        templateManager.addListener(templateListener);
        // setupDefinitions and the prefix lookup below dereference components that only build()
        // creates, reached through getPanel(); they must exist by the time this line runs.
        setupDefinitions();
        // The prefix field is hidden when the current definition allows a prefix length of 0;
        // clearing it then keeps a stale saved prefix from being prepended to the call number.
        if (prefixTextField.isVisible()) {
            prefixTextField.setText(UserSettings.getInstance().getString(SETTING_LAST_USED_PREFIX));
        } else {
            prefixTextField.setText("");
        }
        repack();
    }

    private void setupDefinitions() {
        String lastUsedDeviceType = UserSettings.getInstance().getString(SETTING_LAST_USED_DEVICE_TYPE, "");

        // Device types that lack the noParameters capability. Arrays.asList gives a fixed-size
        // list, but it still supports the in-place sort below.
        List deviceTypes = Arrays.asList(definitionManager.getDeviceTypesWithOutCapability(DefinitionCapabilityType.noParameters));
        
        Collections.sort(deviceTypes);
        
        for (String deviceType : (List<String>)deviceTypes) {
            deviceComboBox.addItem(deviceType);
        }
        // Changing the selection fires DeviceTypeListener, which refills the parameter versions.
        // If the saved type is empty or no longer offered, the combo keeps whatever selection
        // adding the items left.
        deviceComboBox.setSelectedItem(lastUsedDeviceType);
    }
    
    /**
     * Creates the layout GUI.
     */
    private void build() {
        panel = new JPanel(new GridBagLayout());

        JPanel upperPanel = createUpperPanel();
        JPanel lowerPanel = createLowerPanel(true);
        
        panel.add(upperPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the lower panel spans to the end of
        // its row; the same value stretches the combos and text fields elsewhere.
        panel.add(lowerPanel, new GridBagConstraints(0, 1, 0, 1, 1.0, 1.0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Order in which keyboard focus moves through the inputs. The radio buttons sit between
        // the fields they enable.
        focusTraversal = new FocusTraversal();
        focusTraversal.addNextComponent(deviceComboBox);
        focusTraversal.addNextComponent(parameterVersionCombo);
        focusTraversal.addNextComponent(templateComboBox);
        focusTraversal.addNextComponent(prefixTextField);
        focusTraversal.addNextComponent(singleRadioButton);
        focusTraversal.addNextComponent(callNoTextField);
        focusTraversal.addNextComponent(rangeRadioButton);
        focusTraversal.addNextComponent(startNoTextField);
        focusTraversal.addNextComponent(stopNoTextField);
        
        // OK button; its enabled state is then driven by the validator through enableDialogButton
        // on every caret change.
        addDialogButton(DialogButton.OK, false);
        addDialogButton(DialogButton.CANCEL);

        setResizable(false);
        setInitialFocusComponent(deviceComboBox);
    }

    private JPanel createUpperPanel() {
        JPanel upperPanel = new JPanel(new GridBagLayout());

        String deviceTypeText = Translator.translate(TranslationId.ADD_VSIM_DLG_DEVICE_TYPE);
        JLabel deviceTypeLabel = new JLabel(deviceTypeText);
        deviceTypeLabel.setDisplayedMnemonic(KeyEvent.VK_D);
        upperPanel.add(deviceTypeLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(10, 8, 0, 0), 0, 0));

        deviceComboBox = new JComboBox();
        upperPanel.add(deviceComboBox,new GridBagConstraints(1, 0, 0, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 8), 0, 0));
        // The start of the chain: DeviceTypeListener fills the version combo, and its events run
        // ParameterVersionListener, which updates templates and field limits.
        deviceComboBox.addActionListener(new DeviceTypeListener());
        deviceTypeLabel.setLabelFor(deviceComboBox);
        
        String parameterVersionText = Translator.translate(TranslationId.ADD_VSIM_DLG_PARAMETER_VERSION);
        JLabel parameterVersionLabel = new JLabel(parameterVersionText);
        parameterVersionLabel.setDisplayedMnemonic(KeyEvent.VK_P);
        upperPanel.add(parameterVersionLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(10, 8, 0, 0), 0, 0));

        parameterVersionCombo = new JComboBox();
        parameterVersionCombo.addActionListener(new ParameterVersionListener());
        upperPanel.add(parameterVersionCombo,new GridBagConstraints(1, 1, 0, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 8), 0, 0));
        parameterVersionLabel.setLabelFor(parameterVersionCombo);

        String templateText = Translator.translate(TranslationId.ADD_VSIM_DLG_TEMPLATE);
        JLabel templateLabel = new JLabel(templateText);
        templateLabel.setDisplayedMnemonic(KeyEvent.VK_T);
        upperPanel.add(templateLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(10, 8, 0, 0), 0, 0));

        templateComboBox = new JComboBox();
        upperPanel.add(templateComboBox,
            new GridBagConstraints(1, 2, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(10, 5, 0, 8), 0, 0));
        templateLabel.setLabelFor(templateComboBox);

        JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
        // Row 4 sits below the template row at gridy 2, with row 3 left empty.
        upperPanel.add(separator, new GridBagConstraints(0, 4, 0, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(10, 8, 0, 8), 0, 0));

        return upperPanel;
    }

    /**
     * With showPrefix true, the prefix is on row 0, the single button and call number on row 1,
     * the range button and start number on row 2, the stop number on row 3 and the separator on
     * row 6. With false, the prefix label and field are still created because other methods
     * dereference them, but they are not added.
     */
    private JPanel createLowerPanel(boolean showPrefix) {
        callNumberInputValidator = new VsimIdInputValidator();
        JPanel lowerPanel = new JPanel(new GridBagLayout());

        singleRadioButton = new JRadioButton(RADIOBUTTON_SINGLE_TEXT);
        singleRadioButton.addActionListener(this);
        // Single mode is the default, so the start and stop fields are created disabled until the
        // range button is chosen.
        singleRadioButton.setSelected(true);
        singleRadioButton.setMnemonic(KeyEvent.VK_S);
        lowerPanel.add(singleRadioButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(8, 8, 0, 0), 0, 0));
        
        int row = 0;
        
        prefixLabel = new JLabel(Translator.translate(TranslationId.ADD_VSIM_DLG_PREFIX));
        prefixLabel.setDisplayedMnemonic(KeyEvent.VK_R);
        if (showPrefix) {
            lowerPanel.add(prefixLabel, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(8, 10, 0, 0), 0, 0));
        }
        
        prefixTextField = new JTextField(10);
        prefixTextField.addCaretListener(callNumberInputValidator);
        prefixLabel.setLabelFor(prefixTextField);
        if (showPrefix) {
            lowerPanel.add(prefixTextField,
                    new GridBagConstraints(2, row++, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                            new Insets(10, 5, 0, 8), 0, 0));
        }
        
        JLabel callNumberLabel = new JLabel(Translator.translate(TranslationId.ADD_VSIM_DLG_CALL_NUMBER));
        callNumberLabel.setDisplayedMnemonic(KeyEvent.VK_C);
        lowerPanel.add(callNumberLabel, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(8, 10, 0, 0), 0, 0));
        
        callNoTextField = new JTextField(10);
        callNoTextField.addCaretListener(callNumberInputValidator);
        
        callNumberLabel.setLabelFor(callNoTextField);
        lowerPanel.add(callNoTextField,new GridBagConstraints(2, row++, 0, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 8), 0, 0));

        rangeRadioButton = new JRadioButton(RADIOBUTTON_RANGE_TEXT);
        rangeRadioButton.addActionListener(this);
        rangeRadioButton.setSelected(false);
        rangeRadioButton.setMnemonic(KeyEvent.VK_R);
        lowerPanel.add(rangeRadioButton, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 8, 0, 0), 0, 0));

        JLabel startNoLabel = new JLabel(LABEL_START_CALL_NO);
        startNoLabel.setDisplayedMnemonic(KeyEvent.VK_A);
        lowerPanel.add(startNoLabel, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 8, 0, 0), 0, 0));

        startNoTextField = new JTextField(10);
        startNoTextField.setEnabled(false);
        startNoTextField.addCaretListener(callNumberInputValidator);
        startNoLabel.setLabelFor(startNoTextField);
        lowerPanel.add(startNoTextField,
            new GridBagConstraints(2, row++, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 8), 0, 0));

        JLabel stopNoLabel = new JLabel(LABEL_STOP_CALL_NO);
        stopNoLabel.setDisplayedMnemonic(KeyEvent.VK_O);
        lowerPanel.add(stopNoLabel, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 8, 0, 0), 0, 0));

        stopNoTextField = new JTextField(10);
        stopNoTextField.addCaretListener(callNumberInputValidator);
        stopNoTextField.setEnabled(false);
        stopNoLabel.setLabelFor(stopNoTextField);
        lowerPanel.add(stopNoTextField,
            new GridBagConstraints(2, row++, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 8), 0, 0));

        // Grouping the buttons ensures that selecting one clears the other.
        radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(singleRadioButton);
        radioButtonGroup.add(rangeRadioButton);

        lowerPanel.add(new JSeparator(JSeparator.HORIZONTAL),
            new GridBagConstraints(0, 6, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(10, 8, 0, 8), 0, 0));

        return lowerPanel;
    }

    /**
     * Rebuilds the template list. Index 0 is always the translated "none" entry, which sendRequest
     * maps to an empty template name. After it come only templates compatible with the current
     * device and version; with nothing selected, both are passed as "".
     */
    private void refreshTemplates(Template[] templates) {
        templateComboBox.removeAllItems();
        templateComboBox.addItem(Translator.translate(TranslationId.ADD_VSIM_DLG_NONE));
        String lastUsedTemplate = UserSettings.getInstance().getString(SETTING_LAST_USED_TEMPLATE, "");
        String deviceType = deviceComboBox.getSelectedItem() != null ? deviceComboBox.getSelectedItem().toString() : "";
        String parameterVersion = getParameterVersion() != null ? getParameterVersion().toString() : "";
        for (Template template : templates) {
            if (template.isCompatibleWith(deviceType, parameterVersion)) {
                templateComboBox.addItem(template.getName());
            }
        }
        // Reselects the saved template if it is still listed after filtering.
        templateComboBox.setSelectedItem(lastUsedTemplate);
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed(final ActionEvent event) {
        callNoTextField.setEnabled(singleRadioButton.isSelected());
        startNoTextField.setEnabled(rangeRadioButton.isSelected());
        stopNoTextField.setEnabled(rangeRadioButton.isSelected());

        final JTextField editField;
        if (singleRadioButton.isSelected()) {
            editField = callNoTextField;
        } else {
            editField = startNoTextField;
        }
        
        callNumberInputValidator.closeBalloon();

        // The focus request is deferred until the current click event has been processed, so the
        // clicked radio button does not keep focus over it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                editField.requestFocusInWindow();
            }
        });
    }
    
    /**
     * Reached only through doApply, after hasValidInput has passed.
     */
    private void sendRequest() {
        String templateName = templateComboBox.getSelectedItem().toString();
        // Index 0 is the "none" placeholder from refreshTemplates.
        if (templateComboBox.getSelectedIndex() == 0) {
            templateName = "";
        }
        
        String parameterVersion = getParameterVersion();
        
        final Transaction transaction;
        if (rangeRadioButton.isSelected()) {
            // Range mode passes prefix, start and stop separately. A NumberFormatException from
            // the manager shows an error and returns with the dialog still open and no
            // transaction.
            try { 
                transaction = vsimManager.createVsims(
                        prefixTextField.getText(),
                        startNoTextField.getText(),
                        stopNoTextField.getText(),
                        deviceComboBox.getSelectedItem().toString(),
                        parameterVersion,
                        templateName);
            } catch (NumberFormatException e) {
                String messageText = Translator.translate(TranslationId.ADD_VSIM_DLG_RANGE_ERR_MESSAGE);
                String titleText = Translator.translate(TranslationId.ADD_VSIM_DLG_RANGE_ERR_TITLE);
               
                JOptionPane.showMessageDialog(panel, messageText, titleText, JOptionPane.ERROR_MESSAGE);
                return;
            }
        } else { // single field
                                
            // Single mode concatenates prefix and call number into one call number, e.g. "12" +
            // "345" becomes "12345".
            transaction = vsimManager.createVsim(
                    prefixTextField.getText() + callNoTextField.getText(),
                    deviceComboBox.getSelectedItem().toString(),
                    parameterVersion,
                    templateName);
        }
        
        // The outcome arrives later through the transaction. Only DONE and ERROR are handled; any
        // other status leaves the listener attached for the next change.
        if (transaction != null) {
            transaction.addListener(new ModelObjectListener() {
                public void modelObjectChanged(ModelObject object, Object oldValue, Object newValue) {
                    switch(transaction.getStatus()) {
                        case DONE:
                            // Detaching first stops further transaction events from running the
                            // close and edit steps again.
                            object.removeListener(this);
                            closeDialog();
                            String deviceType = deviceComboBox.getSelectedItem().toString();
                            String paramVersion = getParameterVersion();
                            // For definitions with forceEditOnCreate, the new vsim's parameter
                            // editor opens at once. ParameterVersionListener forces single mode
                            // for such definitions, so the prefix plus call number rebuilt here
                            // matches what was created.
                            if (definitionManager.getDefinition(
                                    deviceType, paramVersion).hasCapability(DefinitionCapabilityType.forceEditOnCreate)) {
                                String callNo = prefixTextField.getText() + callNoTextField.getText();
                                Vsim[] vsims = vsimManager.findVsimsByCallNo(callNo, deviceType);
                                // The editor opens only when the lookup finds exactly one vsim
                                // with that call number and device type.
                                if (vsims.length == 1) {
                                    new EditParametersDialog<Vsim>(getPanel(), vsims[0],
                                            vsimManager, definitionManager, true).showDialog();
                                }
                            }
                            break;
                        case ERROR:
                            object.removeListener(this);
                            
                            String message;
                            // The transaction data is read as an Integer status code.
                            // LICENSE_ERROR gets its own message and any other code a generic one;
                            // the dialog stays open either way.
                            if (((Integer)transaction.getData()).intValue() == StatusConstants.LICENSE_ERROR) {
                                message = Translator.translate(TranslationId.ADD_VSIM_DLG_LICENSE_ERROR);
                            } else {
                                message = Translator.translate(TranslationId.ADD_VSIM_DLG_CREATE_NUM_ERROR); 
                            }
                            
                            String title = Translator.translate(TranslationId.ADD_VSIM_DLG_CREATE_ERR_TITLE); 
                                                        
                            JOptionPane.showMessageDialog(panel, message, title, JOptionPane.ERROR_MESSAGE);
                            break;
                    }
                }
            });
        }
    }
    
    /**
     * Returns the selected version. When the combo has no selection, as for a hash-only device, it
     * falls back to the device's first version if all versions pass isHash. It returns null when
     * the device has no versions (allHash stays true but the length check fails) or when a mixed
     * list has nothing selected.
     */
    private String getParameterVersion() {
        String selectedItem = (String)parameterVersionCombo.getSelectedItem();
        if (selectedItem == null) {
            String[] versionsForDevice = definitionManager.getVersionsForDevice((String)deviceComboBox.getSelectedItem());
            boolean allHash = true;
            for (String v : versionsForDevice) {
                if (!ParameterVersion.isHash(v)) {
                    allHash = false;
                    break;
                }
            }
            if (versionsForDevice.length > 0 && allHash) {
                selectedItem = versionsForDevice[0];
            } else {
                selectedItem = null;
            }
            
        }
        return selectedItem;
    }
    
    /**
     * Runs on every device combo action and decides between hash-only and selectable versions.
     */
    private final class DeviceTypeListener implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            String lastUsedVersion = UserSettings.getInstance().getString(SETTING_LAST_USED_PARAMETER_VERSION, "");
            // removeAllItems fires ParameterVersionListener with no selection; that run refreshes
            // templates and returns before touching the fields.
            parameterVersionCombo.removeAllItems();
            String[] versionsForDevice = definitionManager.getVersionsForDevice(
                    (String)deviceComboBox.getSelectedItem());
            boolean allHash = true;
            for (String v : versionsForDevice) {
                if (!ParameterVersion.isHash(v)) {
                    allHash = false;
                    break;
                }
            }
            // Hash-only device: the version combo is left empty and disabled, and templates are
            // refreshed here because no version events fire. currentDefinitionFile and the field
            // limiters are not updated on this path.
            if (allHash && versionsForDevice.length > 0) {
                isHashParameterVersionSelected = true;
                parameterVersionCombo.setEnabled(false);
                rangeRadioButton.setEnabled(true);
                refreshTemplates(templateManager.getItems());
            } else {
                isHashParameterVersionSelected = false;
                parameterVersionCombo.setEnabled(true);
                // The first addItem selects that version and fires ParameterVersionListener.
                // setSelectedItem then tries the saved version and fires again only if the
                // selection changes.
                for (String version : versionsForDevice) {
                    parameterVersionCombo.addItem(version);
                }
                parameterVersionCombo.setSelectedItem(lastUsedVersion);
            }
        }
    }
    
    /**
     * Runs on every version selection change, including the null selections produced while the
     * combo is being rebuilt.
     */
    private final class ParameterVersionListener implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            // Runs before the null checks, so the template list is rebuilt even for an empty
            // selection.
            refreshTemplates(templateManager.getItems());
            
            if (deviceComboBox.getSelectedItem() == null) {
                return;
            }
            
            if (parameterVersionCombo.getSelectedItem() == null) {
                return;
            }
            
            // Set call number input length limiter and make prefix field visible or not
            String deviceType = deviceComboBox.getSelectedItem().toString();
            // Stored in the field so the caret validator checks input against the same definition.
            currentDefinitionFile = definitionManager.getDefinition(deviceType, getParameterVersion());
            callNumberInputValidator.setCurrentDefinitionFile(currentDefinitionFile);
            long prefMax = 2147483647;
            long bodyMax = 2147483647;
            int prefixRadix = 10;
            int bodyRadix = 10;

            // A prefix maximum of 0 hides the prefix row further down.
            long prefixMaxLength = currentDefinitionFile.getPrefixMaxLength();
            long bodyMaxLength = currentDefinitionFile.getBodyMaxLength();
            
            // Prefixes and bodies of hexArray type take hexadecimal digits; every other type stays
            // at radix 10.
            if (currentDefinitionFile.getCallNumberPrefixDataType() == CallNumberDataType.hexArray) {
                prefixRadix = 16;
            }
            if (currentDefinitionFile.getCallNumberBodyDataType() == CallNumberDataType.hexArray) {
                bodyRadix = 16;
            }
            
            // setDocument replaces the field's model along with its text, so the current texts are
            // saved here and written back afterwards. Caret listeners belong to the field, not the
            // document, so the validator stays attached.
            String prefixText = prefixTextField.getText();
            String callNoText = callNoTextField.getText();
            String startNoText = startNoTextField.getText();
            String stopNoText = stopNoTextField.getText();
            
            // The prefix type decides the limiter type for prefix, start and stop. In the numeric
            // case start and stop always use radix 10, matching the decimal-only range check in
            // hasValidInput, while the prefix uses its own radix.
            if (currentDefinitionFile.getCallNumberPrefixDataType() == CallNumberDataType.string) {
                prefixTextField.setDocument(new PdmTextFieldLimiter(prefixMaxLength));
                startNoTextField.setDocument(new PdmTextFieldLimiter(bodyMaxLength));
                stopNoTextField.setDocument(new PdmTextFieldLimiter(bodyMaxLength));
            } else {
                prefixTextField.setDocument(new PdmNumberFieldLimiter(prefixMaxLength, prefixRadix));
                startNoTextField.setDocument(new PdmNumberFieldLimiter(bodyMaxLength, 10));
                stopNoTextField.setDocument(new PdmNumberFieldLimiter(bodyMaxLength, 10));
            }
            // The call number field follows the body's own type, not the prefix's.
            callNoTextField.setDocument(currentDefinitionFile.getCallNumberBodyDataType() == CallNumberDataType.string
                    ? new PdmTextFieldLimiter(bodyMaxLength) : new PdmNumberFieldLimiter(bodyMaxLength, bodyRadix));
            
            prefixTextField.setText(prefixText);
            callNoTextField.setText(callNoText);
            startNoTextField.setText(startNoText);
            stopNoTextField.setText(stopNoText);
            
            // A prefix maximum of 0 means no prefix: label and field are hidden and the field
            // cleared.
            boolean visible = prefixMaxLength != 0;
            prefixLabel.setVisible(visible);
            prefixTextField.setVisible(visible);
            if (!visible) {
                prefixTextField.setText(""); 
            }
            
            // Disable range vsim creation for capability forceEditOnCreate
            String parameterVersion = getParameterVersion();
            // forceEditOnCreate rules out range creation. A programmatic setSelected does not fire
            // an ActionEvent, so actionPerformed does not run, and the fields are enabled and
            // disabled here by hand.
            if (definitionManager.getDefinition(
                    deviceType, parameterVersion).hasCapability(
                            DefinitionCapabilityType.forceEditOnCreate)) {
                singleRadioButton.setSelected(true);
                callNoTextField.setEnabled(true);
                startNoTextField.setEnabled(false);
                stopNoTextField.setEnabled(false);
                rangeRadioButton.setEnabled(false);
                
            } else {
                rangeRadioButton.setEnabled(true);
            }
            
            // Limits and definition have changed, so any balloon raised under the old definition
            // is closed.
            callNumberInputValidator.closeBalloon();
            
            // Repacking resizes the dialog after the prefix row is shown or hidden.
            repack();
        }
    }
    
    /**
     * Refreshes the template list once and then detaches, so later template changes are not picked
     * up by this dialog.
     */
    private class TemplateListener implements ModelObjectListener {
        public void modelObjectChanged(ModelObject object, Object oldValue, Object newValue) {
            refreshTemplates(templateManager.getItems());
            object.removeListener(this);
        }
    }
    
    // --- PdmDialog implementation ---
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void doApply() {
        sendRequest();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doClose() {
        // The prefix is saved even when it is hidden, in which case an empty string is stored.
        UserSettings.getInstance().setString(SETTING_LAST_USED_PREFIX, prefixTextField.getText());
        
        if (deviceComboBox.getSelectedItem() != null) {
            String value = deviceComboBox.getSelectedItem().toString();
            UserSettings.getInstance().setString(SETTING_LAST_USED_DEVICE_TYPE, value);
        }

        // The version is saved only when the combo has a selection, so a hash-only device leaves
        // the previously saved version untouched.
        if (parameterVersionCombo.getSelectedItem() != null) {
            String value = parameterVersionCombo.getSelectedItem().toString();
            UserSettings.getInstance().setString(SETTING_LAST_USED_PARAMETER_VERSION, value);
        }

        if (templateComboBox.getSelectedItem() != null) {
            String value = templateComboBox.getSelectedItem().toString();
            UserSettings.getInstance().setString(SETTING_LAST_USED_TEMPLATE, value);
        }

        templateManager.removeListener(templateListener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected FocusTraversal getFocusTraversal() {
        return focusTraversal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JPanel getPanel() {
        // The first call builds every component. Many methods assume the components exist, so
        // getPanel must have run before them.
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
        // Checks run in a fixed order and the first failure shows its message and returns false:
        // device, version, mode-specific number checks, parameter management, definition existence
        // and primary database, and finally duplicates via canCreate.
        String message;
        String title;
        
        int prefix = 0;
                        
        if (deviceComboBox.getSelectedItem() == null) {
            message = Translator.translate(TranslationId.ADD_VSIM_DLG_SELECT_DEV_MSG);
            title = Translator.translate(TranslationId.ADD_VSIM_DLG_SELECT_DEV_TITLE);
            JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        // Make sure that the user select a parameter version
        String deviceType = deviceComboBox.getSelectedItem().toString();
        // A hash-only device has no combo selection to check; instead the device itself must allow
        // parameter management.
        if (isHashParameterVersionSelected) {
            if (!definitionManager.isParameterManagementAllowed(deviceType)) {
                String messageText = Translator.translate(TranslationId.ADD_VSIM_DLG_SELECT_PARM_MSG);
                String titleText = Translator.translate(TranslationId.ADD_VSIM_DLG_SELECT_PARM_TITLE);

                JOptionPane.showMessageDialog(panel, messageText, titleText, JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
        } else {
            if (parameterVersionCombo.getSelectedItem() == null) {
                String messageText = Translator.translate(TranslationId.ADD_VSIM_DLG_SELECT_PARM_MSG);
                String titleText = Translator.translate(TranslationId.ADD_VSIM_DLG_SELECT_PARM_TITLE);
    
                JOptionPane.showMessageDialog(panel, messageText, titleText, JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
        }
                
        StringBuilder sb = new StringBuilder();
        sb.append(Translator.translate(TranslationId.ADD_VSIM_DLG_MAX_SYS_MESSAGE_1));
        String maxSysMessage1 = sb.toString();
        sb = new StringBuilder();
        sb.append(Translator.translate(TranslationId.ADD_VSIM_DLG_MAX_SYS_MESSAGE_2));
        String maxSysMessage2 = sb.toString();
        String maxSysTitle = Translator.translate(TranslationId.ADD_VSIM_DLG_MAX_SYS_TITLE);

        boolean canCreate;
        if (rangeRadioButton.isSelected()) {
                        
            // begin later holds stop minus start, the size of the range.
            int begin = 0;
            int end = 0;
            // Number of trailing digits that may differ within a range
            int rangeNoOfCharacters = 9;
            String prefixText = "";
            String min = "";
            String max = "";
            
            // Range numbers must be decimal whatever the body type; the start and stop limiters
            // are radix 10 for the same reason.
            if (!Tools.containsOnlyDigits(startNoTextField.getText()) || !Tools.containsOnlyDigits(stopNoTextField.getText())) {
                JOptionPane.showMessageDialog(panel, DLG_ONLY_DEC_ALLOWED);
                return false;
            }
                        
            // Beyond nine digits, start and stop must have equal length. A longer start is
            // reported as stop smaller than start; a longer stop means the range would reach past
            // the nine varying digits and is reported as too many.
            if (startNoTextField.getText().length() > rangeNoOfCharacters) {
                if (startNoTextField.getText().length() != stopNoTextField.getText().length()) {
                    if (startNoTextField.getText().length() > stopNoTextField.getText().length()) {
                        JOptionPane.showMessageDialog(panel, "\"" + LABEL_STOP_CALL_NO + "\"" + " " + DLG_MUST_BE_LARGER + " " + "\"" + LABEL_START_CALL_NO + "\"");
                        return false;
                    } else if (startNoTextField.getText().length() < stopNoTextField.getText().length()) {
                        message = DLG_MAX_NUM_MESSAGE_1 + " " + VsimManager.getMaxNoOfVsimsToCreate() + " " + DLG_MAX_NUM_MESSAGE_2;
                        JOptionPane.showMessageDialog(panel, message, DLG_MAX_NUM_TITLE, JOptionPane.INFORMATION_MESSAGE);
                        return false;
                    }
                } else {
                    // Compares the leading, non-varying digits, and the first difference rejects
                    // the range. A larger start digit is reported as stop smaller than start, a
                    // smaller one as too many: start "1234567890" and stop "2234567890" differ at
                    // index 0, and since 1 < 2 the too-many message appears.
                    for (int i = 0; i < startNoTextField.getText().length() - rangeNoOfCharacters; i++) {
                        if (!(startNoTextField.getText().charAt(i) == stopNoTextField.getText().charAt(i))) {
                            try {
                                // JTextComponent.getText(offset, length) reads one character from
                                // the document and declares BadLocationException; i stays below
                                // the text length here.
                                if (Integer.parseInt(startNoTextField.getText(i, 1)) > Integer.parseInt(stopNoTextField.getText(i, 1))) {
                                    JOptionPane.showMessageDialog(panel, "\"" + LABEL_STOP_CALL_NO + "\"" + " " + DLG_MUST_BE_LARGER + " " + "\"" + LABEL_START_CALL_NO + "\"");
                                } else {
                                    message = DLG_MAX_NUM_MESSAGE_1 + " " + VsimManager.getMaxNoOfVsimsToCreate() + " " + DLG_MAX_NUM_MESSAGE_2;
                                    JOptionPane.showMessageDialog(panel,message, DLG_MAX_NUM_TITLE, JOptionPane.INFORMATION_MESSAGE);
                                }
                            } catch (BadLocationException e) {
                                // never get here
                            }
                            
                            return false;
                        }
                    }
                }
                
                // Splits into the shared leading digits and the varying tail. Start "12000000005"
                // and stop "12000000042" give prefixText "12", min "000000005" and max
                // "000000042".
                prefixText = startNoTextField.getText().substring(0, startNoTextField.getText().length() - rangeNoOfCharacters); 
                min = startNoTextField.getText().substring(startNoTextField.getText().length() - rangeNoOfCharacters, startNoTextField.getText().length());
                max = stopNoTextField.getText().substring(stopNoTextField.getText().length() - rangeNoOfCharacters, stopNoTextField.getText().length());
            } else { 
                // Up to nine digits, the whole texts are parsed.
                min = startNoTextField.getText();
                max = stopNoTextField.getText(); 
            }   
             
            try {
                // An empty field makes parseInt throw, which is reported as a non-decimal entry.
                // In the example above, 42 - 5 = 37.
                begin = Integer.parseInt(min);
                end = Integer.parseInt(max);
                begin = end - begin;
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(panel, DLG_ONLY_DEC_ALLOWED);
                return false;
            }
            
            // Equal start and stop give 0 and are rejected the same way as a stop below the start.
            if (begin <= 0) {
                JOptionPane.showMessageDialog(panel, "\"" + LABEL_STOP_CALL_NO + "\"" + " " + DLG_MUST_BE_LARGER + " " + "\"" + LABEL_START_CALL_NO + "\"");
                return false;
            } else if (begin >= VsimManager.getMaxNoOfVsimsToCreate()) {
                message = DLG_MAX_NUM_MESSAGE_1 + " " + VsimManager.getMaxNoOfVsimsToCreate() + " " + DLG_MAX_NUM_MESSAGE_2;
                JOptionPane.showMessageDialog(panel, message, DLG_MAX_NUM_TITLE, JOptionPane.INFORMATION_MESSAGE);
                return false;
            } else if (vsimManager.getNoOfSavedVsims() + begin >= vsimManager.getMaxNoOfVsims()) {
                String maxSysMessage = maxSysTitle;
                message = maxSysMessage1 + " " + vsimManager.getMaxNoOfVsims() + " " + maxSysMessage2;
                
                JOptionPane.showMessageDialog(panel, message, maxSysMessage, JOptionPane.INFORMATION_MESSAGE);
                
                return false;
            }
            
            // The full prefix is the prefix field plus the shared leading digits, and min and max
            // are the varying tails or the whole texts.
            canCreate = vsimManager.canCreate(prefixTextField.getText() + prefixText , min, max,
                    (String)deviceComboBox.getSelectedItem());

        } else { // single 
            
            if (callNoTextField.getText().equals("")) {
                message = Translator.translate(TranslationId.ADD_VSIM_DLG_EMPTY_NUM_MESSAGE);
                title = Translator.translate(TranslationId.ADD_VSIM_DLG_EMPTY_NUM_TITLE);
                
                JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
            
            // Single mode is refused once the saved count already equals or exceeds the system
            // maximum.
            if (vsimManager.getNoOfSavedVsims() >= vsimManager.getMaxNoOfVsims()) {
                String maxSysMessage = maxSysTitle;
                message = maxSysMessage1 + " " + vsimManager.getMaxNoOfVsims() + " " + maxSysMessage2;
                JOptionPane.showMessageDialog(panel, message, maxSysMessage, JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
            
            canCreate = vsimManager.canCreate(
                    prefixTextField.getText() + callNoTextField.getText(),
                    (String)deviceComboBox.getSelectedItem());
        }
        
        // Check parameter version
        String parameterVersion = getParameterVersion();
        // Runs for both modes after canCreate is computed; getParameterVersion supplies the hash
        // fallback when the combo is empty.
        if (!definitionManager.isParameterManagementAllowed(deviceType, parameterVersion)) {
            message = Translator.translate(TranslationId.ADD_VSIM_DLG_DISALLOWED_MSG);
            title = Translator.translate(TranslationId.ADD_VSIM_DLG_DISALLOWED_TITLE);
            JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        
        // The definition lookup and primary-database check apply only to selectable, non-hash
        // versions.
        if (!isHashParameterVersionSelected) {
            // Check that we have a device definition
            DefinitionFile definition = definitionManager.getDefinition(deviceType, parameterVersion);
            if (definition == null) {
                message = Translator.translate(TranslationId.ADD_VSIM_DLG_INTERNAL_MSG);
                title = Translator.translate(TranslationId.ADD_VSIM_DLG_INTERNAL_TITLE);
                JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
            
            // Check if this is a primary database.
            if (definition.hasCapability(DefinitionCapabilityType.primaryDatabase)) {
                message = Translator.translate(TranslationId.ADD_VSIM_DLG_PRIMARY_MSG);
                title = Translator.translate(TranslationId.ADD_VSIM_DLG_PRIMARY_TITLE);
                JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
        }
                
        // A false canCreate is reported as the number already existing, and that false is
        // returned.
        if (!canCreate) {
            message = Translator.translate(TranslationId.ADD_VSIM_DLG_ALREADY_MESSAGE);
            title = Translator.translate(TranslationId.ADD_VSIM_DLG_ALREADY_TITLE);
            JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
        }
        
        return canCreate;
    }
    
    /**
     * caretUpdate fires on every caret move or text change and re-validates with the source field
     * as context. A balloon is raised only on the field being edited, the first failing check
     * wins, and the total-number balloon appears only when prefix and body are each valid.
     */
    private class VsimIdInputValidator extends VsimIdBalloonValidator implements CaretListener {
        @Override
        public void caretUpdate(CaretEvent event) {
            validate((Component)event.getSource());
        }

        public boolean validate(Component component) {
            // Before any definition is known, input is accepted and OK stays enabled.
            if (currentDefinitionFile == null) {
                enableDialogButton(DialogButton.OK, true);
                return true;
            }
            
            boolean body;
            int prefix = 0;
            
            boolean pref = currentDefinitionFile.isValidPrefix(prefixTextField.getText());
            
            boolean total;
            // In single mode the call number field is the body checked alone and together with the
            // prefix.
            if (singleRadioButton.isSelected()) {
                total = currentDefinitionFile.isValidNumber(prefixTextField.getText(), callNoTextField.getText());
                body = currentDefinitionFile.isValidBody(callNoTextField.getText());
                if (!pref && (component == prefixTextField)) {
                    showBalloon(prefixTextField, getPrefixHelp());
                } else if (!body && (component == callNoTextField)) {
                    showBalloon(callNoTextField, getBodyHelp());
                } else if (!total && pref && body) {
                    showBalloon(component, getTotalHelp());
                } else {
                    closeBalloon();
                }
            } else {
                // In range mode the stop field stands in for the body and the full number. The
                // start field is only checked for being empty, and its balloon names the body data
                // type's display string.
                total = currentDefinitionFile.isValidNumber(prefixTextField.getText(), stopNoTextField.getText());
                body = currentDefinitionFile.isValidBody(stopNoTextField.getText());
                if (!pref && (component == prefixTextField)) {
                    showBalloon(prefixTextField, getPrefixHelp());
                } else if ((startNoTextField.getText().length() == 0) && (component == startNoTextField)) {
                    showBalloon(startNoTextField, "Enter " + currentDefinitionFile.getCallNumberBodyDataType().toDisplayString());
                } else if (!body && (component == stopNoTextField)) {
                    showBalloon(stopNoTextField, getBodyHelp());
                } else if (!total && pref && body) {
                    showBalloon(component, getTotalHelp());
                } else {
                    closeBalloon();
                }
            }
            
            // The OK button follows only the total check, while the return value needs prefix,
            // body and total all valid.
            enableDialogButton(DialogButton.OK, total);
            return (pref && body) && total;
        }
    };
}

/*
 * Collects a device type, a parameter version, an optional template and either one call number or
 * a decimal start/stop range, then asks the VsimManager to create the matching vsims. Picking a
 * device refills the version combo. Picking a version refreshes the template list, loads the
 * DefinitionFile, swaps the field limiters, shows or hides the prefix, and arms a caret-driven
 * validator that shows hint balloons and enables OK. On apply, hasValidInput checks the
 * selections, the number range and the manager's limits, and sendRequest starts a Transaction
 * whose listener closes the dialog on DONE or shows an error. The last-used choices are saved to
 * UserSettings in doClose and restored when the dialog is next built.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.parameters.v2.CallNumberDataType;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmNumberFieldLimiter;
import com.ralvenex.pdmgui.presentation.PdmTextFieldLimiter;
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

public class AddVsimDialog extends PdmDialog implements ActionListener {

    /**
     * Key under which doClose stores the prefix text and the constructor reads it back; the three
     * keys below work the same way for device type, parameter version and template name.
     */
    public static final String SETTING_LAST_USED_PREFIX =
            "com.ralvenex.pdmgui.presentation.vsims.add.lastUsedPrefix";
    
    private static final String SETTING_LAST_USED_DEVICE_TYPE =
            "com.ralvenex.pdmgui.presentation.vsims.add.lastUsedDeviceType";

    private static final String SETTING_LAST_USED_PARAMETER_VERSION =
            "com.ralvenex.pdmgui.presentation.vsims.add.lastUsedParameterVersion";

    private static final String SETTING_LAST_USED_TEMPLATE =
            "com.ralvenex.pdmgui.presentation.vsims.add.lastUsedTemplate";

	/**
	 * These two labels are also quoted inside the "must be larger" messages that hasValidInput
	 * builds.
	 */
	private static final String LABEL_START_CALL_NO = Translator
		.translate(TranslationId.ADD_VSIM_DLG_START_CALL_NUMBER);

    private static final String LABEL_STOP_CALL_NO = Translator
    	.translate(TranslationId.ADD_VSIM_DLG_STOP_CALL_NUMBER);

    private static final long serialVersionUID = -3695982250188686185L;
    
	private static final String TITLE = Translator.translate(TranslationId.ADD_VSIM_TITLE);

	private static final String RADIOBUTTON_SINGLE_TEXT = Translator
		.translate(TranslationId.ADD_VSIM_DLG_SINGLE);
	
	private static final String RADIOBUTTON_RANGE_TEXT = Translator
		.translate(TranslationId.ADD_VSIM_DLG_RANGE);

	/**
	 * The two halves of the too-many message; hasValidInput puts
	 * VsimManager.getMaxNoOfVsimsToCreate() between them, separated by spaces.
	 */
	private static final String DLG_MAX_NUM_MESSAGE_1 = Translator
		.translate(TranslationId.ADD_VSIM_DLG_MAX_NUM_MESSAGE_1);

	private static final String DLG_MAX_NUM_MESSAGE_2 = Translator
		.translate(TranslationId.ADD_VSIM_DLG_MAX_NUM_MESSAGE_2);

	private static final String DLG_MUST_BE_LARGER = Translator
		.translate(TranslationId.ADD_VSIM_DLG_MUST_BE_LARGER);

	private static final String DLG_MAX_NUM_TITLE = Translator
		.translate(TranslationId.ADD_VSIM_DLG_MAX_NUM_TITLE);

	private static final String DLG_ONLY_DEC_ALLOWED = Translator
		.translate(TranslationId.ADD_VSIM_DLG_ONLY_DEC_ALLOWED);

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
	 * One instance listens to the caret of all four number fields and reads currentDefinitionFile,
	 * so it checks nothing until a parameter version has been chosen.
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
	 * Definition for the selected device and version, set by ParameterVersionListener and null
	 * before that; it drives the field limits and the validator.
	 */
	private DefinitionFile currentDefinitionFile;
	
	
	/**
	 * Everything after super relies on the combos and text fields already existing; they are
	 * created only in build(), which getPanel() runs on its first call.
	 */
	public AddVsimDialog(JPanel owner, VsimManager vsimManager,
            TemplateManager templateManager, DefinitionManager definitionManager) {
		
		super(owner, TITLE, true);
		this.vsimManager = vsimManager;
		this.templateManager = templateManager;
		this.definitionManager = definitionManager;
		
		// Refreshes the template list when the template manager reports a change; doClose
		// unregisters it again.
		templateListener = new TemplateListener();
		templateManager.addListener(templateListener);
		
		// The first device added to the empty combo becomes selected and runs the device and
		// version listeners, so the prefix field's visibility already matches that definition
		// here.
		setupDefinitions();
		// A hidden prefix field means the definition's prefix max length is 0, so the stored
		// prefix is not restored.
		if(prefixTextField.isVisible()) {
			prefixTextField.setText(UserSettings
					.getInstance().getString(SETTING_LAST_USED_PREFIX));			
		} else {
			prefixTextField.setText("");
		}
		
		// Re-lays out the dialog, since the listeners above may have changed which fields are
		// visible.
		repack();
	}

	private void setupDefinitions() {
		String lastUsedDeviceType = UserSettings.getInstance().getString(
				SETTING_LAST_USED_DEVICE_TYPE, "");
		
		// Select last used device
		for (String deviceType : definitionManager.getDeviceTypes()) {
			// Each addItem may fire DeviceTypeListener; the first one does, because an empty combo
			// selects the first item added.
			deviceComboBox.addItem(deviceType);
		}
		
		// A stored type that is no longer offered, or the empty default, leaves the current
		// selection, because a non-editable combo ignores items that are not in its list.
		deviceComboBox.setSelectedItem(lastUsedDeviceType);
	}
	
	/**
	 * Called once from getPanel(); it creates every component field, so no other method may touch
	 * them before it has run.
	 */
	private void build() {
		this.panel = new JPanel(new GridBagLayout());
		JPanel upperPanel = createUpperPanel();
		JPanel lowerPanel = createLowerPanel(true);
		
		this.panel.add(upperPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
			new Insets(0, 0, 0, 0), 0, 0));
		
		// A gridwidth of 0 is GridBagConstraints.REMAINDER, so the lower panel spans the whole
		// row.
		this.panel.add(lowerPanel, new GridBagConstraints(0, 1, 0, 1, 1.0, 1.0,
			GridBagConstraints.WEST, GridBagConstraints.BOTH, 
			new Insets(0, 0, 0, 0), 0, 0));
		
		// Explicit tab order; the template combo is not part of it.
		focusTraversal = new FocusTraversal();
    	focusTraversal.addNextComponent(deviceComboBox);
       	focusTraversal.addNextComponent(parameterVersionCombo);
    	focusTraversal.addNextComponent(prefixTextField);
    	focusTraversal.addNextComponent(singleRadioButton);
       	focusTraversal.addNextComponent(callNoTextField);
       	focusTraversal.addNextComponent(rangeRadioButton);
       	focusTraversal.addNextComponent(startNoTextField);
    	focusTraversal.addNextComponent(stopNoTextField);
    	
    	// The OK button's enabled state is later driven by the validator through
    	// enableDialogButton.
    	addDialogButton(DialogButton.OK, false);
		addDialogButton(DialogButton.CANCEL);
		setResizable(false);
		setInitialFocusComponent(deviceComboBox);
	}

   	/**
   	 * Labels go in column 0 and controls in column 1 with gridwidth 0 (REMAINDER), so each combo
   	 * fills the rest of its row.
   	 */
   	private JPanel createUpperPanel() {

		JPanel upperPanel = new JPanel(new GridBagLayout());
				
		String deviceLabelText = Translator.translate(
			TranslationId.ADD_VSIM_DLG_DEVICE_TYPE);
		
		JLabel deviceLabel = new JLabel(deviceLabelText); 
		deviceLabel.setDisplayedMnemonic('D');
		upperPanel.add(deviceLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, 
			new Insets(10, 8, 0, 0), 0, 0));
		
		deviceComboBox = new JComboBox();
		upperPanel.add(deviceComboBox, new GridBagConstraints(1, 0, 0, 1, 1.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
			new Insets(10, 5, 0, 8), 0, 0));
		// Each device change refills the version combo, which in turn refreshes the templates and
		// the definition.
		deviceComboBox.addActionListener(new DeviceTypeListener());
		deviceLabel.setLabelFor(deviceComboBox); 
		
		String versionLabelText = Translator.translate(
			TranslationId.ADD_VSIM_DLG_PARAMETER_VERSION);
		
		JLabel versionLabel = new JLabel(versionLabelText); 
		versionLabel.setDisplayedMnemonic('P');		
		upperPanel.add(versionLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, 
			new Insets(10, 8, 0, 0), 0, 0));
		
		parameterVersionCombo = new JComboBox();

		parameterVersionCombo.addActionListener(new ParameterVersionListener());
		upperPanel.add(parameterVersionCombo, new GridBagConstraints(1, 1, 0, 1, 1.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
			new Insets(10, 5, 0, 8), 0, 0));
		versionLabel.setLabelFor(parameterVersionCombo);
		
		String templateLabelText = Translator.translate(
			TranslationId.ADD_VSIM_DLG_TEMPLATE);
		
		JLabel templateLabel = new JLabel(templateLabelText);
		templateLabel.setDisplayedMnemonic('T');		
		upperPanel.add(templateLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, 
				new Insets(10, 8, 0, 0), 0, 0));
		
		templateComboBox = new JComboBox();
		upperPanel.add(templateComboBox, new GridBagConstraints(1, 2, 0, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
				new Insets(10, 5, 0, 8), 0, 0));
		templateLabel.setLabelFor(templateComboBox);
		
		JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
		// Row 3 is left empty; the separator goes in row 4.
		upperPanel.add(separator, new GridBagConstraints(0, 4, 0, 1, 1.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
			new Insets(10, 8, 0, 8), 0, 0));
		
		return upperPanel;		
	}

	/**
	 * Column 0 holds the radio buttons, column 1 the labels and column 2 the fields; row counts up
	 * as each field row is added.
	 */
	private JPanel createLowerPanel(boolean withPrefix) {
		// Created before any field registers it as a caret listener.
		callNumberInputValidator = new VsimIdInputValidator();

		JPanel lowerPanel = new JPanel(new GridBagLayout());
        singleRadioButton = new JRadioButton(RADIOBUTTON_SINGLE_TEXT);
        singleRadioButton.addActionListener(this);
        singleRadioButton.setSelected(true);
		singleRadioButton.setMnemonic('S');
		// Placed in row 1, where the call number field lands once the prefix row has used row 0
		// and row has been incremented.
		lowerPanel.add(singleRadioButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, 
			new Insets(8, 8, 0, 0), 0, 0));
		
        int row = 0;
        
		prefixLabel = new JLabel(Translator.
			translate(TranslationId.ADD_VSIM_DLG_PREFIX));
		prefixLabel.setDisplayedMnemonic('R');
		// With withPrefix false the prefix label and field are still created and wired but not
		// added to the panel; build() passes true.
		if (withPrefix) {
			lowerPanel.add(prefixLabel,
					new GridBagConstraints(1, row, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(8, 10, 0, 0), 0, 0));
		}

		prefixTextField = new JTextField(10);
		prefixTextField.addCaretListener(callNumberInputValidator);
		prefixLabel.setLabelFor(prefixTextField);
		
		if(withPrefix) {
			lowerPanel.add(prefixTextField, new GridBagConstraints(2,row++, 0, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
					new Insets(10, 5, 0, 8), 0, 0));
		}
		
       	JLabel callNoLabel = new JLabel(Translator.
       		translate(TranslationId.ADD_VSIM_DLG_CALL_NUMBER));
       	callNoLabel.setDisplayedMnemonic('C');
        lowerPanel.add(callNoLabel, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, 
			new Insets(8, 10, 0, 0), 0, 0));

        callNoTextField = new JTextField(10);
        callNoTextField.addCaretListener(callNumberInputValidator);
        callNoLabel.setLabelFor(callNoTextField);
        lowerPanel.add(callNoTextField, new GridBagConstraints(2,row++, 0, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(10, 5, 0, 8), 0, 0));

		rangeRadioButton = new JRadioButton(RADIOBUTTON_RANGE_TEXT);
		rangeRadioButton.addActionListener(this);
		rangeRadioButton.setSelected(false);
		rangeRadioButton.setMnemonic('R');
		lowerPanel.add(rangeRadioButton, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, 
				new Insets(5, 8, 0, 0), 0, 0));

		JLabel startNoLabel = new JLabel(LABEL_START_CALL_NO);
		startNoLabel.setDisplayedMnemonic('A');
		lowerPanel.add(startNoLabel, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, 
			new Insets(5, 8, 0, 0), 0, 0));

		startNoTextField = new JTextField(10);
		// The range fields start disabled because single mode is selected first; actionPerformed
		// toggles them.
		startNoTextField.setEnabled(false);
		startNoTextField.addCaretListener(callNumberInputValidator);
		startNoLabel.setLabelFor(startNoTextField);
		lowerPanel.add(startNoTextField, new GridBagConstraints(2,row++, 0, 1, 1.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets(5, 5, 0, 8), 0, 0));

		JLabel stopNoLabel = new JLabel(LABEL_STOP_CALL_NO);
		stopNoLabel.setDisplayedMnemonic('O');
		lowerPanel.add(stopNoLabel, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, 
			new Insets(5, 8, 0, 0), 0, 0));

		stopNoTextField = new JTextField(10);
		stopNoTextField.addCaretListener(callNumberInputValidator);
		stopNoTextField.setEnabled(false);
		stopNoLabel.setLabelFor(stopNoTextField);
		lowerPanel.add(stopNoTextField, new GridBagConstraints(2,row++, 0, 1, 1.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets(5, 5, 0, 8), 0, 0));

		// Grouping makes the two radio buttons mutually exclusive.
		radioButtonGroup = new ButtonGroup();
		radioButtonGroup.add(singleRadioButton);
		radioButtonGroup.add(rangeRadioButton);

		JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
		lowerPanel.add(separator, new GridBagConstraints(0, 6, 0, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(10, 8, 0, 8), 0, 0));
		
		return lowerPanel;
	}

	/**
	 * Index 0 is always the translated none entry, which sendRequest turns into an empty template
	 * name. After it come the names of templates compatible with the selected device and version,
	 * passed as empty strings when nothing is selected.
	 */
	private void refreshTemplates(Template[] templates) {
		templateComboBox.removeAllItems();
		templateComboBox.addItem(Translator.translate(TranslationId.ADD_VSIM_DLG_NONE));

		String lastUsedTemplate = UserSettings.getInstance()
				.getString(SETTING_LAST_USED_TEMPLATE, "");
		
		String selectedDevice = deviceComboBox.getSelectedItem() != null ? 
				deviceComboBox.getSelectedItem().toString() : "";
		String selectedVersion = parameterVersionCombo.getSelectedItem() != null ? 
				parameterVersionCombo.getSelectedItem().toString() : "";
				
		for (Template template : templates) {
			if (template.isCompatibleWith(selectedDevice, 
					selectedVersion)) {
				templateComboBox.addItem(template.getName());
			}
		}

		// If the saved name is not in the list, the first entry added (the none entry) stays
		// selected.
		templateComboBox.setSelectedItem(lastUsedTemplate);
	}

	/**
	 * Shared by both radio buttons: enables the chosen mode's fields and disables the other mode's
	 * fields.
	 */
	public void actionPerformed(ActionEvent arg0) {
		callNoTextField.setEnabled(singleRadioButton.isSelected());

		startNoTextField.setEnabled(rangeRadioButton.isSelected());
		stopNoTextField.setEnabled(rangeRadioButton.isSelected());

		final JTextField editField;
		
		if (singleRadioButton.isSelected()) {
			editField = callNoTextField;
		} else {
			editField = startNoTextField;
		}
		
		// Closes any hint balloon that may belong to a field that has just been disabled.
		callNumberInputValidator.closeBalloon();
		
		// Focus is requested after the current radio button event has been handled.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				editField.requestFocusInWindow();			
			}
		});
		
	}

	/**
	 * Starts the create request and does not close the dialog itself; closing happens only when
	 * the transaction listener sees DONE.
	 */
	private void sendRequest() {
		Transaction transaction;
		String templateName = templateComboBox.getSelectedItem().toString();
		
		// Index 0 is the none entry, so the manager receives an empty template name.
		if (templateComboBox.getSelectedIndex() == 0) {
			templateName = "";			
		}
		
		// In range mode prefix, start and stop go separately; a NumberFormatException from the
		// manager shows the range error and sends nothing.
		if (rangeRadioButton.isSelected()) {
			try {
				transaction = vsimManager.createVsims(prefixTextField
					.getText(), startNoTextField.getText(), stopNoTextField
					.getText(), deviceComboBox.getSelectedItem().toString(),
					parameterVersionCombo.getSelectedItem().toString(), templateName);
			} catch (NumberFormatException e) {
				String rangeErrMessage = Translator.translate(
					TranslationId.ADD_VSIM_DLG_RANGE_ERR_MESSAGE);
				String rangeErrTitle = Translator.translate(
					TranslationId.ADD_VSIM_DLG_RANGE_ERR_TITLE);
				JOptionPane.showMessageDialog(panel, rangeErrMessage,
					rangeErrTitle, JOptionPane.ERROR_MESSAGE);
				return;
			}			

		} else {
			// A single id is the prefix and call number joined, e.g. prefix "12" and number "345"
			// become "12345".
			transaction = vsimManager.createVsim(prefixTextField.getText()
					+ callNoTextField.getText(), deviceComboBox
					.getSelectedItem().toString(), parameterVersionCombo
					.getSelectedItem().toString(), templateName);
		}

		// A null transaction leaves the dialog open and shows no message.
		if (transaction != null) {
			transaction.addListener(new ModelObjectListener() {
				public void modelObjectChanged(ModelObject object,
						Object oldValue, Object newValue) {
					// The status is checked on every change; statuses other than DONE and ERROR
					// are ignored and the listener stays registered.
					switch (transaction.getStatus()) {
					case DONE:
						// Once a final status arrives, the listener unregisters itself from the
						// transaction that reported it.
						object.removeListener(this);
						closeDialog();
						break;
					case ERROR:
						object.removeListener(this);
						
						String createMessage;												

						// 402: license violation
						if (((Integer) transaction.getData()).intValue() == 402) {
							createMessage = 
								Translator.translate(
									TranslationId.ADD_VSIM_DLG_LICENSE_ERROR);
						} else {
							createMessage =	Translator.translate(
								TranslationId.ADD_VSIM_DLG_CREATE_NUM_ERROR);						
						}
						
						String createTitle = Translator.translate(
							TranslationId.ADD_VSIM_DLG_CREATE_ERR_TITLE);
						
						// The dialog stays open after the error, so the input can be changed and
						// applied again.
						JOptionPane.showMessageDialog(panel, createMessage,
								createTitle,
								JOptionPane.ERROR_MESSAGE);
						break;
					default:
						break;
					}
				}
			});
		}
	}
	
	/*
	 * Adds the possible parameter versions for a selected type of device to
	 * the combolist.
	 */	
	private final class DeviceTypeListener implements ActionListener {

		/**
		 * Clearing first drops the previous device's versions; while the combo is empty its
		 * selection is null, which ParameterVersionListener's null checks handle. The first
		 * version added becomes selected and runs that listener with a real selection.
		 */
		public void actionPerformed(ActionEvent arg0) {

			String lastUsedVersion = UserSettings.getInstance().getString(
					SETTING_LAST_USED_PARAMETER_VERSION, "");

			parameterVersionCombo.removeAllItems();
			for (String version : definitionManager
					.getVersionsForDevice((String) deviceComboBox
							.getSelectedItem())) {
				parameterVersionCombo.addItem(version);
			}

			// The stored version is selected only if this device offers it; otherwise the first
			// version stays selected.
			parameterVersionCombo.setSelectedItem(lastUsedVersion);
		}
	}

	/**
	 * Runs on every change of the version combo and brings the template list, the definition, the
	 * field limiters and the prefix visibility in line with it.
	 */
	private final class ParameterVersionListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {

			// Templates are refreshed before the null checks, so the list follows even changes
			// that leave no selection.
			refreshTemplates(templateManager.getItems());

			if (deviceComboBox.getSelectedItem() == null) {
				return;
			}

			if (parameterVersionCombo.getSelectedItem() == null) {
				return;
			}

			String device = deviceComboBox.getSelectedItem().toString();
			String version = parameterVersionCombo.getSelectedItem().toString();
			// The definition is looked up only when both selections are present, and it is handed
			// to the validator so the balloons use the same rules.
			currentDefinitionFile = definitionManager.getDefinition(device, version);
			callNumberInputValidator.setCurrentDefinitionFile(currentDefinitionFile);			

			long prefixIntMax = 2147483647;
			long bodyIntMax = prefixIntMax;
			int prefixRadix = 10;
			int bodyRadix = prefixRadix;
			// A prefix max length of 0 later hides and clears the prefix field.
			long prefixMaxLength = currentDefinitionFile.getPrefixMaxLength();		    	 
			long bodyMaxLength = currentDefinitionFile.getBodyMaxLength();
			
			// A hexArray data type switches that part's limiter to radix 16; any other type keeps
			// radix 10.
			if (currentDefinitionFile.getCallNumberPrefixDataType() ==
				CallNumberDataType.hexArray) {
				prefixRadix = 16;
			}
			
			if (currentDefinitionFile.getCallNumberBodyDataType() ==
				CallNumberDataType.hexArray) {
				bodyRadix = 16;
			}

			// setDocument discards the text, so all four texts are saved here first.
			String prefixText = prefixTextField.getText();
			String callNoText = callNoTextField.getText();
			String startNoText = startNoTextField.getText();
			String stopNoText = stopNoTextField.getText();
			
			// The prefix data type alone decides whether all four fields get text limiters or
			// number limiters.
			if (currentDefinitionFile.getCallNumberPrefixDataType() ==
				CallNumberDataType.string) {
				prefixTextField.setDocument(new PdmTextFieldLimiter(prefixMaxLength));
				callNoTextField.setDocument(new PdmTextFieldLimiter(bodyMaxLength));
				startNoTextField.setDocument(new PdmTextFieldLimiter(bodyMaxLength));
				stopNoTextField.setDocument(new PdmTextFieldLimiter(bodyMaxLength));
				
			} else {
				prefixTextField.setDocument(
					new PdmNumberFieldLimiter(prefixMaxLength, prefixRadix));
				callNoTextField.setDocument(
					new PdmNumberFieldLimiter(bodyMaxLength, bodyRadix));
				// Start and stop always use radix 10, because hasValidInput parses them as decimal
				// ints.
				startNoTextField.setDocument(
					new PdmNumberFieldLimiter(bodyMaxLength, 10));
				stopNoTextField.setDocument(
					new PdmNumberFieldLimiter(bodyMaxLength, 10));
			}
			
			// setDocument() replaces the content, so restore the previous text
			prefixTextField.setText(prefixText);
			callNoTextField.setText(callNoText);
			startNoTextField.setText(startNoText);
			stopNoTextField.setText(stopNoText);
						
	    	// With no prefix allowed, the field is cleared, so doClose saves an empty prefix and
	    	// the create and canCreate calls prepend nothing.
	    	boolean prefixEnabled = (prefixMaxLength != 0);
			prefixLabel.setVisible(prefixEnabled);
	    	prefixTextField.setVisible(prefixEnabled);
	    	
	    	if(!prefixEnabled) {
	    		prefixTextField.setText("");
	    	}
	    	
			// Hides any balloon that refers to the old rules, then re-lays out for the changed
			// prefix visibility.
			callNumberInputValidator.closeBalloon();
			repack();
		}
	}
	

	/**
	 * Refreshes the template combo when a change is reported, then removes itself from the object
	 * that reported it.
	 */
	private class TemplateListener implements ModelObjectListener {

		public void modelObjectChanged(ModelObject arg0, Object arg1,
				Object arg2) {
			refreshTemplates(templateManager.getItems());
			arg0.removeListener(this);
		}
		
	}
	
	/**
	 * Apply only starts the request; closing is left to the transaction listener in sendRequest.
	 */
	@Override
	protected void doApply() {
		sendRequest();
	}

	/**
	 * Saves the current choices as the next defaults. The prefix is saved even when empty, the
	 * combos only when something is selected. The template is saved as its displayed text, so the
	 * none entry is stored as well.
	 */
	@Override
	protected void doClose() {
		UserSettings.getInstance().setString(SETTING_LAST_USED_PREFIX,
				prefixTextField.getText());

		if (deviceComboBox.getSelectedItem() != null) {
			String deviceType = deviceComboBox.getSelectedItem().toString();
			UserSettings.getInstance().setString(
					SETTING_LAST_USED_DEVICE_TYPE, deviceType);
		}

		if (parameterVersionCombo.getSelectedItem() != null) {
			String version = parameterVersionCombo.getSelectedItem().toString();
			UserSettings.getInstance().setString(
					SETTING_LAST_USED_PARAMETER_VERSION, version);
		}
		
		if (templateComboBox.getSelectedItem() != null) {
			String template = templateComboBox.getSelectedItem().toString();
			UserSettings.getInstance().setString(
					SETTING_LAST_USED_TEMPLATE, template);
		}

		// Pairs with the addListener call in the constructor.
		templateManager.removeListener(templateListener);
	}

    @Override
	protected FocusTraversal getFocusTraversal() {
    	return focusTraversal;
    }

    /**
     * Builds the panel on the first call; later calls return the same instance.
     */
    @Override
	protected JPanel getPanel() {
    	if(panel == null) {
    		build();
    	}
		return panel;
	}

	/**
	 * Checks in order: a device is selected, a version is selected, the chosen mode's numbers and
	 * the VsimManager limits, and finally canCreate. Each failure shows its own message and
	 * returns false.
	 */
	@Override
	protected boolean hasValidInput() {
		int count = 0;
		
		if (deviceComboBox.getSelectedItem() == null) {
			// No device type available
			String selectMessage = Translator
					.translate(TranslationId.ADD_VSIM_DLG_SELECT_DEV_MSG);
			String selectTitle = Translator
					.translate(TranslationId.ADD_VSIM_DLG_SELECT_DEV_TITLE);
			JOptionPane.showMessageDialog(panel, selectMessage, selectTitle,
					JOptionPane.INFORMATION_MESSAGE);
			return false;
		} else if (parameterVersionCombo.getSelectedItem() == null) {
			// No parameterversion available (for device type)
			String selectMessage = Translator
			.translate(TranslationId.ADD_VSIM_DLG_SELECT_PARM_MSG);
			String selectTitle = Translator
					.translate(TranslationId.ADD_VSIM_DLG_SELECT_PARM_TITLE);
			JOptionPane.showMessageDialog(panel, selectMessage, selectTitle,
					JOptionPane.INFORMATION_MESSAGE);
			return false;
		}

		String maxSysMessage1 = Translator.translate(TranslationId.ADD_VSIM_DLG_MAX_SYS_MESSAGE_1);
		String maxSysMessage2 = Translator.translate(TranslationId.ADD_VSIM_DLG_MAX_SYS_MESSAGE_2);
		String maxSysTitle = Translator.translate(TranslationId.ADD_VSIM_DLG_MAX_SYS_TITLE);
		
		boolean canCreate;
		// Range mode parses start and stop as decimal ints, splitting long numbers so that only
		// the last digits are parsed.
		if (rangeRadioButton.isSelected()) {

			int pos = 0;
			// Nine decimal digits always fit in an int, since 999,999,999 is below 2,147,483,647.
			int charsInInt = 9;
			String prefix = "";
			String strStart = "";
			String strStop = "";
			int start;
			int stop;

			// Check if the numbers contain only digits, if not show messagebox
			if (!Tools.containsOnlyDigits(startNoTextField.getText())
					|| !Tools.containsOnlyDigits(stopNoTextField.getText())) {
				JOptionPane.showMessageDialog(panel,
						DLG_ONLY_DEC_ALLOWED);
				return false;
			}

			// Check if numbers will fit in an int
			if (startNoTextField.getText().length() > charsInInt) {

				// Check if they have the same length
				if (startNoTextField.getText().length() == stopNoTextField
						.getText().length()) {
					// Compares the leading characters. At the first position where they differ, a
					// larger start digit means start is above stop, and a smaller one is reported
					// with the max-count message; both end validation.
					for (int i = 0; i < startNoTextField.getText().length()
							- charsInInt; i++) {
						if (startNoTextField.getText().charAt(i) != stopNoTextField
								.getText().charAt(i)) {
							try {
								// getText(i, 1) returns the single character at i, which is always
								// inside the text, so the BadLocationException branch is not
								// reached.
								if (Integer.parseInt(startNoTextField.getText(
										i, 1)) > Integer
										.parseInt(stopNoTextField.getText(i, 1))) {
									JOptionPane
											.showMessageDialog(
													panel,
													"\"" + LABEL_STOP_CALL_NO + "\"" + " "
															+ DLG_MUST_BE_LARGER
															+ " "
															+ "\"" + LABEL_START_CALL_NO + "\"");

								} else {
									String maxMessage = 
										DLG_MAX_NUM_MESSAGE_1
											+ " "
											+ VsimManager
													.getMaxNoOfVsimsToCreate()
											+ " " + 
											DLG_MAX_NUM_MESSAGE_2;
									JOptionPane.showMessageDialog(panel,
											maxMessage,
											DLG_MAX_NUM_TITLE,
											JOptionPane.INFORMATION_MESSAGE);
								}
							} catch (BadLocationException e) {
								// cannot happen, the offset lies within the text
							}
							return false;
						}
					}

					// Example: start "12345000000001" and stop "12345000000050" (14 characters)
					// give prefix "12345", strStart "000000001" (1) and strStop "000000050" (50).
					prefix = startNoTextField.getText().substring(0,
							startNoTextField.getText().length() - charsInInt);

					strStart = startNoTextField.getText().substring(
							startNoTextField.getText().length() - charsInInt,
							startNoTextField.getText().length());

					strStop = stopNoTextField.getText().substring(
							stopNoTextField.getText().length() - charsInInt,
							stopNoTextField.getText().length());

				} else {
					// With a long start value, different lengths are decided by length alone: a
					// longer start counts as larger than stop, and a longer stop as too many
					// numbers.
					if (startNoTextField.getText().length() > stopNoTextField
							.getText().length()) {
						JOptionPane.showMessageDialog(panel,
								"\"" + LABEL_STOP_CALL_NO + "\"" + " "
										+ DLG_MUST_BE_LARGER + " "
										+ "\"" + LABEL_START_CALL_NO
										+ "\"");
						return false;
					} else if (startNoTextField.getText().length() < stopNoTextField
							.getText().length()) {
						String maxMessage = DLG_MAX_NUM_MESSAGE_1
								+ " "
								+ VsimManager.getMaxNoOfVsimsToCreate()
								+ " " 
								+ DLG_MAX_NUM_MESSAGE_2;
						JOptionPane.showMessageDialog(panel,
								maxMessage, DLG_MAX_NUM_TITLE,
								JOptionPane.INFORMATION_MESSAGE);
						return false;
					}
				}

			} else {
				// Short start values are used whole; an empty field, or a stop value too long for
				// an int, fails in parseInt below.
				strStart = startNoTextField.getText();
				strStop = stopNoTextField.getText();
			}

			try {
				start = Integer.parseInt(strStart);
				stop = Integer.parseInt(strStop);
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(panel,
						DLG_ONLY_DEC_ALLOWED);
				return false;
			}

			// Equal values are rejected too, so a range covers at least two numbers. Example:
			// start 1 and stop 100 give 99 for the limit checks below, since pos is 0.
			if (stop - start <= 0) {
				JOptionPane.showMessageDialog(panel,
						"\"" + LABEL_STOP_CALL_NO + "\"" + " "
								+ DLG_MUST_BE_LARGER + " "
								+ "\"" + LABEL_START_CALL_NO + "\"");
				return false;

			} else if (stop - start + pos >= VsimManager
					.getMaxNoOfVsimsToCreate()) {
				String maxMessage = 
					DLG_MAX_NUM_MESSAGE_1
						+ " " + VsimManager.getMaxNoOfVsimsToCreate()
						+ " " + DLG_MAX_NUM_MESSAGE_2;
				JOptionPane.showMessageDialog(panel, maxMessage,
						DLG_MAX_NUM_TITLE, JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
			// Also rejects the range when the saved count plus the same difference reaches the
			// manager's overall maximum.
			if (vsimManager.getNoOfSavedVsims() + stop - start + pos >= vsimManager
					.getMaxNoOfVsims()) {
				String maxTitle = maxSysTitle;
				String maxFullMessage = maxSysMessage1 + " " + 
					vsimManager.getMaxNoOfVsims() + " " + maxSysMessage2;
				JOptionPane.showMessageDialog(panel, maxFullMessage, maxTitle,
						JOptionPane.INFORMATION_MESSAGE);
				return false;
			}

			// The leading part is appended to the prefix, so with prefix "9" and the example above
			// canCreate receives "912345", "000000001" and "000000050".
			canCreate = vsimManager
					.canCreate(prefixTextField.getText() + prefix,
						strStart, strStop, (String) deviceComboBox
							.getSelectedItem());
		} else {
			// An empty call number is rejected before the limit check and the canCreate call.
			if (callNoTextField.getText().equals("")) {
				
				String emptyMessage = 
					Translator.translate(TranslationId.ADD_VSIM_DLG_EMPTY_NUM_MESSAGE);
				String emptyTitle = 
					Translator.translate(TranslationId.ADD_VSIM_DLG_EMPTY_NUM_TITLE);
				
				JOptionPane.showMessageDialog(panel,
						emptyMessage, emptyTitle,
						JOptionPane.INFORMATION_MESSAGE);
				return false;
			} else if (vsimManager.getNoOfSavedVsims() >= vsimManager
					.getMaxNoOfVsims()) {
				String maxTitle = maxSysTitle;
				String maxFullMessage = maxSysMessage1 + " " + 
					vsimManager.getMaxNoOfVsims() + " " + maxSysMessage2;
				JOptionPane.showMessageDialog(panel, maxFullMessage, maxTitle,
						JOptionPane.INFORMATION_MESSAGE);
				return false;
			}

			// The same joined id as in sendRequest is checked.
			canCreate = vsimManager.canCreate(prefixTextField.getText()
					+ callNoTextField.getText(), (String) deviceComboBox
					.getSelectedItem());
		}

		// A false result from canCreate shows the ADD_VSIM_DLG_ALREADY message before being
		// returned.
		if (!canCreate) {
			String alreadyMessage = Translator.translate(TranslationId.ADD_VSIM_DLG_ALREADY_MESSAGE);
			String alreadyTitle = Translator.translate(TranslationId.ADD_VSIM_DLG_ALREADY_TITLE); 
			JOptionPane.showMessageDialog(panel, alreadyMessage,
				alreadyTitle, JOptionPane.INFORMATION_MESSAGE);
		}
		return canCreate;
	}
	
	/**
	 * On each caret move it checks the fields against the current definition, shows a balloon for
	 * the first problem that belongs to the field being edited, and sets OK from the combined
	 * check.
	 */
	private class VsimIdInputValidator extends VsimIdBalloonValidator implements CaretListener {

		public void caretUpdate(CaretEvent evt) {
			// The event source is the field whose caret moved, which decides which balloon may
			// appear.
			validate((Component)(evt.getSource()));
		}

		public boolean validate(Component component) {
			int count = 0;

			// Without a definition nothing is checked and the OK button's state is left as it is.
			if (currentDefinitionFile == null) {
				return false;
			}

			boolean validPrefix = currentDefinitionFile.isValidPrefix(prefixTextField.getText());
			boolean validBody;
			boolean res;
			boolean validTotal;
			
	        // Single mode checks the prefix and call number; a prefix or body hint appears only
	        // while that field is the one being edited.
	        if (singleRadioButton.isSelected()) {
				validTotal = currentDefinitionFile.isValidNumber(
					prefixTextField.getText(), callNoTextField.getText());
				
				validBody = currentDefinitionFile.isValidBody(callNoTextField.getText());
				
				if(!validPrefix && component == prefixTextField) {
					showBalloon(prefixTextField, getPrefixHelp());
				} else if(!validBody && component == callNoTextField) {
					showBalloon(callNoTextField, getBodyHelp());
				} else if(!validTotal && validPrefix && validBody) {
					showBalloon(component, getTotalHelp());		 		
				} else {
					closeBalloon();
				}
			} else {
				// Range mode checks the stop field together with the prefix; the start field gets
				// only an empty-field hint, and the range order is checked later in hasValidInput.
				validTotal = currentDefinitionFile.isValidNumber(
					prefixTextField.getText(), stopNoTextField.getText());
				
				validBody = currentDefinitionFile.isValidBody(stopNoTextField.getText());
				
				if(!validPrefix && component == prefixTextField) {
					showBalloon(prefixTextField, getPrefixHelp());
				} else if(startNoTextField.getText().length() == 0 && 
						component == startNoTextField) {

					// The hint is the literal "Enter " followed by the body data type's display
					// string.
					showBalloon(startNoTextField,
							"Enter " + 
							currentDefinitionFile
								.getCallNumberBodyDataType().toDisplayString());

				} else if (!validBody && component == stopNoTextField) {
					showBalloon(stopNoTextField, getBodyHelp());
				} else if(!validTotal && validPrefix && validBody) {
					showBalloon(component, getTotalHelp());		 		
				} else {
					closeBalloon();
				}							
			}

			res = validTotal;
			// OK follows the combined prefix-plus-number check alone, while the return value also
			// requires the separate prefix and body checks.
			enableDialogButton(DialogButton.OK, res);
			return validPrefix && validBody && res;
		}
	}
}

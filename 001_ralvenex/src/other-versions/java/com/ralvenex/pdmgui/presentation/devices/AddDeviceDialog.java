package com.ralvenex.pdmgui.presentation.devices;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Provide support for adding devices.
 *
 */
public class AddDeviceDialog extends PdmDialog {
	private static final long serialVersionUID = 8035083915434594044L;
	
	private static final String SETTING_LAST_USED_DEVICE_TYPE = "com.ralvenex.pdmgui.presentation.devices.add.lastUsedDeviceType";
	private static final String SETTING_LAST_USED_PARAMETER_VERSION = "com.ralvenex.pdmgui.presentation.devices.add.lastUsedParameterVersion";
	private static final String SETTING_CONTINOUS_REGISTRATION = "com.ralvenex.pdmgui.presentation.devices.add.continousRegistration";
	private static final String TITLE = Translator.translate(TranslationId.DEV_DLG_ADD_TITLE);
	
	private JTextField deviceIdTextField;
	private JComboBox deviceComboBox;
	private JComboBox parameterVersionCombo;
	private JCheckBox continousRegistrationCheckBox;
	
	private final DeviceManager deviceManager;
	private final DefinitionManager definitionManager;
	private JPanel panel;
	private FocusTraversal focusTraversal;
    
	
	/**
	 * Constructor to create add device dialog.
	 * @param owner the owning panel.
	 * @param deviceManager used to manage device data.
	 * @param definitionManager used to get device definition info.
	 */
	public AddDeviceDialog(JPanel owner, DeviceManager deviceManager, DefinitionManager definitionManager) {
		super(owner, TITLE, true);
		this.deviceManager = deviceManager;
		this.definitionManager = definitionManager;
		// Filling the device combo fires DeviceTypeListener, which also loads the parameter
		// versions for the first type.
		setupDefinitions();
		// Packs again after the combos are filled so the dialog is sized for the longest entries.
		repack();
	}
	
	/**
	 * Setup data definitions declaring supported types and parameter versions.
	 */
	private void setupDefinitions() {
		// Get the last used device type from the setting store, empty by default
		String defaultDeviceType = UserSettings.getInstance().getString(SETTING_LAST_USED_DEVICE_TYPE, "");
		/*
		 * Setup the device types
		 */
		for(String type : definitionManager.getDeviceTypes()) {
			// Adding the first item into an empty combo selects it and fires an action event, so
			// the version list is filled even when no setting has been saved.
			deviceComboBox.addItem(type);
		}
		// Selecting a value that is not in the list leaves the current selection unchanged, so an
		// empty or stale setting keeps the first type selected.
		deviceComboBox.setSelectedItem(defaultDeviceType);
	}
	
	/**
	 * Build the dialogs contents.
	 */
	private void build() {
		JPanel upperPanel = createUpperPanel();
		JPanel lowerPanel = createLowerPanel();
		
		panel = new JPanel(new GridBagLayout());
		panel.add(upperPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// A gridwidth of 0 (REMAINDER) lets the lower panel take the rest of the row.
		panel.add(lowerPanel, new GridBagConstraints(0, 1, 0, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		String title = Translator.translate(TranslationId.DEV_DLG_ADD_CONTINUOUS_REG);
		continousRegistrationCheckBox = new JCheckBox(title);
		// Continuous registration is on by default when no setting has been stored.
		continousRegistrationCheckBox.setSelected(UserSettings.getInstance().getBoolean(SETTING_CONTINOUS_REGISTRATION, true));
		addCustomComponentToButtonPanel(continousRegistrationCheckBox);
		
		focusTraversal = new FocusTraversal();
		focusTraversal.addNextComponent(deviceComboBox);
		focusTraversal.addNextComponent(parameterVersionCombo);
		focusTraversal.addNextComponent(deviceIdTextField);
		
		// The OK button is relabelled as the create action and starts disabled until a device id
		// is typed.
		addDialogButton(DialogButton.OK);
		getButton(DialogButton.OK).setText(Translator.translate(TranslationId.DEV_DLG_ADD_CREATE));
		addDialogButton(DialogButton.CLOSE);
		enableDialogButton(DialogButton.OK, false);
		setResizable(false);
		// The id field gets the first focus because it is the field most often changed between
		// registrations.
		setInitialFocusComponent(deviceIdTextField);
	}
	
	
	/**
	 * Create the upper part of the dialog containing device types.
	 * @return panel containing the upper elements.
	 */
	private JPanel createUpperPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		
		/*
		 * Device type info
		 */
		JLabel label = new JLabel(Translator.translate(TranslationId.DEV_DLG_ADD_TYPE));
		label.setDisplayedMnemonic('D');
		panel.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 8, 0, 0), 0, 0));
		deviceComboBox = new JComboBox();
		// Gridwidth 0 makes each combo take the rest of its row.
		panel.add(deviceComboBox, new GridBagConstraints(1, 0, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 8), 0, 0));
		// Must be registered before setupDefinitions adds items so the version combo follows every
		// type change.
		deviceComboBox.addActionListener(new DeviceTypeListener());
		label.setLabelFor(deviceComboBox);
		
		/*
		 * Parameter version info
		 */
		label = new JLabel(Translator.translate(TranslationId.DEV_DLG_ADD_PARAMETER));
		label.setDisplayedMnemonic('P');
		panel.add(label, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 8, 0, 0), 0, 0));
		parameterVersionCombo = new JComboBox();
		panel.add(parameterVersionCombo, new GridBagConstraints(1, 1, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 8), 0, 0));
		label.setLabelFor(parameterVersionCombo);
		
		// Separator
		panel.add(new JSeparator(SwingConstants.HORIZONTAL), new GridBagConstraints(0, 4, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 0, 8), 0, 0));
		
		return panel;
	}
	
	/**
	 * Create the lower part of the dialog.
	 * @return panel containing lower elements.
	 */
	private JPanel createLowerPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		JLabel label = new JLabel(Translator.translate(TranslationId.DEV_DLG_ADD_ID));
		label.setDisplayedMnemonic('R');
		panel.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 10, 0, 0), 0, 0));
		deviceIdTextField = new JTextField(20);
		deviceIdTextField.addCaretListener(new CaretListener() {
			@Override
			public void caretUpdate(CaretEvent e) {
				// The OK button is enabled only while the id field holds at least one character.
				getButton(DialogButton.OK).setEnabled( ((JTextField) e.getSource()).getText().length() > 0);
			}
			
		});
		label.setLabelFor(deviceIdTextField);
		panel.add(deviceIdTextField, new GridBagConstraints(1, 0, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 8), 0, 0));
		
		// Separator
		panel.add(new JSeparator(SwingConstants.HORIZONTAL), new GridBagConstraints(0, 6, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 0, 8), 0, 0));
		
		return panel;
	}
	
	
	/**
	 * Triggered when a new device type is selected.
	 *
	 */
	private final class DeviceTypeListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The last used version is read again on every type change, so it is restored wherever
			// the new type offers it.
			String defaultVersion = UserSettings.getInstance().getString(SETTING_LAST_USED_PARAMETER_VERSION, "");
			// Clears the old versions so a type change never offers versions that belong to
			// another type.
			parameterVersionCombo.removeAllItems();
			for(String version : definitionManager.getVersionsForDevice((String) deviceComboBox.getSelectedItem())) {
				parameterVersionCombo.addItem(version);
			}
			// If the saved version is not offered for this type, the first version added stays
			// selected.
			parameterVersionCombo.setSelectedItem(defaultVersion);
		}
	}
	
	
	/**
	 * Create the device.
	 *
	 */
	@Override
	protected void doApply() {
		// The type and version are read before the id check; a null selection would throw here, so
		// hasValidInput must reject those cases first.
		String deviceId = deviceIdTextField.getText();
		String type = deviceComboBox.getSelectedItem().toString();
		String parameterVersion = parameterVersionCombo.getSelectedItem().toString();
		
		// Do nothing in case no device id was supplied
		if(deviceId.length() == 0) {
			return;
		}
		
		// Check that we have available device slots
		if(deviceManager.getNumberOfEnabledDevices() >= deviceManager.getMaxNumberOfDevices()) {
			JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.DEV_DLG_ADD_TOO_MANY_DEVICES));
			return;
		}
		
		// Disable the OK button while we are waiting for a response
		getButton(DialogButton.OK).setEnabled(false);
		
		// Request creation of the device
		final Transaction transaction = deviceManager.createDevice(deviceId, type, parameterVersion);
		
		// Add a listener that is notified of the transaction result
		transaction.addListener(new ModelObjectListener() {
			@Override
			public void modelObjectChanged(ModelObject model, Object property, Object originalState) {
				
				// Check for timeout, error or success
				switch(transaction.getStatus()) {
				case ERROR:
				case TIMEOUT:
					String msg = Translator.translate(TranslationId.DEV_DLG_ADD_CONN_ERROR_MESSAGE);
					String title = Translator.translate(TranslationId.DEV_DLG_ADD_CONN_ERROR_TITLE);
					// The failed id is quoted after the message so the user can see which entry to
					// retry.
					JOptionPane.showMessageDialog(panel, msg + "\"" + deviceId + "\"", title, JOptionPane.INFORMATION_MESSAGE);					
					break;
					
				case DONE:
					// Close the device add dialog if not requested by user to do continous registration
					if(!continousRegistrationCheckBox.isSelected()) {
						// When the dialog stays open, the user can register the next device at
						// once with the same type and version.
						closeDialog();
					}
					break;
				}
				
				// Prepare dialog fields for the next device
				deviceIdTextField.setText("");
				getButton(DialogButton.OK).setEnabled(false);
				deviceIdTextField.requestFocusInWindow();
			}
		});
	}
	
	/**
	 * Store the last used settings.
	 */
	@Override
	protected void doClose() {
		// Update last use types and info
		if(deviceComboBox.getSelectedItem() != null) {
			// Only non-null selections are saved, so an empty list does not wipe the stored type.
			String type = deviceComboBox.getSelectedItem().toString();
			UserSettings.getInstance().setString(SETTING_LAST_USED_DEVICE_TYPE, type);
		}
		
		// Update last used parameter version
		if(parameterVersionCombo.getSelectedItem() != null) {
			String version = parameterVersionCombo.getSelectedItem().toString();
			UserSettings.getInstance().setString(SETTING_LAST_USED_PARAMETER_VERSION, version);
		}
		
		// Store state
		UserSettings.getInstance().setBoolean(SETTING_CONTINOUS_REGISTRATION, continousRegistrationCheckBox.isSelected());
		
	}
	
	/**
	 * Get the custom focus traversal sequence used.
	 * @return provides custom traversal of components.
	 */
	@Override
	protected FocusTraversal getFocusTraversal() {
		return focusTraversal;
	}
	
	/**
	 * Access the dialog contents.
	 * @return returns the dialog contents.
	 */
	@Override
	protected JPanel getPanel() {
		// We have lazy building
		if(panel == null) {
			build();
		}
		return panel;
	}

	/**
	 * If doApply would work.
	 * @return true is input valid or doApply will handle error.
	 */
	@Override
	protected boolean hasValidInput() {
		// Checks run in screen order; only the first missing value is reported.
		if(deviceComboBox.getSelectedItem() == null) {
			String msg = Translator.translate(TranslationId.DEV_DLG_ADD_NO_DEVICE_MESSAGE);
			String title = Translator.translate(TranslationId.DEV_DLG_ADD_NO_DEVICE_TITLE);
			JOptionPane.showMessageDialog(panel, msg, title, JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		
		if(parameterVersionCombo.getSelectedItem() == null) {
			String msg = Translator.translate(TranslationId.DEV_DLG_ADD_NO_PARM_MESSAGE);
			String title = Translator.translate(TranslationId.DEV_DLG_ADD_NO_PARM_TITLE);
			JOptionPane.showMessageDialog(panel, msg, title, JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		
		// Focus returns to the id field so the user can type the missing id straight away.
		if(deviceIdTextField.getText().length() == 0) {
			String msg = Translator.translate(TranslationId.DEV_DLG_ADD_NO_ID_MESSAGE);
			String title = Translator.translate(TranslationId.DEV_DLG_ADD_NO_ID_TITLE);
			JOptionPane.showMessageDialog(panel, msg, title, JOptionPane.INFORMATION_MESSAGE);
			deviceIdTextField.requestFocusInWindow();
			return false;
		}
		
		return true;
	}
}

/*
 * Modal dialog that registers a new device. The user picks a device type and a parameter version
 * and enters a device ID, and Create asks the device manager for an asynchronous creation
 * transaction. Choosing a type refills the version combo from the definition manager; when every
 * version of that type is a hash, the combo is left empty and disabled and the first version is
 * used implicitly. The last type, the last version and the keep-open choice are saved in user
 * settings on close and restored next time. Depending on that checkbox, the dialog either closes
 * after a successful creation or clears the ID for the next device.
 */
package com.ralvenex.pdmgui.presentation.devices;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;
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
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class AddDeviceDialog extends PdmDialog {

	private static final long serialVersionUID = 8035083915434594044L;

	/**
	 * User-settings keys that keep the dialog's choices between sessions.
	 */
	private static final String SETTING_LAST_USED_DEVICE_TYPE =
		"com.ralvenex.pdmgui.presentation.devices.add.lastUsedDeviceType";
	private static final String SETTING_LAST_USED_PARAMETER_VERSION =
		"com.ralvenex.pdmgui.presentation.devices.add.lastUsedParameterVersion";
	private static final String SETTING_CONTINOUS_REGISTRATION =
		"com.ralvenex.pdmgui.presentation.devices.add.continousRegistration";

	/**
	 * The title of the dialog.
	 */
	private static final String TITLE = Translator.translate(TranslationId.DEV_DLG_ADD_TITLE);

	/**
	 * Input field for device ID.
	 */
	private JTextField deviceIdTextField;

	/**
	 * Combo box for selection of device Type.
	 */
	private JComboBox deviceComboBox;

	/**
	 * Allow to set parameter version.
	 *
	 * NOTE: Disabled if all versions of the selected device type are hashes;
	 * the first version is then used.
	 */
	private JComboBox parameterVersionCombo;

	/**
	 * If true: Keep this dialog open after registering a new device.
	 */
	private JCheckBox continousRegistrationCheckBox;

	/**
	 * true if all parameter versions of the selected device type are hashes,
	 * which means that we don't have to show the parameter version.
	 */
	private boolean isHashParameterVersionSelected;
	private final DeviceManager deviceManager;
	private final DefinitionManager definitionManager;

	/**
	 * Main panel containing everything else.
	 */
	private JPanel panel;

	/**
	 * Keep track of the component we may navigate to when user press tab key.
	 */
	private FocusTraversal focusTraversal;

	/**
	 * setupDefinitions fills deviceComboBox, so the panel and its combos must already exist, built
	 * by getPanel, before it runs.
	 */
	public AddDeviceDialog(JPanel mainPanel, DeviceManager deviceManager, DefinitionManager definitionManager) {
		super(mainPanel, TITLE, true);
		this.deviceManager = deviceManager;
		this.definitionManager = definitionManager;
		setupDefinitions();
		repack();
	}

	private void setupDefinitions() {
		String lastUsedDeviceType = UserSettings.getInstance().getString(
				SETTING_LAST_USED_DEVICE_TYPE, "");

		// Adding the first item to an empty combo selects it and fires an action event, so
		// DeviceTypeListener fills the version combo even when no type was saved.
		for (String deviceType : definitionManager.getDeviceTypes()) {
			deviceComboBox.addItem(deviceType);
		}

		// A saved type that is not in the list, such as the empty default, leaves the current
		// selection unchanged; a listed one fires DeviceTypeListener again to load its versions.
		deviceComboBox.setSelectedItem(lastUsedDeviceType);
	}

	/**
	 * Called lazily from getPanel on the first request; it creates every component the other
	 * methods use.
	 */
	private void build() {
		// Create sub-panels
		JPanel upperPanel = createUpperPanel();
		JPanel lowerPanel = createLowerPanel();

		// Create main panel
		panel = new JPanel(new GridBagLayout());
		int x = 0;
		int y = 0;
		panel.add(upperPanel, new GridBagConstraints(x, y++, 1, 1, 1.0D, 1.0D, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// A gridwidth of 0 is GridBagConstraints.REMAINDER, so the lower panel, and the combos and
		// field placed the same way, span to the end of their row.
		panel.add(lowerPanel, new GridBagConstraints(x, y++, 0, 1, 1.0D, 1.0D, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// Add "Keep dialog open" checkbox
		String continuousRegistrationText = Translator.translate(TranslationId.DEV_DLG_ADD_CONTINUOUS_REG);
		continousRegistrationCheckBox = new JCheckBox(continuousRegistrationText);
		// Defaults to keeping the dialog open when nothing has been saved yet.
		continousRegistrationCheckBox.setSelected(
				UserSettings.getInstance().getBoolean(SETTING_CONTINOUS_REGISTRATION, true));
		addCustomComponentToButtonPanel(continousRegistrationCheckBox);

		// Set up tab order
		focusTraversal = new FocusTraversal();
		focusTraversal.addNextComponent(deviceComboBox);
		focusTraversal.addNextComponent(parameterVersionCombo);
		focusTraversal.addNextComponent(deviceIdTextField);

		// Add buttons
		addDialogButton(DialogButton.OK);
		getButton(DialogButton.OK).setText(Translator.translate(TranslationId.DEV_DLG_ADD_CREATE));
		addDialogButton(DialogButton.CLOSE);
		// Create stays disabled until the caret listener sees a non-empty device ID.
		enableDialogButton(DialogButton.OK, false);
		setResizable(false);
		setInitialFocusComponent(deviceIdTextField);
	}

	private JPanel createUpperPanel() {
		JPanel panel = new JPanel(new GridBagLayout());

		int x = 0;
		int y = 0;

		// Label for Device Type
		JLabel label = new JLabel(Translator.translate(TranslationId.DEV_DLG_ADD_TYPE));
		// Together with setLabelFor below, the mnemonic moves focus to the combo box.
		label.setDisplayedMnemonic('D');
		panel.add(label, new GridBagConstraints(x, y, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(10, 8, 0, 0), 0, 0));

		// Device Type combo box
		deviceComboBox = new JComboBox();
		panel.add(deviceComboBox, new GridBagConstraints(x + 1, y++, 0, 1, 1.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 8), 0, 0));
		deviceComboBox.addActionListener(new DeviceTypeListener());
		label.setLabelFor(deviceComboBox);

		// Label for Parameter Version
		label = new  JLabel(Translator.translate(TranslationId.DEV_DLG_ADD_PARAMETER));
		label.setDisplayedMnemonic('P');
		panel.add(label, new GridBagConstraints(x, y, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(10, 8, 0, 0), 0, 0));

		// Parameter Version combo box
		parameterVersionCombo = new JComboBox();
		panel.add(parameterVersionCombo, new GridBagConstraints(x + 1, y++, 0, 1, 1.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 8), 0, 0));
		label.setLabelFor(parameterVersionCombo);

		// Add separator line
		panel.add(new JSeparator(JSeparator.HORIZONTAL), new GridBagConstraints(x, 4, 0, 1, 1.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 0, 8), 0, 0));

		return panel;
	}

	private JPanel createLowerPanel() {
		JPanel panel = new JPanel(new GridBagLayout());

		int x = 0;
		int y = 0;

		// Label for Device ID
		JLabel label = new JLabel(Translator.translate(TranslationId.DEV_DLG_ADD_ID));
		label.setDisplayedMnemonic('R');
		panel.add(label, new GridBagConstraints(x, y, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(8, 10, 0, 0), 0, 0));

		// Input field for Device ID
		deviceIdTextField = new JTextField(20);
		deviceIdTextField.addCaretListener(new CaretListener() {
			@Override
			public void caretUpdate(CaretEvent event) {
				// Enables Create whenever the ID text is non-empty, re-checked on each caret move
				// or edit.
				getButton(DialogButton.OK).setEnabled(((JTextField) event.getSource()).getText().length() > 0);
			}
		});
		label.setLabelFor(deviceIdTextField);
		panel.add(deviceIdTextField, new GridBagConstraints(x + 1, y, 0, 1, 1.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 8), 0, 0));

		// Add separator line
		panel.add(new JSeparator(JSeparator.HORIZONTAL), new GridBagConstraints(x, 6, 0, 1, 1.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 0, 8), 0, 0));

		return panel;
	}


	/*
	 ========================================================================
	  Implementation of PdmDialog
	 ========================================================================
	 */

	@Override
	protected boolean hasValidInput() {
		// Check valid Device Type
		if (deviceComboBox.getSelectedItem() == null) {
			String message = Translator.translate(TranslationId.DEV_DLG_ADD_NO_DEVICE_MESSAGE);
			String title = Translator.translate(TranslationId.DEV_DLG_ADD_NO_DEVICE_TITLE);
			JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
			return false;
		}

		// Check valid Parameter Version
		if (getParameterVersion() == null) {
			// Null happens when the version combo has no selection and the type's versions are not
			// all hashes, because getParameterVersion falls back only for hash-only types.
			String message = Translator.translate(TranslationId.DEV_DLG_ADD_NO_PARM_MESSAGE);
			String title = Translator.translate(TranslationId.DEV_DLG_ADD_NO_PARM_TITLE);
			JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
			return false;
		}

		// Check valid ID
		if (deviceIdTextField.getText().length() == 0) {
			String message = Translator.translate(TranslationId.DEV_DLG_ADD_NO_ID_MESSAGE);
			String title = Translator.translate(TranslationId.DEV_DLG_ADD_NO_ID_TITLE);
			JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
			// Only the ID check moves focus back, to the field the user must fill in.
			deviceIdTextField.requestFocusInWindow();
			return false;
		}
		return true;
	}

	@Override
	protected void doApply() {
		final String deviceId = deviceIdTextField.getText();
		final String deviceType = deviceComboBox.getSelectedItem().toString();
		// These calls assume hasValidInput passed; a null type or version here would throw
		// NullPointerException.
		final String parameterVersion = getParameterVersion().toString();

		// Should not happen - check just to be safe.
		if (deviceId.length() == 0) {
			return;
		}

		// The limit counts only enabled devices; at or above the maximum nothing is created and
		// Create stays enabled.
		if (deviceManager.getNumberOfEnabledDevices() >= deviceManager.getMaxNumberOfDevices()) {
			JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.DEV_DLG_ADD_TOO_MANY_DEVICES));
			return;
		}

		// Disable 'Ok' button to avoid multiple clicks.
		getButton(DialogButton.OK).setEnabled(false);

		// createDevice returns at once; the outcome arrives later through the listener, which runs
		// each time the transaction notifies it.
		final Transaction transaction = deviceManager.createDevice(deviceId, deviceType, parameterVersion);
		transaction.addListener(new ModelObjectListener() {

			@Override
			public void modelObjectChanged(ModelObject object, Object o, Object o1) {
				// DONE closes the dialog unless continuous registration is selected; ERROR and
				// TIMEOUT show a message naming the device ID; any other status goes straight to
				// the reset below.
				switch (transaction.getStatus()) {
					case DONE:
						if (!continousRegistrationCheckBox.isSelected()) {
							closeDialog();
						}
						break;
					case ERROR:
					case TIMEOUT:
						String connErrorMessage = Translator.translate(TranslationId.DEV_DLG_ADD_CONN_ERROR_MESSAGE);
						String connErrorTitle = Translator.translate(TranslationId.DEV_DLG_ADD_CONN_ERROR_TITLE);
						JOptionPane.showMessageDialog(panel, connErrorMessage + "\"" + deviceId + "\"", connErrorTitle,
								JOptionPane.INFORMATION_MESSAGE);
						break;

					default:
						break;
				}
				// Keep dialog open - if not cancelled - without clearing valid selections
				deviceIdTextField.setText("");
				getButton(DialogButton.OK).setEnabled(false);
				deviceIdTextField.requestFocusInWindow();
			}
		});
	}

	@Override
	protected void doClose() {
		// Each selection is saved only when present, so a disabled hash-only version combo keeps
		// the previously saved version.
		if (deviceComboBox.getSelectedItem() != null) {
			String deviceType = deviceComboBox.getSelectedItem().toString();
			UserSettings.getInstance().setString(SETTING_LAST_USED_DEVICE_TYPE, deviceType);
		}
		if (parameterVersionCombo.getSelectedItem() != null) {
			String parameterVersion = parameterVersionCombo.getSelectedItem().toString();
			UserSettings.getInstance().setString(SETTING_LAST_USED_PARAMETER_VERSION, parameterVersion);
		}
		UserSettings.getInstance().setBoolean(
				SETTING_CONTINOUS_REGISTRATION, continousRegistrationCheckBox.isSelected());
	}

	@Override
	protected FocusTraversal getFocusTraversal() {
		return focusTraversal;
	}

	@Override
	protected JPanel getPanel() {
		// Builds the panel on the first request and returns the same one afterwards.
		if (panel == null) {
			build();
		}
		return panel;
	}


	/*
	 ========================================================================
	  Local implementations
	 ========================================================================
	 */

	private final class DeviceTypeListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent event) {

			// Reselect the last used parameter version if the new device type offers it.
			String lastUsedParameterVersion = UserSettings.getInstance().getString(
					SETTING_LAST_USED_PARAMETER_VERSION, "");

			// Clearing leaves the selection null, which getParameterVersion relies on for
			// hash-only types.
			parameterVersionCombo.removeAllItems();
			String[] versions = definitionManager.getVersionsForDevice(
					(String) deviceComboBox.getSelectedItem());

			// Hash-only types show no versions: the combo stays empty and disabled, and
			// getParameterVersion later picks versions[0].
			if (isAllVersionsHash(versions)) {
				isHashParameterVersionSelected = true;
				parameterVersionCombo.setEnabled(false);
			}
			else {
				parameterVersionCombo.setEnabled(true);

				for (String version : versions) {
					parameterVersionCombo.addItem(version);
				}
				// Adding the first version already selected it, so a saved version not in this
				// list keeps that first entry.
				parameterVersionCombo.setSelectedItem(lastUsedParameterVersion);
			}
		}
	}

	private boolean isAllVersionsHash(String[] versions) {

		for (String version : versions) {
			// Any non-hash version means the versions are shown for selection.
			if (!ParameterVersion.isHash(version))
				return false;
		}

		// Since we use this in deciding wheter to show
		// the default parameter version that is implicitly used we must be safe.
		if (versions.length <= 0)
			return false;

		return true;
	}

	private String getParameterVersion() {
		String parameterVersion = (String)parameterVersionCombo.getSelectedItem();

		if (parameterVersion == null) {
			String[] versions = definitionManager.getVersionsForDevice((String) deviceComboBox.getSelectedItem());
			if (isAllVersionsHash(versions)) {
				// The fallback applies only to hash-only types; for other types a missing
				// selection stays null and hasValidInput rejects it.
				parameterVersion = versions[0];
			}
		}

		return parameterVersion;
	}
}

/*
 * Shows a modal dialog where the user enters a vsim number and assigns it to one device. The
 * constructor stores the device and managers, then calls initDialog. getPanel builds the contents
 * lazily: a titled panel holding a VsimIdValidatorPanel, whose caret events switch the OK button
 * on or off. On OK, doApply saves the prefix to user settings, joins prefix and body into the vsim
 * id, and hands the assignment transaction to Tools.handleTransaction before closing.
 */
package com.ralvenex.pdmgui.presentation.devices;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.vsims.VsimIdValidatorPanel;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Presents a dialog for assigning a vsim number to a device.
 *
 */
public class AssignNumberDialog extends PdmDialog {
	private static final long serialVersionUID = -2579533974109082305L;
	
	private JPanel panel;
	private FocusTraversal focusTraversal;
	private VsimIdValidatorPanel validatorPanel;
	
	private Device device;
	private DeviceManager deviceManager;
	private VsimManager vsimManager;
	private DefinitionFile definitionFile;

	/**
	 * Public constructor.
	 */
	public AssignNumberDialog(Component owner, Device device, DeviceManager deviceManager, VsimManager vsimManager, DefinitionFile definitionFile) {
		super(owner, Translator.translate(TranslationId.DEV_DLG_ASSIGN_TITLE), true, true);
		
		// Initialize
		this.device = device;
		this.deviceManager = deviceManager;
		// build reads vsimManager and definitionFile, so both must be set before anything calls
		// getPanel.
		this.vsimManager = vsimManager;
		this.definitionFile = definitionFile;
		initDialog();
		// validatorPanel is created only in build, so this line needs initDialog to have led to
		// getPanel first.
		validatorPanel.requestFocusInWindow();
	}
	
	
	/**
	 * Build the dialogs contents.
	 */
	private void build() {
		panel = new JPanel(new GridBagLayout());
		String title = Translator.translate(TranslationId.DEV_DLG_ASSIGN_BORDER_TITLE);
		panel.setBorder(BorderFactory.createTitledBorder(title));
		
		// Create the vsim id validator and add it
		validatorPanel = new VsimIdValidatorPanel(vsimManager, definitionFile);
		panel.add(validatorPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 8, 8, 8), 0, 0));
		validatorPanel.addCaretListener(new CaretListener() {
			@Override
			public void caretUpdate(CaretEvent e) {
				// Each caret move re-checks the validator, so the OK button follows the current
				// text.
				enableDialogButton(DialogButton.OK, validatorPanel.hasValidInput());
			}
		});
		
		focusTraversal = new FocusTraversal();
		focusTraversal.append(validatorPanel.getFocusTraversal());
		
		setResizable(false);
		addDialogButton(DialogButton.OK, false);
		addDialogButton(DialogButton.CANCEL);
	}
	
	
	/**
	 * Assign the specified number to the device.
	 */
	@Override
	protected void doApply() {
		// The prefix is saved before the assignment is requested, so it is kept whether or not the
		// transaction succeeds.
		UserSettings.getInstance().setString("com.ralvenex.pdmgui.presentation.vsims.add.lastUsedPrefix", validatorPanel.getPrefix());
		
		// Assign the vsimid to the device
		String vsimId = validatorPanel.getPrefix() + validatorPanel.getBody();
		// The message is built before the request so it can be passed in with the transaction; it
		// reads ERROR_1, the id, ERROR_2 and the device id, joined by single spaces.
		String errorMessage = Translator.translate(TranslationId.DEV_DLG_ASSIGN_ERROR_1) + " " + vsimId +
				" " + Translator.translate(TranslationId.DEV_DLG_ASSIGN_ERROR_2) + " " + device.getDeviceId();
		Tools.handleTransaction(deviceManager.assignVsimIdToDevice(device, vsimId), panel, errorMessage);
		closeDialog();
	}

    
	/**
	 * Unused
	 */
	@Override
	protected void doClose() {
	}

	
	/**
	 * Return the defined focus traversal.
	 * @return defined focus traversal.
	 */
	@Override
	protected FocusTraversal getFocusTraversal() {
		return focusTraversal;
	}

	
	/**
	 * Get the panel implementing the dialogs contents.
	 * @return dialog contents.
	 */
	@Override
	protected JPanel getPanel() {
		// Lazy building
		if(panel == null) {
			// Runs only while panel is null, so later calls return the same panel.
			build();
		}
		return panel;
	}

	@Override
	protected boolean hasValidInput() {
		// Validity is tracked by the caret listener in build; this override adds no check of its
		// own.
		return true;
	}

}

/*
 * A dialog that shows and edits the parameters of one device or VSIM. After construction it loads
 * data through a fixed chain of asynchronous transactions: first the definition file data with its
 * parameter and certificate trees, then the certificate values if the compatible definition
 * supports user certificates, then the parameter values. OK is enabled only when the last of these
 * is DONE. A load failure shows a message and closes the dialog if it is visible. OK saves the
 * changed parameters through the ParameterManager and closes the dialog when the save is DONE, and
 * closing with unsaved changes asks the user to confirm.
 */
package com.ralvenex.pdmgui.presentation.parameters;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.HasParameters;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionFileData;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.parameters.ParameterManager;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The Edit Parameters Dialog for editing Device Parameters
 *
 */
public class EditParametersDialog <T extends HasParameters> extends PdmDialog {
	private static final long serialVersionUID = -3695982250188687185L;
	
	private T device;
	private ParameterManager<T> parameterManager;
	private DefinitionManager definitionManager;

	/**
	 * The title prefix is translated once, when the class is loaded, and the device or VSIM id is
	 * appended after the trailing space.
	 */
	private final static String TITLE = Translator.translate(TranslationId.EDIT_PARM_DLG_TITLE) + ' ';
	
	private ParametersPanel parameterPanel;
	private JPanel panel;
	private JTextField vsimTypeField;
	private JTextField versionField;
	private FocusTraversal focusTraversal;
	
	/**
	 * Create a Parameters dialog for a Vsim
	 */
	public EditParametersDialog(JPanel parent, Vsim vsim, ParameterManager<T> parameterManager,
								DefinitionManager definitionManager) {
		// With MULTIPLE_EDIT_WINDOWS set, the dialog gets no parent panel; MODAL_EDIT_WINDOWS
		// decides whether it is modal.
		super(Config.isSet(SystemSetting.MULTIPLE_EDIT_WINDOWS) ? null : parent, TITLE + vsim.getVsimId(), Config.isSet(SystemSetting.MODAL_EDIT_WINDOWS));
		// The cast to T is unchecked, so T must match the real type of the object that the
		// ParameterManager<T> is given.
		init((T) vsim, parameterManager, definitionManager);
	}

	/**
	 * Create a Parameters dialog for a Device
	 */
	public EditParametersDialog(JPanel parent, Device device, ParameterManager<T> parameterManager,
								DefinitionManager definitionManager) {
		super(Config.isSet(SystemSetting.MULTIPLE_EDIT_WINDOWS) ? null : parent, TITLE + device.getDeviceId(), Config.isSet(SystemSetting.MODAL_EDIT_WINDOWS));
		init((T) device, parameterManager, definitionManager);
	}
	
	/**
	 * This method writes to vsimTypeField and versionField, which build creates, so build must
	 * already have run; it then starts the loading chain.
	 */
	private void init(T device, ParameterManager<T> parameterManager,
					  DefinitionManager definitionManager) {
		this.device = device;
		this.parameterManager = parameterManager;
		this.definitionManager = definitionManager;
		vsimTypeField.setText(device.getDeviceType());
		versionField.setText(device.getParameterVersion());
		getDefinitions();
	}
	
	/**
	 * Gets the definition file data of the right type via the Definition Manager
	 */
	private void getDefinitions() {
		// The definition is looked up by the device type and parameter version, the same two
		// values shown in the read-only fields.
		final Transaction parameterTransaction =  definitionManager.getDefinitionFileData(device.getDeviceType(), device.getParameterVersion());
		parameterTransaction.addListener(new ModelObjectListener() {
			public void modelObjectChanged(ModelObject object, Object oldValue, Object newValue) {
				switch (parameterTransaction.getStatus()) {
				case TIMEOUT:
				case ERROR:
					// On a final status the listener removes itself before reporting, so later
					// status changes cannot trigger a second message.
					parameterTransaction.removeListener(this);
					showNoDefinitionFileError();
					break;
				case DONE:
					// Both trees are set before any certificate or parameter values are loaded, so
					// those values are placed into definitions that already exist.
					parameterPanel.setParameterDefinition(((DefinitionFileData)parameterTransaction.getData()).getParameterTree());
					parameterPanel.setCertificateDefinition(((DefinitionFileData)parameterTransaction.getData()).getCertificateTree());
					parameterTransaction.removeListener(this);
					// The chain continues only on DONE; on TIMEOUT or ERROR no certificates or
					// parameters are requested.
					getCertificates();
					break;
				}
			}
		});
	}	
	
	/**
	 * Gets the certificates via the Parameter Manager if the definition supports user certificates
	 */
	private void getCertificates() {
		// A second lookup finds the compatible definition file; a null result is reported with the
		// same no-definition message.
		DefinitionFile compatibleDefinition = definitionManager.getCompatibleDefinition(device.getDeviceType(), device.getParameterVersion());
		if (compatibleDefinition == null) {
			showNoDefinitionFileError();
			return;
		}
		// Without the userCertificates capability the certificate step is skipped and parameters
		// are loaded directly.
		if (compatibleDefinition.hasCapability(DefinitionCapability.DefinitionCapabilityType.userCertificates)) {
			final Transaction certificateTransaction = parameterManager.getCertificates(device);
			certificateTransaction.addListener(new ModelObjectListener() {
				public void modelObjectChanged(ModelObject object, Object oldValue, Object newValue) {
					switch (certificateTransaction.getStatus()) {
					case TIMEOUT:
						showTimeoutError();
						break;
					case ERROR:
						showLoadError();
						break;
					case DONE:
						// Certificate values are set before the parameter request starts, keeping
						// the order of definitions, then certificates, then parameters.
						parameterPanel.setCertificateValues((Map) certificateTransaction.getData());
						getParameters();
						break;
					}
				}
			});
		} else {
			getParameters();
		}
	}	
	

	
	/**
	 * Gets the Device/Vsim parameters via the Parameter Manager
	 */
	private void getParameters() {
		final Transaction parameterTransaction = parameterManager.getParameters(device);
		parameterTransaction.addListener(new ModelObjectListener() {
			public void modelObjectChanged(ModelObject object, Object oldValue, Object newValue) {
				switch (parameterTransaction.getStatus()) {
				case TIMEOUT:
					showTimeoutError();
					break;
				case ERROR:
					showLoadError();
					break;
				case DONE:
					parameterPanel.setParameterValues((Map) parameterTransaction.getData());
					// OK was added disabled in build, so the user can apply only after every value
					// has arrived.
					enableDialogButton(DialogButton.OK, true);
					break;
				}
			}
		});
	}	
	
	private void showNoDefinitionFileError() {
		// The error methods act only while the dialog is visible; when it is not, the failure
		// shows no message and closeDialog is not called.
		if (isVisible()) {
			String message = Translator.translate(TranslationId.EDIT_PARM_DLG_NO_DEF_MESSAGE);
			String title = Translator.translate(TranslationId.EDIT_PARM_DLG_NO_DEF_TITLE);
			JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
			closeDialog();
		}
	}
	
	private void showLoadError() {
		if (isVisible()) {
			String message = Translator.translate(TranslationId.EDIT_PARM_DLG_PARM_ERR_MESSAGE);
			String title = Translator.translate(TranslationId.EDIT_PARM_DLG_PARM_ERR_TITLE);
			JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
			closeDialog();
		}
	}

	private void showTimeoutError() {
		if (isVisible()) {
			String message = Translator.translate(TranslationId.EDIT_PARM_DLG_PARM_TIME_MSG);
			String title = Translator.translate(TranslationId.EDIT_PARM_DLG_PARM_TIME_TITLE);
			JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
			closeDialog();
		}
	}

	/**
	 * Lays out a two-row grid of read-only type and version fields above the ParametersPanel, with
	 * OK starting disabled and CANCEL enabled.
	 */
	private void build() {
		panel = new JPanel(new BorderLayout());
		JPanel topPanel = new JPanel(new GridBagLayout());
		// Type label
		String typeLabel = Translator.translate(TranslationId.EDIT_PARM_DLG_DEVICE_TYPE);
		topPanel.add(new JLabel(typeLabel),
					 new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
							                GridBagConstraints.WEST,
							                GridBagConstraints.NONE,
							                new Insets(8, 8, 0, 0), 0, 0));
		// Version Label
		String versionLabel = Translator.translate(TranslationId.EDIT_PARM_DLG_PARAMETER_VER);
		topPanel.add(new JLabel(versionLabel),
				 	 new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				 			 				GridBagConstraints.WEST,
				 			 				GridBagConstraints.HORIZONTAL,
				 			 				new Insets(5, 8, 10, 0), 0, 0));
		// Type field
		vsimTypeField = new JTextField(20);
		// The preferred width is fixed at 150 px and the height is taken from the field's minimum
		// size, so the column width does not depend on the text.
		vsimTypeField.setPreferredSize(new Dimension(150, vsimTypeField.getMinimumSize().height));
		vsimTypeField.setEditable(false);
		// A gridwidth of 0 equals GridBagConstraints.REMAINDER, so each field is the last cell in
		// its row.
		topPanel.add(vsimTypeField,
					 new GridBagConstraints(1, 0, 0, 1, 1.0, 0.0,
							   				GridBagConstraints.WEST,
							   				GridBagConstraints.NONE,
							   				new Insets(8, 5, 0, 8), 0, 0));
		// Version Field
		versionField = new JTextField(20);
		// The version field reuses the type field's minimum height, so both rows have the same
		// height.
		versionField.setPreferredSize(new Dimension(150, vsimTypeField.getMinimumSize().height));
		versionField.setEditable(false);
		topPanel.add(versionField,
					 new GridBagConstraints(1, 1, 0, 1, 1.0, 0.0,
							   				GridBagConstraints.WEST,
							   				GridBagConstraints.NONE,
							   				new Insets(5, 5, 10, 8), 0, 0));
		panel.add(topPanel, BorderLayout.PAGE_START);				
		
		// Parameters panel
		parameterPanel = new ParametersPanel(false);
		// The help listener is given this dialog as its owner, so help windows are placed beside
		// this dialog.
		parameterPanel.addHelpRequestListener(new HelpRequestListener(this));
		panel.add(parameterPanel, BorderLayout.CENTER);
		// The focus order comes from the parameter panel and is what getFocusTraversal returns.
		focusTraversal = parameterPanel.getFocusTraversal();
		addDialogButton(DialogButton.OK, false);
		addDialogButton(DialogButton.CANCEL);
	}
	
	@Override
	protected void doApply() {
		// The save starts before the buttons are disabled. If saveParameters returns null, no
		// listener is added and both buttons stay disabled.
		final Transaction transaction = parameterManager.saveParameters(device, parameterPanel.getChangedParameters());
		
		// Disable the dialog buttons.
		enableDialogButton(DialogButton.OK, false);
		enableDialogButton(DialogButton.CANCEL, false);

		if (transaction != null) {
			transaction.addListener(new ModelObjectListener() {
				public void modelObjectChanged(ModelObject object, Object oldValue,
						Object newValue) {
					// A timeout is reported like an error, so the buttons are enabled again.
					switch (transaction.getStatus()) {
					case TIMEOUT:
					case ERROR:
						String message = Translator.translate(TranslationId.EDIT_PARM_DLG_SAVE_ERR_MESSAGE);
						String title = Translator.translate(TranslationId.EDIT_PARM_DLG_SAVE_ERR_TITLE);
						JOptionPane.showMessageDialog(panel, message, title, JOptionPane.ERROR_MESSAGE);
						// Enable the dialog button for retry or cancel
						enableDialogButton(DialogButton.OK, true);
						enableDialogButton(DialogButton.CANCEL, true);
						break;
					case DONE:
						// On DONE the listener is removed before closing, so no later status
						// change reaches the closed dialog.
						object.removeListener(this);
						closeDialog();
						break;
					}
				}
			});
		}
	}

	@Override
	protected boolean canClose() {
		// A null panel means build has not run, so there are no edits to lose.
		if (parameterPanel == null) {
			return true;
		}
		if (parameterPanel.hasModifiedParameters()) {
			// There are changes - check that the user wants to discard them.
			String message = Translator.translate(TranslationId.EDIT_PARM_DLG_UNSAVED_MESSAGE);
			String title = Translator.translate(TranslationId.EDIT_PARM_DLG_UNSAVED_TITLE);
			// Any answer other than YES, including closing the confirmation box, keeps the dialog
			// open.
			if (JOptionPane.showConfirmDialog(panel, message, title, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void doClose() {
	}
	
	@Override
	protected FocusTraversal getFocusTraversal() {
		return focusTraversal;
	}

	@Override
	protected JPanel getPanel() {
		// The dialog is built lazily on the first call; a non-null panel marks it as built, so
		// later calls return the same panel.
		if (panel == null) {
			build();
		}
		return panel;
	}

	@Override
	protected boolean hasValidInput() {
		// Apply is refused while any parameter is invalid, and the user sees a two-line translated
		// message.
		if (parameterPanel.hasInvalidParameters()) {
			StringBuilder message = new StringBuilder();
			message.append(Translator.translate(TranslationId.EDIT_PARM_DLG_INVALID_PARM_1));
			message.append("\n");
			message.append(Translator.translate(TranslationId.EDIT_PARM_DLG_INVALID_PARM_2));
			JOptionPane.showMessageDialog(panel, message.toString());
			return false;
		}
		return true;
	}	

	
}

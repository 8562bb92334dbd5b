package com.ralvenex.pdmgui.presentation.parameters.templates;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.baselines.Baseline;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.parameters.ParameterTreeBranch;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.parameters.HelpRequestListener;
import com.ralvenex.pdmgui.presentation.parameters.ParametersPanel;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Dialog for editing engineering template.
 *
 */
public class EditTemplateDialog extends PdmDialog {

	/**
	 * Enum for the available parameter pre-selection options.
	 */
	private enum ParameterSelection {

		NONE (Translator.translate(TranslationId.EDIT_TMPL_DLG_ENUM_NO)),
		CUSTOM (Translator.translate(TranslationId.EDIT_TMPL_DLG_ENUM_CUSTOM)),
		NON_DEFAULT (Translator.translate(TranslationId.EDIT_TMPL_DLG_ENUM_NON_DEFAULT)),
		ALL (Translator.translate(TranslationId.EDIT_TMPL_DLG_ENUM_ALL));

		private String displayString;

		ParameterSelection(String displayString) {
			this.displayString = displayString;
		}

		public String toString() {
			return displayString;
		}
	};


	private static final long serialVersionUID = -3695982250188687185L;

	private TemplateManager templateManager;
	private DefinitionManager definitionManager;
	private BaselineManager baselineManager;

	private ParameterTreeBranch rootBranch;

	/** Dialog title. */
	private static final String TITLE = Translator.translate(TranslationId.EDIT_TMPL_DLG_TITLE);

	/** Panel for parameter table. */
	private ParametersPanel parameterPanel;

	private Template template;

	private JPanel panel;

	/** Label displaying device type for the template. */
	private JTextField deviceTypeField;

	/** Label displaying parameter version for the template. */
	private JTextField versionField;

	/** Pre-selection combo box. */
	private JComboBox preSelectionComboBox;

	/** Pre-selection combo box label. */
	private JLabel preSelectionLabel;

	private FocusTraversal focusPolicy;

	/** If true, all parameters for the parameter version are selected by default. */
	private boolean selectAllParameters;


	/**
	 * Creates a new template edit dialog.
	 *
	 * @param parent   the parent component.
	 * @param template the template to edit.
	 * @param templateManager   the template manager.
	 * @param definitionManager the definition manager.
	 * @param baselineManager   the baseline manager used to find out if the template is used as baseline.
	 * @param selectAllParameters   if true, all parameters for the parameter version are selected by default.
	 */
	public EditTemplateDialog(Component parent, Template template, TemplateManager templateManager, DefinitionManager definitionManager, BaselineManager baselineManager, boolean selectAllParameters) {
		// With multiple edit windows enabled, the dialog gets no parent so it is not tied to the
		// main window; modality also comes from configuration.
		super(Config.isSet(SystemSetting.MULTIPLE_EDIT_WINDOWS) ? null : parent, TITLE + " " + template.getName(), Config.isSet(SystemSetting.MODAL_EDIT_WINDOWS));
		this.templateManager = templateManager;
		this.definitionManager = definitionManager;
		this.baselineManager = baselineManager;
		this.template = template;
		this.selectAllParameters = selectAllParameters;

		// Set values for device type and version
		deviceTypeField.setText(template.getDeviceType());
		versionField.setText(template.getParameterVersion());

		// Disable dialog if the template is used as baseline
		Baseline baseline = baselineManager.getBaseline(template.getDeviceType());
		// A template that is the baseline for its device type is shown read-only: pre-selection
		// and OK are disabled before parameters load.
		if (baseline != null && baseline.hasTemplate() && baseline.getTemplateName().equals(template.getName())) {
			preSelectionComboBox.setEnabled(false);
			enableDialogButton(DialogButton.OK, false);
			String text = Translator.translate(TranslationId.EDIT_TMPL_DLG_BASELINE_RO);
			JOptionPane.showMessageDialog(panel, text);
		}

		// Read parameter definitions and (if OK) template parameters
		readTemplateDef();

		// The pre-selection controls stay hidden unless all parameters are pre-selected or the
		// setting asks for them.
		if (selectAllParameters || Config.isSet(SystemSetting.SHOW_PRESELECT_PARAMETERS)) {
			preSelectionLabel.setVisible(true);
			preSelectionComboBox.setVisible(true);
		}
	}

	/**
	 * Creates a new template edit dialog. Does not select all parameters by default.
	 *
	 * @param parent   the parent component.
	 * @param template the template to edit.
	 * @param templateManager   the template manager.
	 * @param definitionManager the definition manager.
	 * @param baselineManager   the baseline manager used to find out if the template is used as baseline.
	 */
	public EditTemplateDialog(Component parent, Template template, TemplateManager templateManager, DefinitionManager definitionManager, BaselineManager baselineManager) {
		this(parent, template, templateManager, definitionManager, baselineManager, false);
	}


	/**
	 * Order matters: an empty selection is reported as NONE even when every parameter is at
	 * default, and NON_DEFAULT is tested before ALL. CUSTOM is the fallback for any other mix.
	 */
	private void updatePreSelectionCombo() {
		if (rootBranch.isNoParametersSelected()) {
			preSelectionComboBox.setSelectedItem(ParameterSelection.NONE);
		} else if (rootBranch.isOnlyNonDefaultParametersSelected()) {
			preSelectionComboBox.setSelectedItem(ParameterSelection.NON_DEFAULT);
		} else if (rootBranch.isAllParametersSelected()) {
			preSelectionComboBox.setSelectedItem(ParameterSelection.ALL);
		} else {
			preSelectionComboBox.setSelectedItem(ParameterSelection.CUSTOM);
		}
	}


	/**
	 * Two-step asynchronous load: the definition must be in place before template parameters are
	 * read, because the merge and pre-selection update both use rootBranch.
	 */
	private void readTemplateDef() {

		// Read the parameter definition for the template's device type and version
		final Transaction transaction = definitionManager.getParameterDefinition(template.getDeviceType(), template.getParameterVersion());
		transaction.addListener(new ModelObjectListener() {

			public void modelObjectChanged(ModelObject modelObject, Object attribute, Object value) {

				// Handle the different transaction results
				switch (transaction.getStatus()) {
				case DONE:
					// Read OK. Set parameter definition for the parameter panel...
					rootBranch = (ParameterTreeBranch) transaction.getData();

					// Only parameters usable in templates remain in the tree shown and saved.
					rootBranch.removeNonTemplateParameters();

					// Check is template is also baseline, in which case the whole panel is read-only
					Baseline baseline = baselineManager.getBaseline(template.getDeviceType());
					if (baseline != null && baseline.hasTemplate() && baseline.getTemplateName().equals(template.getName())) {
						rootBranch.setReadOnly();
					}
					parameterPanel.setParameterDefinition(rootBranch);

					// ...and read template parameters
					readTemplateParameters();
					break;

				case ERROR:
					// Unregister listener to avoid repeated notifications
					transaction.removeListener(this);

					// Error occurred while reading parameter definition.
					// Display message box and close only this dialog, leave main window as-is
					String errMsg = Translator.translate(TranslationId.EDIT_TMPL_DLG_READ_ERR_MSG);
					String errTitle = Translator.translate(TranslationId.EDIT_TMPL_DLG_READ_ERR_TITLE);
					JOptionPane.showMessageDialog(panel, errMsg, errTitle, JOptionPane.INFORMATION_MESSAGE);
					closeDialog();
					break;
				}
			}
		});
	}

	private void readTemplateParameters() {

		final Transaction transaction = templateManager.getParameters(template);

		transaction.addListener(new ModelObjectListener() {

			public void modelObjectChanged(ModelObject modelObject, Object attribute, Object value) {

				// Handle the different transaction results
				switch (transaction.getStatus()) {
				case DONE:
					// Set the template parameters (via the hierarchy root) for the parameter table
					if (selectAllParameters) {
						// With select-all, the stored template parameters are merged with the full
						// definition so every parameter starts selected.
						parameterPanel.setTemplateParameters(DefinitionManager.mergeParametersForTemplate(rootBranch, (Map)transaction.getData()));
					} else {
						parameterPanel.setTemplateParameters((Map)transaction.getData());
					}
					// Syncs the combo to the loaded selection; this can fire the combo's action
					// listener, which reapplies the matching selection.
					updatePreSelectionCombo();
					break;

				case ERROR:
					// Template parameters could not be read
					String errMsg = Translator.translate(TranslationId.EDIT_TMPL_DLG_REPARM_ERR_MSG);
					String errTitle = Translator.translate(TranslationId.EDIT_TMPL_DLG_REPARM_ERR_TITLE);
					JOptionPane.showMessageDialog(panel, errMsg, errTitle, JOptionPane.INFORMATION_MESSAGE);
					closeDialog();
					break;

				case TIMEOUT:
					// Template read timed out
					String outMsg = Translator.translate(TranslationId.EDIT_TMPL_DLG_REPARM_OUT_MSG);
					String outTitle = Translator.translate(TranslationId.EDIT_TMPL_DLG_REPARM_OUT_TITLE);
					JOptionPane.showMessageDialog(panel, outMsg, outTitle, JOptionPane.INFORMATION_MESSAGE);
					closeDialog();
					break;
				}
			}
		});
	}


	private void build() {

		panel = new JPanel(new BorderLayout());

		JPanel panelTop = new JPanel(new GridBagLayout());

		String labelTextType = Translator.translate(TranslationId.EDIT_TMPL_DLG_DEVICE_TYPE);
		panelTop.add(new JLabel(labelTextType), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 8, 0, 0), 0, 0));

		String labelTextVer = Translator.translate(TranslationId.EDIT_TMPL_DLG_PARM_VER);
		panelTop.add(new JLabel(labelTextVer), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
		GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 8, 10, 0), 0, 0));

		deviceTypeField = new JTextField(20);
		deviceTypeField.setPreferredSize(new Dimension(150, deviceTypeField.getMinimumSize().height));
		deviceTypeField.setEditable(false);
		panelTop.add(deviceTypeField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 5, 0, 8), 0, 0));

		versionField = new JTextField(20);
		versionField.setPreferredSize(new Dimension(150, deviceTypeField.getMinimumSize().height));
		versionField.setEditable(false);
		panelTop.add(versionField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 10, 8), 0, 0));
		panel.add(panelTop, BorderLayout.PAGE_START);

		String preSelectText = Translator.translate(TranslationId.EDIT_TMPL_DLG_SELECT);
		preSelectionLabel = new JLabel(preSelectText);
		preSelectionComboBox = new JComboBox<ParameterSelection>();
		preSelectionComboBox.addItem(ParameterSelection.NONE);
		preSelectionComboBox.addItem(ParameterSelection.CUSTOM);
		preSelectionComboBox.addItem(ParameterSelection.NON_DEFAULT);
		preSelectionComboBox.addItem(ParameterSelection.ALL);
		preSelectionComboBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Update all parameter selections
				switch((ParameterSelection)preSelectionComboBox.getSelectedItem()) {
				// CUSTOM has no case: picking it leaves the current selection unchanged.
				case NONE:
					rootBranch.setAllParametersAsSelected(false);
					break;
				case NON_DEFAULT:
					rootBranch.setNonDefaultParametersAsSelected();
					break;
				case ALL:
					rootBranch.setAllParametersAsSelected(true);
					break;
				}
				parameterPanel.tableModelChanged();
			}
		});
		preSelectionComboBox.setVisible(false);
		preSelectionLabel.setVisible(false);

		// Create parameters panel
		parameterPanel = new ParametersPanel(true);
		parameterPanel.addHelpRequestListener(new HelpRequestListener(this));
		parameterPanel.addTableModelListener( new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				// The combo is only kept in sync while it is shown; while hidden its value is
				// never read.
				if (preSelectionComboBox.isVisible()) {
					updatePreSelectionCombo();
				}
			}
		});
		panel.add(parameterPanel, BorderLayout.CENTER);

		// Add additional components to the standard button panel
		addCustomComponentToButtonPanel(preSelectionLabel);
		addCustomComponentToButtonPanel(preSelectionComboBox);

		focusPolicy = new FocusTraversal();
		focusPolicy.append(parameterPanel.getFocusTraversal());
		// Focus moves through the parameter table first, then to the pre-selection combo.
		focusPolicy.addNextComponent(preSelectionComboBox);

		// Add dialog buttons
		addDefaultDialogButton(DialogButton.OK);
		addDialogButton(DialogButton.CANCEL);
	}

	@Override
	protected void doApply() {

		// If no parameter definition was read, just close the dialog and leave the parent dialog alone
		if (rootBranch == null) {
			closeDialog();
			return;
		}

		// Exit without saving if the template is used as baseline.
		// This should never happen - the dialog should be in read-only mode
		Baseline baseline = baselineManager.getBaseline(template.getDeviceType());
		// Unlike the constructor check, this one does not need hasTemplate(); a null baseline
		// template name simply fails equals().
		if (baseline != null && template.getName().equals(baseline.getTemplateName())) {
			closeDialog();
			return;
		}

		boolean proceedWithUpdate = true;

		// Check if user has selected parameters.
		// If not, display dialog where action to take can be selected
		if (rootBranch.getSelectedParameters().isEmpty()) {

			final JOptionPane optionPane = new JOptionPane();

			JButton deleteBtn = new JButton(Translator.translate(TranslationId.EDIT_TMPL_DLG_MENU_DELETE));
			deleteBtn.setSize(DEFAULT_BUTTON_DIMENSIONS);
			deleteBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					optionPane.setValue(JOptionPane.YES_OPTION);
				}
			});

			JButton keepBtn = new JButton(Translator.translate(TranslationId.EDIT_TMPL_DLG_MENU_KEEP));
			keepBtn.setSize(DEFAULT_BUTTON_DIMENSIONS);
			keepBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					optionPane.setValue(JOptionPane.NO_OPTION);
				}
			});

			JButton cancelBtn = new JButton(Translator.translate(TranslationId.EDIT_TMPL_DLG_MENU_CANCEL));
			cancelBtn.setSize(DEFAULT_BUTTON_DIMENSIONS);
			cancelBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					optionPane.setValue(JOptionPane.CANCEL_OPTION);
				}
			});

			optionPane.setOptions(new Object[] { deleteBtn, keepBtn, cancelBtn });
			optionPane.setInitialSelectionValue(cancelBtn);
			optionPane.setMessageType(JOptionPane.QUESTION_MESSAGE);
			optionPane.setMessage(Translator.translate(TranslationId.EDIT_TMPL_DLG_DELETE_MESSAGE));
			String deleteTitle = Translator.translate(TranslationId.EDIT_TMPL_DLG_DELETE_TITLE);
			JDialog dialog = optionPane.createDialog(parameterPanel, deleteTitle);
			dialog.setVisible(true);
			// Closing the option dialog without choosing leaves no integer value
			Object selectedValue = optionPane.getValue();
			// A closed window leaves a null or non-integer value, which is mapped to CLOSED_OPTION
			// so it behaves like cancel.
			int result = selectedValue instanceof Integer ? (Integer) selectedValue : JOptionPane.CLOSED_OPTION;

			switch(result) {
			case JOptionPane.CLOSED_OPTION:
			case JOptionPane.CANCEL_OPTION:
				// Don't do anything; return to dialog
				proceedWithUpdate = false;
				break;

			case JOptionPane.YES_OPTION:
				// Delete and close
				templateManager.removeTemplate(template);
				closeDialog();
				return;

			// NO_OPTION (keep) falls through to saving the template with an empty parameter set.
			default:
				break;
			}
		}

		if (proceedWithUpdate) {

			final Transaction transaction = templateManager.saveParameters(template, parameterPanel.getSelectedParameters());
			// Buttons are disabled so the save cannot be started twice while running; after an
			// error they stay disabled.
			enableDialogButton(DialogButton.OK, false);
			enableDialogButton(DialogButton.CLOSE, false);

			// With a null transaction the dialog stays open with OK and Close disabled.
			if(transaction != null) {
				// If transaction running, close dialog when done or display error message
				transaction.addListener(new ModelObjectListener() {

					@Override
					public void modelObjectChanged(ModelObject modelObject, Object dataType, Object dataValue) {
						switch(transaction.getStatus()) {
						case DONE:
							// Removing the listener stops later notifications from closing the
							// dialog again.
							modelObject.removeListener(this);
							closeDialog();
							break;

						case ERROR:
							String errMsg = Translator.translate(TranslationId.EDIT_TMPL_DLG_SAVE_ERR_MESSAGE);
							String errTitle = Translator.translate(TranslationId.EDIT_TMPL_DLG_SAVE_ERR_TITLE);
							JOptionPane.showMessageDialog(parameterPanel, errMsg, errTitle, JOptionPane.ERROR_MESSAGE);
					   	break;
					 	}
					}
				});
			}
		}
	}

	/**
	 * Returns false only when there are unsaved edits and the user does not answer yes.
	 */
	protected boolean canClose() {

		// Always allow close if no parameter panel
		if (parameterPanel == null) {
			return true;
		}

		// Ask user for verification if template parameters have been modified
		if (parameterPanel.hasModifiedParameters()) {
			String warningMessage = Translator.translate(TranslationId.EDIT_TMPL_DLG_UNSAVED_MESSAGE);
			String warningTitle = Translator.translate(TranslationId.EDIT_TMPL_DLG_UNSAVED_TITLE);
			if(JOptionPane.showConfirmDialog(panel, warningMessage, warningTitle, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return false;
			}
		}

		// If this method gets here the dialog can be closed
		return true;
	}

	@Override
	protected void doClose() {
		// Not needed
	}

	@Override
	protected FocusTraversal getFocusTraversal() {
		return focusPolicy;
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

		// Verify that all parameters are valid
		if (parameterPanel.hasInvalidParameters()) {
			String errMsg = Translator.translate(TranslationId.EDIT_TMPL_DLG_INVALID_PARM);
			JOptionPane.showMessageDialog(panel, errMsg);
			return false;
		}

		return true;
	}

}

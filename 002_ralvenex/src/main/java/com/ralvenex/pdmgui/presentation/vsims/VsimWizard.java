/*
 * Dialog shown for a newly found vsim that offers four choices: store it in the database, edit its
 * parameters, run a template on it, or do nothing. getPanel builds the panel lazily, and every
 * button is created before enableSaveOption or restoreLastSelectedOption touches it. OK leads to
 * doApply, which starts a database transaction or opens an editor or template sub-dialog, and
 * closes the wizard only when that sub-dialog ends with OK. From construction until doClose the
 * wizard listens to the definition manager, so importing definitions can enable storing and
 * editing while it is open.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.packages.PackageManager;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class VsimWizard extends PdmDialog implements ModelObjectListener
{
	private static final long		serialVersionUID	= 3655201059591870408L;				
	/**
	 * User-settings key holding the name of the chosen radio button ("store", "edit", "template"
	 * or "nothing"); it is written on OK and read back when the wizard opens.
	 */
	private static final String		LAST_USED_OPTION	= "com.ralvenex.pdmgui.presentation.vsim.wizard.lastUsedOption";
	
	/**
	 * Hint text under the options describing what OK will do; LABEL_NEXT replaces it when the
	 * chosen option opens a further dialog.
	 */
	private static final String	LABEL_OK	= Translator.translate(TranslationId.VSIM_WIZ_LABEL_OK);		
	private static final String	LABEL_NEXT	= Translator.translate(TranslationId.VSIM_WIZ_LABEL_NEXT);	
			
	/**
	 * Caption put on the OK button for options that open a sub-dialog, so the user sees that
	 * another step follows.
	 */
	private static final String	BUTTON_NEXT	= Translator.translate(TranslationId.VSIM_WIZ_BUTTON_NEXT) + " >";	
	
	
	private JPanel				panel;
	private Vsim				vsim;
	private ButtonGroup			radioButtonGroup;
	private JRadioButton	storeButton;
	private JRadioButton	editButton;
	private JRadioButton	templateButton;
	private JRadioButton	doNothingButton;
	/**
	 * Set only while showSubDialog is running the editor or template dialog, so doClose can close
	 * that dialog too if the wizard closes in the meantime.
	 */
	private PdmDialog currentlyActiveSubDialog;	
	private JLabel				noMatchingDefinition;
	private JLabel				storeDescriptionLabel;
	private JLabel				editDescriptionLabel;
	private JLabel				labelContinue;								
	private JButton				importButton;
	/**
	 * The dialog's own OK button, fetched after addDialogButton; updateFromSelection relabels it
	 * instead of replacing it.
	 */
	private JButton				buttonContinue;
	private VsimManager vsimManager;
	private DefinitionManager definitionManager;
	private TemplateManager templateManager;	
	private PackageManager packageManager;
	private FocusTraversal		focusTraversal;							
		
	/**
	 * Stores the managers, builds the dialog, registers for definition changes and selects the
	 * remembered option. restoreLastSelectedOption reads radioButtonGroup, which only build
	 * assigns, so the panel must exist by then. doClose removes the listener registered here.
	 */
	public VsimWizard(Component parent, Vsim vsim, VsimManager vsimManager, TemplateManager templateManager, DefinitionManager definitionManager, PackageManager packageManager)
	{
		super(parent, Translator.translate(TranslationId.VSIM_WIZ_TITLE), true,		
				true);
		this.vsim = vsim;
		this.vsimManager = vsimManager;
		this.templateManager = templateManager;
		this.definitionManager = definitionManager;
		this.packageManager = packageManager;
		initDialog();
		definitionManager.addListener(this);
		restoreLastSelectedOption();
	}
	

	/**
	 * Lays out the header, the device sentence and the four options, each with an indented
	 * description, then wires the listeners, dialog buttons and focus order; getPanel calls it
	 * once.
	 */
	private void build()
	{
		panel = new JPanel(new GridBagLayout());
		JPanel contentPanel = new JPanel(new GridBagLayout());
		JLabel titleLabel = new JLabel(Translator.translate(TranslationId.VSIM_WIZ_HEADER));		
		titleLabel.setFont(new Font(titleLabel.getFont().getName(), Font.PLAIN, 18));
		// A gridwidth of 0 is GridBagConstraints.REMAINDER, and a gridy of RELATIVE places each
		// component below the previous one, so the labels and options stack in one column.
		contentPanel.add(titleLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 8, 0, 8), 0, 0));
		
		
		String text =								
				Config.getApplicationName() + " " + Translator.translate(TranslationId.VSIM_WIZ_FOUND_NEW_1) + " " + vsim.getDeviceType() + " "			
						+ Translator.translate(TranslationId.VSIM_WIZ_FOUND_NEW_2) + " " + vsim.getCallNo() + ".";				
		contentPanel.add(new JLabel(text), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0,
				0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(18, 8, 0, 8), 0, 0));
		text = Translator.translate(TranslationId.VSIM_WIZ_WHAT_TO_DO);		
		contentPanel.add(new JLabel(text), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0,
				0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 8, 0, 8), 0, 0));
		

		
		storeButton = new JRadioButton(Translator.translate(TranslationId.VSIM_WIZ_RADIO_STORE));	
		storeButton.setName("store");
		storeButton.setBackground(Color.WHITE);
		contentPanel.add(storeButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 8, 0, 8), 0, 0));
		
		// Left indent that lines the description labels up with the radio button's text rather
		// than its icon; with an icon-text gap of 4 the offset is 22, giving a left inset of 8 +
		// 22 = 30.
		int offset = 18 + storeButton.getIconTextGap();
		storeDescriptionLabel = new JLabel(Translator.translate(TranslationId.VSIM_WIZ_LABEL_STORE));
		contentPanel.add(storeDescriptionLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0,
				1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 8 + offset, 0, 8),
				0, 0));
		
		editButton = new JRadioButton(Translator.translate(TranslationId.VSIM_WIZ_RADIO_EDIT));			
		editButton.setName("edit");
		editButton.setBackground(Color.WHITE);
		contentPanel.add(editButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 8, 0, 8), 0, 0));
		editDescriptionLabel = new JLabel(Translator.translate(TranslationId.VSIM_WIZ_LABEL_EDIT));
		contentPanel.add(editDescriptionLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 8 + offset, 0, 8), 0, 0));
		
		// Warning row with an import button, visible only while no usable definition exists for
		// this vsim's parameter version.
		String errorMessage = Translator.translate(TranslationId.VSIM_WIZ_NO_DEF_1) + " " + vsim.getParameterVersion() + " " + Translator.translate(TranslationId.VSIM_WIZ_NO_DEF_2);
		noMatchingDefinition = new JLabel(errorMessage);
		importButton = new JButton(Translator.translate(TranslationId.VSIM_WIZ_IMPORT_BUTTON));
		importButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Any definition change caused by the import reaches this wizard through the
				// definition manager listener, and modelObjectChanged then re-checks whether
				// storing and editing can be enabled.
				FileImportDialog.importDefinitionFiles(panel, definitionManager, packageManager);
			}
		});
		contentPanel.add(noMatchingDefinition, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0,
				0, GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL, new Insets(10, 8 + offset, 0, 8), 0, 0));
		contentPanel.add(importButton, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 8, 0, 8), 0, 0));
		boolean hasDefinition = hasMatchingDefinition(vsim);
		boolean manageable = isManageable(vsim);
		// Must run after the store and edit buttons, their labels, the warning and the import
		// button exist, because it touches all of them. Storing and editing both need a compatible
		// definition and permission to manage parameters for this device type and version.
		enableSaveOption(hasDefinition && manageable);
		
		

		
		templateButton = new JRadioButton(Translator.translate(TranslationId.VSIM_WIZ_RADIO_RUN_TEMPLTE));			
		templateButton.setName("template");
		templateButton.setBackground(Color.WHITE);
		contentPanel.add(templateButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 8, 0, 8), 0, 0));
		JLabel templateLabel = new JLabel(Translator.translate(TranslationId.VSIM_WIZ_LABEL_RUN_TEMPLTE));
		contentPanel.add(templateLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 8 + offset, 0, 8), 0, 0));
		
		boolean templateAvailable = templateManager.getCompatibleTemplates(vsim.getDeviceType(),
				vsim.getParameterVersion()).length > 0;
		// The template option is disabled, and its description replaced by an error text, only
		// when no compatible template exists and the vsim is manageable; an unmanageable vsim
		// without templates keeps the option enabled.
		if (!templateAvailable)
			
			if (manageable)
			{
				templateButton.setEnabled(false);
				templateLabel.setText(Translator.translate(TranslationId.VSIM_WIZ_ERROR_RUN_TEMPLTE));
				
			}

		
		
		doNothingButton = new JRadioButton(Translator.translate(TranslationId.VSIM_WIZ_RADIO_DO_NOTHING));
		doNothingButton.setName("nothing");
		doNothingButton.setBackground(Color.WHITE);
		contentPanel.add(doNothingButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 8, 0, 8), 0, 0));
		JLabel notUsedLabel = new JLabel(Translator.translate(TranslationId.VSIM_WIZ_LABEL_DO_NOTHING));
		contentPanel.add(notUsedLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 8 + offset, 0, 8), 0, 0));

		labelContinue = new JLabel(LABEL_OK);
		contentPanel.add(labelContinue, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(18, 8, 0, 8), 0, 0));
		// One listener shared by all four options keeps the OK caption and hint text in step with
		// the selection.
		ActionListener radioActionListener = new ActionListener()
		{
			public void actionPerformed(@SuppressWarnings("unused")
			ActionEvent e)
			{
				updateFromSelection();
				
			}
		};
		storeButton.addActionListener(radioActionListener);
		editButton.addActionListener(radioActionListener);
		templateButton.addActionListener(radioActionListener);
		doNothingButton.addActionListener(radioActionListener);
		radioButtonGroup = new ButtonGroup();
		radioButtonGroup.add(storeButton);
		radioButtonGroup.add(editButton);
		radioButtonGroup.add(templateButton);
		radioButtonGroup.add(doNothingButton);
		// OK and Cancel are added before getButton asks for the OK button, and before
		// restoreLastSelectedOption, whose fallback moves focus to that button.
		addDialogButton(PdmDialog.DialogButton.OK);							
		addDialogButton(PdmDialog.DialogButton.CANCEL);
		buttonContinue = getButton(PdmDialog.DialogButton.OK);		
		
		// Replaces any store selection that enableSaveOption just made with the remembered option,
		// as long as that option is still enabled.
		restoreLastSelectedOption();
		
		contentPanel.setBackground(Color.WHITE);
		panel.setBackground(Color.WHITE);
		panel.setBorder(BorderFactory.createEtchedBorder());
		panel.add(contentPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(8, 8, 8, 8), 0, 0));
		// Keyboard focus moves through the options from top to bottom.
		focusTraversal = new FocusTraversal();
		focusTraversal.addNextComponent(storeButton);
		focusTraversal.addNextComponent(editButton);
		focusTraversal.addNextComponent(templateButton);
		focusTraversal.addNextComponent(doNothingButton);

		setResizable(false);
	}
	
	/**
	 * Shows the warning and the import button exactly when storing is unavailable, and enables or
	 * disables the store and edit options together with their descriptions; when enabling, it also
	 * selects and focuses the store option.
	 */
	private void enableSaveOption(boolean enable)
	
	{
		noMatchingDefinition.setVisible(!enable);
		importButton.setVisible(!enable);
		storeButton.setEnabled(enable);
		storeDescriptionLabel.setEnabled(enable);
		editButton.setEnabled(enable);
		editDescriptionLabel.setEnabled(enable);
		if (enable)
		{
			storeButton.setSelected(true);
			storeButton.requestFocus();
		}
	}
	
	private boolean hasMatchingDefinition(Vsim vsim)
	{
		return definitionManager.hasCompatibleDefinition(vsim.getDeviceType(), vsim.getParameterVersion());
	}
	
	private boolean isManageable(Vsim vsim)
	{
		return definitionManager.isParameterManagementAllowed(vsim.getDeviceType(), vsim.getParameterVersion());
	}
	
	/**
	 * Keeps the sub-dialog in a field while showDialog runs so doClose can reach it, then clears
	 * the field once showDialog returns.
	 */
	private void showSubDialog(PdmDialog subDialog)
	{
		currentlyActiveSubDialog = subDialog;
		currentlyActiveSubDialog.showDialog();
		currentlyActiveSubDialog = null;
	}
	
	/**
	 * Store and do nothing finish on OK, so the button reads OK. Edit and template open another
	 * dialog, so the button reads "Next >" with the matching hint. If no option is selected, both
	 * texts stay as they were.
	 */
	private void updateFromSelection()
	{
		if (storeButton.isSelected() || doNothingButton.isSelected())
		{
			buttonContinue.setText(PdmDialog.DialogButton.OK.toString());		
			labelContinue.setText(LABEL_OK);
		}
		else if (templateButton.isSelected() || editButton.isSelected())
		{
			buttonContinue.setText(BUTTON_NEXT);
			labelContinue.setText(LABEL_NEXT);	 
		}
		
	}
	
	/**
	 * Saves the name of the first selected button in the group; if none is selected, nothing is
	 * written and the earlier value stays.
	 */
	private void saveLastSelectedOption()
	{
		Enumeration<AbstractButton> optionButtons = radioButtonGroup.getElements();
		while (optionButtons.hasMoreElements())
		{
			AbstractButton optionButton = optionButtons.nextElement();
			if (optionButton.isSelected())
			{
				UserSettings.getInstance().setString(LAST_USED_OPTION, optionButton.getName());
				break;
			}
		}
	}
	
	/**
	 * Selects the enabled option whose name equals the saved value, and otherwise falls back to do
	 * nothing with focus on OK. For example, a saved "store" for a vsim with no matching
	 * definition finds the store button disabled, so do nothing is selected. It ends by syncing
	 * the OK caption.
	 */
	private void restoreLastSelectedOption()
	{
		String lastUsedOption = UserSettings.getInstance().getString(LAST_USED_OPTION);
		Enumeration<AbstractButton> optionButtons = radioButtonGroup.getElements();
		boolean found = false;
		while (optionButtons.hasMoreElements())
		{
			AbstractButton optionButton = optionButtons.nextElement();
			// Button names are the saved keys, so an unnamed option is a programming error and
			// fails hard with an Error.
			if (optionButton.getName() == null)
			{
				throw new Error("Unnamed radio buttons are not allowed");
			}
			if (optionButton.isEnabled() && optionButton.getName().equals(lastUsedOption))
			{
				optionButton.setSelected(true);
				optionButton.requestFocusInWindow();
				found = true;
				break;
			}
		}
		if (!found)
			
		{
			doNothingButton.setSelected(true);
			getButton(PdmDialog.DialogButton.OK).requestFocusInWindow();
		}
		updateFromSelection();
	}
	
	/**
	 * Runs for OK. Store starts a database transaction and closes at once without waiting for it.
	 * Edit and template open a sub-dialog first. Do nothing just closes.
	 */
	protected void doApply()
	{
		PdmDialog usedSubDialog = null;
		if (storeButton.isSelected())
		{
			Transaction transaction = vsimManager.storeInDatabase(vsim);

			// Reports the result after the wizard has closed. WORKING updates are ignored, ERROR
			// and TIMEOUT show a message naming the call number, and any other status stays
			// silent. The listener removes itself at the first status that is not WORKING.
			transaction.addListener(new ModelObjectListener()
			{
				public void modelObjectChanged(@SuppressWarnings("unused")
				ModelObject source, Object oldValue, Object newValue)
				{
					String message;
					switch (transaction.getStatus())
					{
						case WORKING:
							return;
						case ERROR:
							message = Translator.translate(TranslationId.VSIM_WIZ_SAVE_ERROR) + " \""		
									+ vsim.getCallNo() + "\"";				
							JOptionPane.showMessageDialog(panel, message);
							break;
						case TIMEOUT:
							message = Translator.translate(TranslationId.VSIM_WIZ_SAVE_TIMEOUT) + " \""		
									+ vsim.getCallNo() + "\"";				
							JOptionPane.showMessageDialog(panel, message);
							break;
						default:
							break;
					}
					transaction.removeListener(this);
				}
			});
		}
		else if (editButton.isSelected())
		{
			EditParametersDialog<Vsim> dialog = new EditParametersDialog<Vsim>(panel, vsim, vsimManager,
					definitionManager);
			dialog.setModal(true);
			usedSubDialog = dialog;
		}
		else if (templateButton.isSelected())
		{
			// The template dialog takes an array of targets, here holding only this vsim.
			RunTemplateDialog dialog = new RunTemplateDialog(panel, new Vsim[]
			{ vsim, }, templateManager, definitionManager);
			usedSubDialog = dialog;
		}
		if (usedSubDialog != null)
		{
			showSubDialog(usedSubDialog);
			
			// If the sub-dialog is cancelled, the wizard stays open so the user can pick another
			// option.
			if (usedSubDialog.getLastPressedButton() != PdmDialog.DialogButton.OK)
				return;
		}
		closeDialog();
	}
	
	/**
	 * Closes any open sub-dialog and saves the chosen option only when the wizard ended with OK,
	 * so Cancel keeps the earlier choice. It then drops the definition listener added in the
	 * constructor.
	 */
	protected void doClose()
	{
		if (currentlyActiveSubDialog != null)
			currentlyActiveSubDialog.closeDialog();
		if (this.getLastPressedButton() == PdmDialog.DialogButton.OK)
			saveLastSelectedOption();
		definitionManager.removeListener(this);
	}
	

	protected FocusTraversal getFocusTraversal()
	{
		return focusTraversal;
	}
	
	/**
	 * Builds the panel on the first call and returns the same panel afterwards.
	 */
	protected JPanel getPanel()
	{
		if (panel == null)
			build();
		return panel;
	}
	
	/**
	 * Every option is valid as it stands, so OK is never blocked.
	 */
	protected boolean hasValidInput()
	{
		return true;
	}
	
	/**
	 * Runs on any definition manager change, such as after an import. It re-checks the store and
	 * edit conditions, then repacks because showing or hiding the warning row can change the
	 * dialog's size.
	 */
	public void modelObjectChanged(@SuppressWarnings("unused")
	ModelObject source, @SuppressWarnings("unused")
	Object property, @SuppressWarnings("unused")
	Object value)
	{
		enableSaveOption(hasMatchingDefinition(vsim) && isManageable(vsim));
		
		repack();
	}
}

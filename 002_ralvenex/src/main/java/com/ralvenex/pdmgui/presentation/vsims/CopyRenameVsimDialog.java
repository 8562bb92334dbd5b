/*
 * Builds a modal dialog that copies or renames one virtual simulator under a new call number
 * entered in a VsimIdValidatorPanel. The constructor looks up a definition file compatible with
 * the vsim's device type and parameter version, and the content panel is built lazily on the first
 * getPanel call. If no such definition file exists, the user is told and the dialog is disposed.
 * The OK button stays disabled until the validator panel reports valid input. doApply then saves
 * the prefix, starts the copy or rename transaction and closes the dialog.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Dialog for copying and renaming a Vsim.
 */
public class CopyRenameVsimDialog extends PdmDialog {

	private static final long serialVersionUID = 6891957181395323222L;

	// the main content panel
	private JPanel panel;
	
	private FocusTraversal focusTraversal;
	
	// read-only text field showing the call number of the vsim that will be copied/renamed
	private JTextField existingVsimIdTextField;
	
	private VsimIdValidatorPanel validatorPanel;
	
	/** The vsim object that will be copied or renamed. */
	private Vsim vsim;
	
	private VsimManager vsimManager;
	
	private DefinitionFile definitionFile;
	
	/**
	 * Chooses both the title and which vsimManager transaction doApply starts.
	 */
	public enum Action {
		COPY,
		RENAME
	}
	
	/**
	 * Translated once, when the class is initialised, and shared by every instance.
	 */
	private static final String COPY_TITLE   = Translator.translate(TranslationId.CPY_REN_VSIM_DLG_COPY_TITLE);
	private static final String RENAME_TITLE = Translator.translate(TranslationId.CPY_REN_VSIM_DLG_RENAME_TITLE);
	
	private Action action;

	/**
	 * Dialog for copying/renaming virtual simulators.
	 * <p>
	 * This dialog will automatically be disposed if a suitable
	 * definition file for the existing virtual simulator could not
	 * be located. 
	 * @param parent the parent component of the dialog
	 * @param action copy or rename
	 * @param vsim the vsim that will be copied/renamed
	 * @param vsimManager the manager of the existing vsims
	 * @param definitionManager used to look up the definition file of the vsim
	 */
	public CopyRenameVsimDialog(JPanel parent, Action action, Vsim vsim, 
			VsimManager vsimManager, DefinitionManager definitionManager) 
	{
		super(parent, action == Action.COPY ? COPY_TITLE : RENAME_TITLE, true, true);
		this.vsim = vsim;
		this.vsimManager = vsimManager;
		// May yield null. build checks for that before the validator panel is created.
		this.definitionFile = definitionManager.getCompatibleDefinition(vsim.getDeviceType(), 
				vsim.getParameterVersion());
		this.action = action;
		initDialog();
	}
	
	private void build() {
		panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder(""));
		// Only the first row uses y. The validator panel below is placed at row 1 directly.
		int y = 0;
		
		String currentVsimCallNo = Translator.translate(TranslationId.CPY_REN_VSIM_DLG_CUR_NUMBER);
		panel.add(new JLabel(currentVsimCallNo), new GridBagConstraints(
				0,y,1,1,0,0,
				GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,
				new Insets(8,8,0,8),
				0,0));
		
		existingVsimIdTextField = new JTextField(20);
		existingVsimIdTextField.setEditable(false);
		panel.add(existingVsimIdTextField, new GridBagConstraints(
				1,y,1,1,1,0,
				GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
				new Insets(8,8,0,8),
				0,0));
		
		focusTraversal = new FocusTraversal();
		// Replaces the empty titled border set above with the title for the chosen action.
		panel.setBorder(BorderFactory.createTitledBorder(action == Action.COPY ? COPY_TITLE : RENAME_TITLE));

		// Without a definition file the validator panel cannot be created, so the user is told and
		// the dialog is disposed before the rest of the content and the buttons are added.
		if (definitionFile == null) {
			String NO_DEF_FILE = Translator.translate(TranslationId.CPY_REN_VSIM_DLG_NO_DEF_FILE);
			JOptionPane.showMessageDialog(panel, NO_DEF_FILE);
			this.dispose();
			return;
		}
		
		// Filled only after the definition check, so the read-only field shows the call number
		// being copied or renamed.
		existingVsimIdTextField.setText(vsim.getCallNo());
		
		validatorPanel = new VsimIdValidatorPanel(vsimManager, definitionFile);
		
		panel.add(validatorPanel, new GridBagConstraints(
				0,1,2,1,1,0,
				GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
				new Insets(10,8,8,8),
				0,0));
		
		focusTraversal.append(validatorPanel.getFocusTraversal());
		
		// Re-evaluates the input on every caret move, which covers each keystroke, and toggles OK
		// to match.
		validatorPanel.addCaretListener(new CaretListener() {
			@Override
			public void caretUpdate(CaretEvent e) {
				enableDialogButton(DialogButton.OK, validatorPanel.hasValidInput());
			}
		});

		this.setResizable(false);

		// OK starts disabled. Only the caret listener above enables it, once the validator panel
		// accepts the input.
		addDialogButton(DialogButton.OK, false);
		addDialogButton(DialogButton.CANCEL);
		setInitialFocusComponent(validatorPanel);
	}

	@Override
	protected void doApply() {
		// Stores the chosen prefix so it can be read back under the same settings key.
		UserSettings.getInstance().setString("com.ralvenex.pdmgui.presentation.vsims.add.lastUsedPrefix",
				validatorPanel.getPrefix());
		// The new call number is prefix followed by body: prefix "46" and body "7001" give
		// "467001".
		String newCallNo = validatorPanel.getPrefix() + validatorPanel.getBody();
		if (action == Action.COPY) {
			// The message names the old and new call numbers and goes to Tools.handleTransaction
			// together with the copy transaction and the panel.
			String errorMessage = Translator.translate(TranslationId.CPY_REN_VSIM_DLG_COPY_ERROR_1)+" "+
				vsim.getCallNo()+" "+Translator.translate(TranslationId.CPY_REN_VSIM_DLG_COPY_ERROR_2)+" "+newCallNo;
			Tools.handleTransaction(vsimManager.copyVsim(vsim, newCallNo), panel,
					errorMessage);
		}
		else {
			String errorMessage = Translator.translate(TranslationId.CPY_REN_VSIM_DLG_RENAME_ERR_1)+" "+
				vsim.getCallNo()+" "+Translator.translate(TranslationId.CPY_REN_VSIM_DLG_RENAME_ERR_2)+" "+newCallNo;
			Tools.handleTransaction(vsimManager.renameVsim(vsim, newCallNo), panel,
					errorMessage);
		}
		// The dialog closes right after the transaction is handed to Tools.handleTransaction, for
		// either action.
		closeDialog();
	}

	@Override
	protected void doClose() {}

	@Override
	protected FocusTraversal getFocusTraversal() {return focusTraversal;}

	@Override
	protected JPanel getPanel() {
		// The content is built on the first call only. Later calls return the same panel.
		if (panel == null)
			build();
		return panel;
	}

	@Override
	protected boolean hasValidInput() {
		// The validator panel alone decides whether the entered call number is acceptable.
		return validatorPanel.hasValidInput();
	}
}

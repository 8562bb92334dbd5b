/*
 * Modal dialog that copies or renames a template under a new name, with the Action given to the
 * constructor deciding which. getPanel builds the form lazily. init, run from the constructor,
 * dereferences panel and the current-name field, so build must already have run by then. A caret
 * listener enables OK only while the new-name field holds text. hasValidInput refuses a name the
 * TemplateManager already returns a template for, and doApply passes the copy or rename
 * transaction to Tools.handleTransaction and closes without waiting for it.
 */
package com.ralvenex.pdmgui.presentation.parameters.templates;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTextFieldLimiter;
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

public class RenameTemplateDialog extends PdmDialog {
	private static final long serialVersionUID = 7625096224660258109L;
	/**
	 * Both titles are translated once, when the class loads; the action picks one of them for the
	 * window title and the same one for the panel border.
	 */
	private static final String COPY_TITLE = Translator.translate(TranslationId.RENCPY_TMPL_DLG_COPY_TITLE);
	private static final String RENAME_TITLE = Translator.translate(TranslationId.RENCPY_TMPL_DLG_RENAME_TITLE);

	// GUI components
	private JPanel panel;
	private JTextField currentTemplateNameTextField;
	private JTextField newTemplateNameTextField;
	private FocusTraversal focusTraversal;
	/**
	 * Only COPY is ever tested, so every other value, null included, behaves as RENAME in the
	 * title, the border and doApply.
	 */
	private Action action;
	private TemplateManager templateManager;
	private Template template;
	
	public static enum Action {
		COPY, RENAME
	}
		
	public RenameTemplateDialog(JPanel parent, Action action, Template template, TemplateManager templateManager) {
		super(parent, (action == Action.COPY ? COPY_TITLE: RENAME_TITLE), true);
		this.action = action;
		this.template = template;
		this.templateManager = templateManager;
		init();
	}
	
	private void build() {
		panel = new JPanel(new GridBagLayout());
		// The empty title is a placeholder; init replaces this border with one titled by the
		// action.
		panel.setBorder(BorderFactory.createTitledBorder(""));
		int row = 0;
		
		String currentNameText = Translator.translate(TranslationId.RENCPY_TMPL_DLG_CURRENT_NAME);
		// Labels go in column 0 with no stretch and fields in column 1 with weightx 1.0, so any
		// extra width goes to the fields.
		panel.add(new JLabel(currentNameText), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 8, 0, 8), 0, 0));
		currentTemplateNameTextField = new JTextField(20);
		currentTemplateNameTextField.setEditable(false);
		panel.add(currentTemplateNameTextField, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(8, 8, 0, 8), 0, 0));
		
		String newNameText = Translator.translate(TranslationId.RENCPY_TMPL_DLG_NEW_NAME);
		panel.add(new JLabel(newNameText), new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 8, 8, 8), 0, 0));
		newTemplateNameTextField = new JTextField(20);
		newTemplateNameTextField.setDocument(new PdmTextFieldLimiter(50));
		// Caret events arrive on typing, deleting and caret moves, so OK tracks the text length
		// live; clearing the last character disables it again.
		newTemplateNameTextField.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent e) {
				enableDialogButton(DialogButton.OK, ((JTextField) e.getSource()).getText().length() > 0);
	        }
		});
		panel.add(newTemplateNameTextField, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 8, 8), 0, 0));
		
		focusTraversal = new FocusTraversal();
        focusTraversal.addNextComponent(newTemplateNameTextField);
        
        setInitialFocusComponent(newTemplateNameTextField);
        
        // OK starts disabled because the new-name field starts empty; only the caret listener
        // enables it.
        addDialogButton(DialogButton.OK, false);
        addDialogButton(DialogButton.CANCEL);
	}
		
	private void init() {
		panel.setBorder(BorderFactory.createTitledBorder((action == Action.COPY ? COPY_TITLE: RENAME_TITLE)));
		currentTemplateNameTextField.setText(template.getName());
	}
		
	protected void doApply() {
		
		String newTemplateName = newTemplateNameTextField.getText();
		if (action == Action.COPY) {
			String LblStart = Translator.translate(TranslationId.RENCPY_TMPL_DLG_COPY_ERR_MSG_1);
			String LblEnd = Translator.translate(TranslationId.RENCPY_TMPL_DLG_COPY_ERR_MSG_2);
			// The message reads start, quoted old name, end, quoted new name; copying "Base" to
			// "Base2" gives <start> "Base" <end> "Base2".
			String errorMessage = LblStart + " \"" + template.getName() + "\" " + LblEnd + " \"" + newTemplateName + "\"";
			Tools.handleTransaction(templateManager.copyTemplate(template, newTemplateName), panel, errorMessage);
		} else {
			String LblStart = Translator.translate(TranslationId.RENCPY_TMPL_DLG_REN_ERR_MSG_1);
			String LblEnd = Translator.translate(TranslationId.RENCPY_TMPL_DLG_REN_ERR_MSG_2);
			String errorMessage = LblStart + " \"" + template.getName() + "\" " + LblEnd + " \"" + newTemplateName + "\"";
			Tools.handleTransaction(templateManager.renameTemplate(template, newTemplateName), panel, errorMessage);
		}
		// The dialog closes right after handing the transaction over; the outcome and the error
		// message are left to Tools.handleTransaction.
		closeDialog();
	}
	
	
	protected void doClose() {	
	}

	protected FocusTraversal getFocusTraversal() {		
		return focusTraversal;
	}

	protected JPanel getPanel() {
		if (panel == null) {
            build();
        }
        return panel;
	}
	
	protected boolean hasValidInput() {
		String newTemplateName = newTemplateNameTextField.getText();
        // An existing name is rejected with a message before the length test, which returns false
        // silently for an empty field.
        if (templateManager.getTemplate(newTemplateName) != null) {
        	String message = Translator.translate(TranslationId.RENCPY_TMPL_DLG_ALREADY_EXISTS);
            JOptionPane.showMessageDialog(panel, message);
            return false;
        }
		return newTemplateNameTextField.getText().length() > 0;

	}
}

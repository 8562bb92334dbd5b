/*
 * Lets the user set one description for a group of items at once. On construction the text field
 * is prefilled with the description the items share, or left empty when they disagree. getPanel()
 * builds the labelled field and the OK and Cancel buttons on its first call. doApply() sends the
 * typed text for all items to ParameterManager.setDescription through Tools.handleTransaction,
 * then closes the dialog. Clearing the field while some item still has a description asks for
 * confirmation first.
 */
package com.ralvenex.pdmgui.presentation.devices;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.HasDescription;
import com.ralvenex.pdmgui.model.parameters.ParameterManager;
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

/**
 * Dialog that allow to edit the device description in 
 * the device view       
 *
 */
public class EditDeviceDescriptionDialog<T extends HasDescription> extends PdmDialog {
    
	private static final long serialVersionUID = -8497292907700238255L;

	private static final String EDIT_TITLE = Translator.translate(TranslationId.DEV_DLG_EDIT_TITLE);     
    private JPanel panel;
    private JTextField descriptionTextField; 
    private FocusTraversal focusTraversal;
    private ParameterManager<T> parameterManager;
    /**
     * The items edited together; the same array is read for the prefill and passed whole to
     * setDescription on apply.
     */
    private T[] items;
    
    public EditDeviceDescriptionDialog(JPanel parent, T[] items,
			ParameterManager<T> parameterManager) {
		super(parent, EDIT_TITLE, true);
		this.items = items;
		this.parameterManager = parameterManager;
		init();
	}


	private void build() {
        panel = new JPanel(new GridBagLayout());
        
        int noRows = 0;
        
        // The label
        panel.setBorder( BorderFactory.createTitledBorder(EDIT_TITLE) );

        String n = Translator.translate(TranslationId.DEV_DLG_EDIT_DESC);
        
        // The pre-increment puts the label in row 1, and the text field is added to the same row
        // in column 1, where weightx 1.0 gives it all the extra width.
        panel.add(new JLabel(n), new GridBagConstraints(0, ++noRows, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 8, 8, 8 ), 0,0) );
        // The text field
        descriptionTextField = new JTextField(20);
        
        descriptionTextField.setDocument(new PdmTextFieldLimiter(64));
        
        panel.add(descriptionTextField, new GridBagConstraints(1, noRows, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 8, 8  ), 0,0) );

        // Prepare focus traversal
        focusTraversal = new FocusTraversal();
        focusTraversal.addNextComponent(descriptionTextField);   
        setInitialFocusComponent(descriptionTextField);
        
        //The buttons
        addDialogButton(DialogButton.OK);
        addDialogButton(DialogButton.CANCEL);

        getButton(DialogButton.OK).setText(Translator.translate(TranslationId.DEV_DLG_EDIT_BUTTON_OK));
        getButton(DialogButton.CANCEL).setText(Translator.translate(TranslationId.DEV_DLG_EDIT_BUTTON_CANCEL));
        
    }
	
	
	
	/**
	 * This reads descriptionTextField, which only build() creates, so build() must already have
	 * run through getPanel() before the constructor reaches this call.
	 */
	private void init() {
		String commonDescription = getCommonDeviceDescription(items);
		descriptionTextField.setText(commonDescription);
	}
	
	/**
	 * The first non-empty description becomes the candidate, and "" is returned if any other
	 * non-empty description differs from it; empty descriptions are ignored. For example "", "A",
	 * "A" gives "A", while "A", "", "B" gives "". An empty array or all-empty descriptions also
	 * give "".
	 */
	private String getCommonDeviceDescription(T[] items) {
		String common = "";
		if ( items.length < 1 ) return common;
		
		common = new String("");
		for ( HasDescription desc : items ) {
			if ( desc.getDescription().length() != 0 ) {
				common = desc.getDescription();
				break;
			}
		}
		
	    for ( HasDescription desc : items ) {
			if ( !common.equals(desc.getDescription()) && 
					desc.getDescription().length() != 0 ) {
				return "";
			}
		}
		return common;
	}


	protected void doApply() {
		String description = descriptionTextField.getText();
		// Only an empty field can wipe existing text, so the question is asked only in that case.
		// The break after the switch leaves the loop, so the question is shown at most once.
		if ( description.length() == 0 ) { 
			for ( HasDescription desc : items ) {
				if ( desc.getDescription().length() != 0 ) {

					Object[] options = {Translator.translate(TranslationId.DEV_DLG_EDIT_CONFIRM_OK), 
							Translator.translate(TranslationId.DEV_DLG_EDIT_CONFIRM_CANCEL)};

					int answer =  JOptionPane.showOptionDialog(null, Translator
							.translate(TranslationId.DEV_DLG_EDIT_CONFIRM_MSG), Translator
							.translate(TranslationId.DEV_DLG_EDIT_CONFIRM_TITLE), JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.INFORMATION_MESSAGE, null, options , options[0]);

					// With custom options the answer is the chosen index. Index 0, the confirm
					// label, goes ahead; index 1, the cancel label, equals NO_OPTION; -1 equals
					// CLOSED_OPTION. Both of the last two return without saving or closing.
					switch(answer) {
					case JOptionPane.NO_OPTION : return; // no, do nothing
					case JOptionPane.CLOSED_OPTION : return; // window close, do nothing
					default : break; // go ahead
					}
					break;
				}
			}
		} 
		   
		String errorMsg = Translator.translate(TranslationId.DEV_DLG_EDIT_ERR_MSG);
		Tools.handleTransaction(parameterManager.setDescription(items, description), panel, errorMsg);
			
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



	/**
	 * Any text, including an empty one, is accepted here; the empty case is handled by the
	 * confirmation in doApply().
	 */
	protected boolean hasValidInput() {
		return true;
	}




}

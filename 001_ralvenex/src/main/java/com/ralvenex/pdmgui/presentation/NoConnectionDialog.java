/*
 * Shows a notice that the application has no connection, with an indeterminate progress bar and a
 * single Close button. The panel is built lazily on the first getPanel call. There is no input, so
 * applying does nothing, input always counts as valid, and closing only resets the dialog's
 * position.
 */
package com.ralvenex.pdmgui.presentation;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class NoConnectionDialog extends PdmDialog
{
	//~ Instance fields ------------------------------------------------------------------------------------------------
	
	private static final long serialVersionUID = -3589333988001347130L;

	private JPanel panel;
	private FocusTraversal focusTraversal;

	//~ Constructors ---------------------------------------------------------------------------------------------------

	/**
	 * Creates a new NoConnectionDialog object.
	 */
	public NoConnectionDialog(Component parentComponent)
	{
		super(parentComponent, Translator.translate(TranslationId.NO_CONN_DLG_TITLE), false);
	}

	private void build()
	{
		panel = new JPanel(new GridBagLayout());
		panel.setBackground(Color.WHITE);
		panel.setBorder(BorderFactory.createEtchedBorder());
		
		JLabel lblHeader = new JLabel(Translator.translate(TranslationId.NO_CONN_DLG_HEADER));		
		// The text is prefixed with the configured application name.
		JLabel lblText = new JLabel(Config.getApplicationName() + " " + Translator.translate(TranslationId.NO_CONN_DLG_TEXT));
		JProgressBar jpbProgress = new JProgressBar();
		// Indeterminate mode animates the bar without any known amount of progress.
		jpbProgress.setIndeterminate(true);		
		
		panel.add(lblHeader, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 8, 0, 8), 0, 0));
		// RELATIVE rows stack each component directly below the one added before it in column 0.
		panel.add(lblText, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 8, 0, 8), 0, 0));
		panel.add(jpbProgress, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 8, 8), 0, 0));
		
		// The traversal stays empty because the dialog has no input fields to cycle through.
		focusTraversal = new FocusTraversal();
        
		addDialogButton(DialogButton.CLOSE);
						
		setResizable(false);
	}

	@Override
	protected void doApply()
    {
	}

	@Override
	protected void doClose()    
	{
		// Only the position is reset; the built panel is kept and reused by later getPanel calls.
		resetPosition();
	}

	@Override
	protected FocusTraversal getFocusTraversal()
	{
		return focusTraversal;
	}

	@Override
	protected JPanel getPanel()
	{
		if (panel == null)
		{
			build();
		}
		
		return panel;
	}

	@Override
	protected boolean hasValidInput()
	{
		return true;
	}
}

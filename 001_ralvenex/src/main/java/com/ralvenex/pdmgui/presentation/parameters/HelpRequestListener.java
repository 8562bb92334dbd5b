/*
 * Shows a parameter's display name and help text in a help dialog belonging to the given owner
 * dialog. The first request creates the dialog and positions it, and every later request reuses
 * that same dialog and only replaces its topic and text.
 */
package com.ralvenex.pdmgui.presentation.parameters;

import com.ralvenex.pdmgui.model.parameters.Parameter;
import com.ralvenex.pdmgui.model.parameters.ParameterHelpRequestListener;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JDialog;

/**
 * HelpRequestListener that shows the help text in a help dialog
 *
 */
public class HelpRequestListener implements ParameterHelpRequestListener {
	/**
	 * Fixed width in pixels used both to size the help dialog and to test whether it fits to the
	 * right of the owner.
	 */
	private static int HELP_DIALOG_WIDTH = 200;
	
	ParameterHelpDialog parameterHelpDialog;
	JDialog owner;
	
	public HelpRequestListener(JDialog owner) {
		this.owner = owner;
	}

	@Override
	public void showHelpRequest(Parameter parameter) {
		// Creation and positioning happen only once, so later moves of the owner do not move the
		// help dialog.
		if (parameterHelpDialog == null) {
			parameterHelpDialog = new ParameterHelpDialog(owner);
			positionHelpDialog(parameterHelpDialog);
		}
		parameterHelpDialog.setHelpTopic(parameter.getDisplayName());
		parameterHelpDialog.setHelpText(parameter.getHelpText());
		parameterHelpDialog.setVisible(true);
	}

	private void positionHelpDialog(ParameterHelpDialog parameterHelpDialog) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Example on a 1920 px wide screen: an owner at x 1000 and 600 px wide gives 1000 + 600 +
		// 200 = 1800, which is below 1920, so the help dialog is placed at x 1600 with the owner's
		// height. If the sum is 1920 or more, the dialog is centred on the screen using its
		// current size.
		if (owner.getLocationOnScreen().x + owner.getWidth() + HELP_DIALOG_WIDTH < screenSize.getWidth()) {
			parameterHelpDialog.setSize(new Dimension(HELP_DIALOG_WIDTH, owner.getHeight()));
			parameterHelpDialog.setLocation(owner.getLocation().x+owner.getWidth(), owner.getLocation().y);
		} else {
			parameterHelpDialog.setLocation((screenSize.width - parameterHelpDialog.getWidth()) / 2,
                    (screenSize.height - parameterHelpDialog.getHeight()) / 2);
		}
	}

}

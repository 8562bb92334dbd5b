package com.ralvenex.pdmgui.presentation.parameters;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * The dialog box for displaying help topics describing parameter definition items. This dialog is non-modal, so it can
 * remain visible while users continue to interact with the Parameters window (e.g., to switch between parameter
 * definition items).
 */
public class ParameterHelpDialog extends PdmDialog {

	/** Unique ID for serialization. */
	private static final long serialVersionUID = 1154607099907401572L;

	/** The object which manages the order in which the focus traverses through components. */
	private FocusTraversal traversal;

	/** The main panel, which is used as a container for the components in this dialog box. */
	private JPanel mainPanel;

	/** The Swing component for displaying parameter definition help text. */
	private JTextPane textPane;

	/**
	 * Creates a new help dialog for displaying parameter definition help text. This dialog is non-modal, so it can
	 * remain visible while the user continues to work with the Parameters window (e.g., to switch between parameter
	 * definition items).
	 *
	 * @param parent The parent of this dialog box.
	 */
	public ParameterHelpDialog(JDialog parent) {
		// The false argument makes the dialog non-modal, so the Parameters window stays usable
		// while help is shown.
		super(parent, Translator.translate(TranslationId.PARM_HELP_DLG_TITLE), false);
	}

	/**
	 * Sets the help topic, which is displayed in the title of the dialog box. This usually is the name of the parameter
	 * definition item for which help is displayed in this dialog.
	 *
	 * @param topic The help topic.
	 */
	public void setHelpTopic(String topic) {
		// A null topic is appended as the word null, since string concatenation does not reject
		// it.
		setTitle(Translator.translate(TranslationId.PARM_HELP_DLG_HELP_TOPIC) + " " + topic);
	}

	/**
	 * Sets the help text for the parameter definition item for which help is displayed.
	 *
	 * @param text The help text, which supports HTML markup.
	 */
	public void setHelpText(String text) {
		textPane.setText(text);
		// Without resetting the caret, setText leaves the view scrolled to the end of long help
		// text.
		textPane.setCaretPosition(0); // Make sure the text begins at its top, not at the bottom.
	}

	/** Builds the user interface for this object. */
	private void build() {
		// Configure the main panel:
		mainPanel = new JPanel(new GridBagLayout());

		// Configure the text pane, which is read-only but still lets the help text be selected and copied:
		textPane = new JTextPane();
		textPane.setEditable(false);
		// With HTML content type, the text passed to setHelpText is rendered as markup rather than
		// shown literally.
		textPane.setContentType("text/html");

		// Place the text pane on a scroll pane so users do not have to resize the dialog box to see all of the help:
		JScrollPane pane = new JScrollPane(textPane);
		mainPanel.add(pane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// Add a close button:
		addDefaultDialogButton(DialogButton.CLOSE);

		// Preset a default size for the main panel:
		mainPanel.setPreferredSize(new Dimension(200, 300));

		// Create the focus traversal listing. The order of the components determines the order they receive focus.
		traversal = new FocusTraversal();
		traversal.addNextComponent(textPane);
	}

	/** {@inheritDoc} */
	@Override
	protected void doApply() {
		//noop
	}

	/** {@inheritDoc} */
	@Override
	protected void doClose() {
		//noop
	}

	/** {@inheritDoc} */
	@Override
	protected FocusTraversal getFocusTraversal() {
		// This is null until getPanel has run build, because build is what creates the traversal
		// listing.
		return traversal;
	}

	/** {@inheritDoc} */
	@Override
	protected JPanel getPanel() {
		// The user interface is built lazily on first request, so textPane and traversal stay null
		// until getPanel has been called; setHelpText before that point would fail.
		if (mainPanel == null) {
			build();
		}

		return mainPanel;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean hasValidInput() {
		// Nothing in this dialog can be edited, so there is never input to reject.
		return true; // no Apply button, so the input should always be valid
	}

}

package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.pdmgui.model.certificates.CertificateParser;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConfirmCertificateDialog extends CertificateInformationDialog {

	private static final long serialVersionUID = 371484995338457176L;

	private JPanel panel;

	/**
	 * Defaults to true, so the two-argument constructor always shows the warning.
	 */
	private boolean showWarning = true;
	
	/**
	 * Dialog with the contents of the specified certificate.
	 * A yes/no question and a warning are shown at the top
	 * of the dialog.
	 */
	public ConfirmCertificateDialog(Component parent, CertificateParser cert) {
		super(parent, Translator.translate(TranslationId.CONFIRM_CERT_DLG_TITLE), cert);
	}

	/**
	 * Dialog with the contents of the specified certificate.
	 * A yes/no question is shown at the top of the dialog,
	 * preceded by a warning if showWarning is true.
	 */
	public ConfirmCertificateDialog(Component parent, CertificateParser cert, boolean showWarning) {
		// showWarning is assigned after super() returns, so the panel has to be built later, in
		// getPanel(), for the flag to take effect.
		super(parent, Translator.translate(TranslationId.CONFIRM_CERT_DLG_TITLE), cert);
		this.showWarning = showWarning;
	}
	
	private void build() {
		panel = new JPanel(new GridBagLayout());
		panel.setBackground(Color.WHITE);
		if (showWarning) {
			// The warning occupies row 0; without it, the question stays in row 1 and the empty
			// row takes no space.
			panel.add(new JLabel(Translator.translate(TranslationId.CONFIRM_CERT_DLG_WARNING)), 
					new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,
						GridBagConstraints.NONE,new Insets(8,8,4,4),
						0,0));
		}
		panel.add(new JLabel(Translator.translate(TranslationId.CONFIRM_CERT_DLG_QUESTION)),
				new GridBagConstraints(0,1,1,1,0,0,GridBagConstraints.WEST,
						GridBagConstraints.NONE,new Insets(0,8,4,4),
						0,0));

		addDialogButton(PdmDialog.DialogButton.OK);
		addDialogButton(PdmDialog.DialogButton.CANCEL);
		// OK and CANCEL are relabelled as yes and no, so OK means the certificate is accepted.
		getButton(PdmDialog.DialogButton.OK).setText(Translator.translate(TranslationId.CONFIRM_CERT_DLG_BTN_YES));
		getButton(PdmDialog.DialogButton.CANCEL).setText(Translator.translate(TranslationId.CONFIRM_CERT_DLG_BTN_NO));

		this.setResizable(false);
	}
	
	@Override
	protected JPanel getPanel() {
		// Built on first request, after all fields are set, rather than in the constructor.
		if (panel == null)
			build();
		return panel;
	}
}

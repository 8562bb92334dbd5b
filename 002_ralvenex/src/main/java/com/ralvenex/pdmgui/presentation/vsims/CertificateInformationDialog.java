/*
 * Builds the certificate details the first time the dialog is shown, placing them below the
 * subclass's own content, and then hands over to PdmDialog's showing. The built flag makes
 * initDialog, the information panel and pack run once, so showing the same dialog again reuses its
 * components. The panel reads the parser's certificate, and any object that is not an
 * X509Certificate gets a single "no info" row. Nothing here is editable: apply just closes the
 * dialog, and close resets its position.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.certificates.CertificateParser;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Base of the dialogs that show a parsed certificate: subject, issuer, validity and signature
 * algorithm are added below the panel of the subclass. The dialog is built when it is first shown,
 * after the subclass constructor has set its own fields.
 */
public abstract class CertificateInformationDialog extends PdmDialog {

    private static final long serialVersionUID = -1928476651349087417L;

    /**
     * Supplies both the certificate object and its subject name. It is read only while the panel
     * is built, so changes made to the parser after the first showDialog are not shown.
     */
    private final CertificateParser certificateParser;

    private final FocusTraversal focusTraversal = new FocusTraversal();

    private boolean built;

    public CertificateInformationDialog(Component owner, String title, CertificateParser certificateParser) {
        super(owner, title, true, true);
        this.certificateParser = certificateParser;
    }

    @Override
    public void showDialog() {
        if (!built) {
            // The flag is set before building, so a repeated showDialog does not add a second
            // information panel.
            built = true;
            initDialog();
            // The panel goes in grid row 2 and spans the remaining columns. Both weights are 1.0,
            // so it takes any extra space when the window is resized.
            getPanel().add(createInformationPanel(), new GridBagConstraints(0, 2, GridBagConstraints.REMAINDER, 1, 1.0, 1.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(4, 8, 8, 8), 0, 0));
            // Packs after the panel is added, so the window fits it; this happens only on the
            // first build.
            pack();
        }
        super.showDialog();
    }

    private JPanel createInformationPanel() {
        JPanel info = new JPanel(new GridBagLayout());
        info.setBackground(Color.WHITE);
        info.setBorder(BorderFactory.createTitledBorder(Translator.translate(TranslationId.CERT_INFO_DLG_CERTIFICATE)));
        Object certificate = certificateParser.getCertificate();
        // Null also fails instanceof, so a missing certificate gives one row with the no-info text
        // and an empty value instead of an exception.
        if (!(certificate instanceof X509Certificate)) {
            addRow(info, 0, Translator.translate(TranslationId.CERTIFICATE_NO_INFO_AVAILABLE), "");
            return info;
        }
        X509Certificate x509 = (X509Certificate) certificate;
        // Medium date and time in the default locale, used for both validity bounds.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        boolean valid = true;
        try {
            // Compares against the current time. An expired or not-yet-valid certificate throws a
            // CertificateException subclass, which only marks it invalid; the remaining rows are
            // still shown.
            x509.checkValidity();
        } catch (CertificateException e) {
            valid = false;
        }
        addRow(info, 0, Translator.translate(TranslationId.CERT_INFO_DLG_ISSUED_TO), certificateParser.getSubjectName());
        // The subject comes from the parser, but the issuer comes from the certificate's X500
        // principal in RFC 2253 form.
        addRow(info, 1, Translator.translate(TranslationId.CERT_INFO_DLG_ISSUER), x509.getIssuerX500Principal().getName());
        addRow(info, 2, Translator.translate(TranslationId.CERT_INFO_DLG_VALID_FROM), dateFormat.format(x509.getNotBefore()));
        addRow(info, 3, Translator.translate(TranslationId.CERT_INFO_DLG_VALID_TO), dateFormat.format(x509.getNotAfter()));
        addRow(info, 4, Translator.translate(TranslationId.CERT_INFO_DLG_VALID),
                Translator.translate(valid ? TranslationId.CERT_INFO_DLG_VALID_YES : TranslationId.CERT_INFO_DLG_VALID_NO));
        addRow(info, 5, Translator.translate(TranslationId.CERT_INFO_DLG_ALGORITHM), x509.getSigAlgName());
        return info;
    }

    private void addRow(JPanel info, int row, String label, String value) {
        // Column 0 holds the label with no weight and column 1 the value with weightx 1.0, so
        // extra width goes to the values. Fill NONE keeps both labels at their preferred size.
        info.add(new JLabel(label), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(2, 4, 2, 8), 0, 0));
        info.add(new JLabel(value), new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(2, 4, 2, 4), 0, 0));
    }

    @Override
    protected FocusTraversal getFocusTraversal() {
        return focusTraversal;
    }

    @Override
    protected boolean hasValidInput() {
        // Nothing can be entered, so input never blocks apply.
        return true;
    }

    /** OK (the "yes" of a confirmation) accepts the certificate and closes the dialog. */
    @Override
    protected void doApply() {
        closeDialog();
    }

    @Override
    protected void doClose() {
        resetPosition();
    }
}

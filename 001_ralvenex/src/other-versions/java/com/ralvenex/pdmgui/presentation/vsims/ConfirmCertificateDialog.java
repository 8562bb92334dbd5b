/*
 * Shows certificate information through CertificateInformationDialog and adds a yes/no
 * confirmation. The panel is built lazily on the first getPanel call. It holds an optional warning
 * line, a question line, and OK and CANCEL buttons relabelled as yes and no. The warning appears
 * unless the three-argument constructor is given false.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.pdmgui.model.certificates.CertificateParser;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConfirmCertificateDialog extends CertificateInformationDialog
{
    private static final long serialVersionUID = 371484995338457176L;
    private JPanel panel;
    /**
     * Defaults to showing the warning; only the three-argument constructor can turn it off.
     */
    private boolean showWarning = true;

    /** Creates a new dialog to display certificate information
     * together with a warning. */
    public ConfirmCertificateDialog(Component parent, CertificateParser certParser)
    {
        super(parent, Translator.translate(TranslationId.CONFIRM_CERT_DLG_TITLE),certParser);
    }

    /** Creates a new dialog to display certificate information
     * If <code>showWarning</code> is true, a warning
     * is displayed. */
    public ConfirmCertificateDialog(Component parent, CertificateParser certParser, boolean showWarning)
    {
        super(parent, Translator.translate(TranslationId.CONFIRM_CERT_DLG_TITLE),certParser);
        this.showWarning=showWarning;
    }


    /**
     * Creates the panel.
     */
    private void build()
    {
        panel = new JPanel(new GridBagLayout());

        panel.setBackground(Color.WHITE);

        if (showWarning) {
            // The warning occupies grid row 0. The question always uses row 1, so when the warning
            // is omitted the empty row 0 takes up no height.
            panel.add(new JLabel(Translator.translate(TranslationId.CONFIRM_CERT_DLG_WARNING)), new GridBagConstraints(
                    0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 8, 4, 4), 0, 0));
        }

        // Its top inset is 0 while the warning's is 8, so the question sits right below the
        // warning.
        panel.add(new JLabel(Translator.translate(TranslationId.CONFIRM_CERT_DLG_QUESTION)), new GridBagConstraints(0, 1,
                1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 4, 4), 0, 0));


        addDialogButton(DialogButton.OK);
        addDialogButton(DialogButton.CANCEL);

        // The existing OK and CANCEL buttons are kept and only their labels are translated as yes
        // and no, so the base dialog still sees OK or CANCEL.
        getButton(DialogButton.OK).setText(Translator.translate(TranslationId.CONFIRM_CERT_DLG_BTN_YES));
        getButton(DialogButton.CANCEL).setText(Translator.translate(TranslationId.CONFIRM_CERT_DLG_BTN_NO));
        setResizable(true);
    }


    /**
     * Returns the panel embedded in this dialog.
     * @return panel
     */
    protected JPanel getPanel()
    {
        // Builds only once. The buttons are also added inside build, so they are not added again
        // on later calls.
        if (panel == null)
            build();
        return panel;
    }
}

/*
 * Modal dialog that creates a site or edits an existing site's name and description through
 * SiteManager. Key releases enable OK only while the trimmed site name is non-empty, and
 * hasValidInput also rejects a name used by another site. doApply starts a create or edit
 * Transaction, disables both buttons and then reacts to its status. DONE closes the dialog,
 * opening the new site first when closeExits is set, while ERROR shows a message and re-enables
 * the buttons. While closeExits stays set, closing the dialog calls System.exit.
 */
package com.ralvenex.pdmgui.presentation.sites;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.sites.Site;
import com.ralvenex.pdmgui.model.sites.SiteManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTextFieldLimiter;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class EditCreateSiteDialog extends PdmDialog {
    private static final long serialVersionUID = -2128459197541589277L;
    /**
     * Applied to the name field through PdmTextFieldLimiter; the description field has its own
     * limit of 200.
     */
    private static final int MAX_SITE_NAME_LENGTH = 50;

    /**
     * Resolved once when the class loads, so later translation changes do not reach these titles.
     */
    private static String TITLE_CREATE = Translator.translate(TranslationId.EDCRT_SITE_DLG_CREATE_TITLE);
    private static String TITLE_EDIT = Translator.translate(TranslationId.EDCRT_SITE_DLG_EDIT_TITLE);

    /**
     * Name of the site being edited, or empty in create mode. hasValidInput compares against it so
     * that keeping the unchanged name is not reported as a duplicate.
     */
    private String currentSiteName;
    private JPanel panel;
    private SiteManager siteManager;
    private JTextField siteNameField;
    private JTextField descriptionField;
    private FocusTraversal focusTraversal;
    /**
     * Set only by the full creation constructor and cleared on DONE, so a successful creation
     * never leads doClose to exit.
     */
    private boolean closeExits = false;
    /**
     * True only for the edit constructor. It selects edit or create in doApply and picks which
     * error texts are shown.
     */
    private boolean editMode = false;

    /**
     * Constructor for site edition dialog.
     *
     * @param parent      Parent component.
     * @param siteManager the Site Manager.
     * @param site        Site being edited.
     */
    public EditCreateSiteDialog(Component parent, SiteManager siteManager, Site site) {
        super(parent, TITLE_EDIT, true);
        editMode = true;
        this.siteManager = siteManager;
        currentSiteName = site.getSiteId();
        siteNameField.setText(site.getSiteId());
        descriptionField.setText(site.getDescription());

        // The active site's name field is locked, so only its description can be changed.
        if (siteManager.getActiveSite().equals(currentSiteName)) {
            siteNameField.setEnabled(false);
        }
    }

    /**
     * Constructor for site creation dialog with an empty initial site name.
     *
     * @param parent      Parent component.
     * @param siteManager the Site Manager.
     */
    public EditCreateSiteDialog(Component parent, SiteManager siteManager) {
        // Resolves the parent's window before delegating, with an empty initial name and
        // closeExits false.
        this(SwingUtilities.getWindowAncestor(parent), siteManager, "", false);
    }

    /**
     * Full constructor for site creation dialog.
     *
     * @param parent          Parent component.
     * @param initialSiteName Default site name to create in the dialog.
     * @param closeExits      Exit the application if the dialog is closed without creating the site.
     */
    public EditCreateSiteDialog(Component parent, SiteManager siteManager, String initialSiteName, boolean closeExits) {
        super(parent, TITLE_CREATE, true);
        this.siteManager = siteManager;
        this.closeExits = closeExits;
        currentSiteName = "";

        // With an initial name, the text is preselected so typing replaces it. OK is enabled at
        // once because no key release has happened yet to enable it.
        if (!"".equals(initialSiteName)) {
            siteNameField.setText(initialSiteName);
            siteNameField.selectAll();
            enableDialogButton(DialogButton.OK, true);
        }
    }

    private void build() {
        GridBagLayout layout = new GridBagLayout();

        panel = new JPanel(layout);
        panel.setLayout(layout);

        JLabel label = new JLabel(Translator.translate(TranslationId.EDCRT_SITE_DLG_SITE_NAME));
        label.setDisplayedMnemonic('S');
        panel.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 8, 0, 0), 0, 0));

        siteNameField = new JTextField(30);
        siteNameField.setDocument(new PdmTextFieldLimiter(MAX_SITE_NAME_LENGTH));

        KeyListener keyListener = new KeyListener() {
            @Override
            public void keyPressed(KeyEvent event) {
            }

            @Override
            public void keyReleased(KeyEvent event) {
                // Trimmed, so a name made only of spaces keeps OK disabled.
                String siteName = siteNameField.getText().trim();
                enableDialogButton(DialogButton.OK, siteName.length() == 0 ? false : true);
            }

            @Override
            public void keyTyped(KeyEvent event) {
            }
        };

        siteNameField.addKeyListener(keyListener);
        // A gridwidth of 0 equals GridBagConstraints.REMAINDER, so the field fills the rest of its
        // row.
        panel.add(siteNameField, new GridBagConstraints(1, 0, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(8, 5, 0, 8), 0, 0));

        label.setLabelFor(siteNameField);

        label = new JLabel(Translator.translate(TranslationId.EDCRT_SITE_DLG_DESCRIPTION));
        label.setDisplayedMnemonic('D');
        panel.add(label, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 8, 0, 0), 0, 0));

        descriptionField = new JTextField();
        descriptionField.setDocument(new PdmTextFieldLimiter(200));
        // Shares the listener, so key releases in the description also recompute OK from the site
        // name.
        descriptionField.addKeyListener(keyListener);
        label.setLabelFor(descriptionField);
        panel.add(descriptionField, new GridBagConstraints(1, 2, 0, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 8), 0, 0));

        focusTraversal = new FocusTraversal();
        focusTraversal.addNextComponent(siteNameField);
        focusTraversal.addNextComponent(descriptionField);

        addDialogButton(DialogButton.OK);
        addDialogButton(DialogButton.CANCEL);

        setInitialFocusComponent(siteNameField);
        // Starts with OK disabled while the name field is empty.
        enableDialogButton(DialogButton.OK, siteNameField.getText().length() == 0 ? false : true);

        setResizable(false);
    }

    protected void doApply() {
        // Trimmed as in hasValidInput, so the name passed to SiteManager has no leading or
        // trailing spaces.
        String siteName = siteNameField.getText().trim();
        final Transaction transaction;

        if (editMode) {
            // The old name identifies the site, followed by the new name and description; the last
            // argument is an empty string in both branches.
            transaction = siteManager.edit(currentSiteName, siteName,
                    descriptionField.getText(), "");
        } else {
            transaction = siteManager.create(siteName, descriptionField.getText(), "");
        }

        // Both buttons stay disabled while the transaction runs, so the dialog cannot be applied
        // again or cancelled until the listener sees DONE or ERROR.
        enableDialogButton(DialogButton.CANCEL, false);
        enableDialogButton(DialogButton.OK, false);

        transaction.addListener(new ModelObjectListener() {
            @Override
            public void modelObjectChanged(ModelObject modelObject, Object oldValue, Object newValue) {
                // Any other status is ignored, which leaves both buttons disabled until DONE or
                // ERROR arrives.
                switch (transaction.getStatus()) {
                case DONE:
                    if (closeExits) {
                        // Only the closeExits creation flow opens the new site before the dialog
                        // closes.
                        siteManager.open(siteName);
                    }
                    // Cleared before closeDialog so that doClose, if it is reached, does not call
                    // System.exit after a successful save.
                    closeExits = false;
                    closeDialog();
                    break;

                case ERROR:
                    final String message, title;
                    if (editMode) {
                        message = Translator.translate(TranslationId.EDCRT_SITE_DLG_EDIT_ERR_MSG);
                        title = Translator.translate(TranslationId.EDCRT_SITE_DLG_EDIT_ERR_TITLE);
                    } else {
                        message = Translator.translate(TranslationId.EDCRT_SITE_DLG_NEW_ERROR_MSG);
                        title = Translator.translate(TranslationId.EDCRT_SITE_DLG_NEW_ERROR_TITLE);
                    }
                    JOptionPane.showMessageDialog(panel, message, title, JOptionPane.ERROR_MESSAGE);

                    // Re-enabled so the user can change the input and retry or cancel.
                    enableDialogButton(DialogButton.CANCEL, true);
                    enableDialogButton(DialogButton.OK, true);
                    break;

                default:
                }
            }
        });
    }

    protected void doClose() {
        // Reached on any close while the flag is still set, for example Cancel in a dialog built
        // with closeExits true, which ends the process with status 0.
        if (closeExits) {
            System.exit(0);
        }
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
        String siteName = siteNameField.getText().trim();

        // The duplicate check skips the site's own current name. Editing "A" to "A" passes, but
        // creating "B", or editing another site to "B", while a site "B" exists shows the message,
        // refocuses the name field and fails.
        if (!currentSiteName.equals(siteName) && siteManager.getSite(siteName) != null) {
            String message = Translator.translate(TranslationId.EDCRT_SITE_DLG_EXISTS_MESSAGE);
            String title = Translator.translate(TranslationId.EDCRT_SITE_DLG_EXISTS_TITLE);
            JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
            siteNameField.requestFocusInWindow();
            return false;
        }

        // An empty trimmed name fails without any message.
        if (siteName.isEmpty()) {
            return false;
        }
        return true;
    }
}

/*
 * Modal dialog for creating a new site or editing an existing site's name and description. The OK
 * button is enabled only while the trimmed name is not empty. On apply, the dialog asks the site
 * manager for an edit or create transaction, disables both buttons and waits. DONE closes the
 * dialog; ERROR shows a message and re-enables the buttons. hasValidInput refuses a name that
 * another site already uses. When closeExits is set, closing the dialog any other way ends the
 * application, while a successful create opens the new site.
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
     * Length limit given to the site-name field's document; the description field uses a limit of
     * 200.
     */
    private static final int MAX_SITE_NAME_LENGTH = 50;
    private static String TITLE_CREATE = Translator.translate(TranslationId.EDCRT_SITE_DLG_CREATE_TITLE);
    private static String TITLE_EDIT = Translator.translate(TranslationId.EDCRT_SITE_DLG_EDIT_TITLE);
    
    private String currentSiteName;
    private JPanel panel;
    private SiteManager siteManager;
    private JTextField siteNameField;
    private JTextField descriptionField;
    private FocusTraversal focusTraversal;
    /**
     * While true, doClose exits the program; the DONE handler clears it before closing the dialog.
     */
    private boolean closeExits = false;
    /**
     * Set only by the edit constructor; it selects edit over create in doApply and picks which
     * error message is shown.
     */
    private boolean editMode = false;

    public EditCreateSiteDialog(Component parent, SiteManager siteManager, Site site) {
        // siteNameField is created in build(), so getPanel() must have built the panel before
        // these setText calls.
        super(parent, TITLE_EDIT, true);
        editMode = true;
        this.siteManager = siteManager;
        // The original name is kept so doApply can tell the manager which site to change and
        // hasValidInput can allow an unchanged name.
        currentSiteName = site.getSiteId();
        siteNameField.setText(site.getSiteId());
        descriptionField.setText(site.getDescription());
        // When the manager's active site equals this site's id, the name field is disabled so only
        // the description can change.
        if (siteManager.getActiveSite().equals(currentSiteName)) {
            siteNameField.setEnabled(false);
        }
    }

    public EditCreateSiteDialog(Component parent, SiteManager siteManager) {
        // Create mode with no preset name and closeExits off, attached to the window that contains
        // parent.
        this(SwingUtilities.getWindowAncestor(parent), siteManager, "", false);
    }
    
    /**
     * Constructor used when creating a new site
     */
    public EditCreateSiteDialog(Component parent, SiteManager siteManager, String siteName, boolean closeExits) {
    	super(parent, TITLE_CREATE, true);
        this.siteManager = siteManager;
        this.closeExits = closeExits;
        // With an empty current name, hasValidInput refuses any name that matches an existing
        // site.
        currentSiteName = "";
        // A preset name is shown selected so typing replaces it, and OK is enabled at once because
        // the field is not empty.
        if(!"".equals(siteName)) {
            siteNameField.setText(siteName);
            siteNameField.selectAll();
            enableDialogButton(DialogButton.OK, true);
        }
    }

    private void build() {
        final GridBagLayout layout = new GridBagLayout();
        panel = new JPanel(layout);
        panel.setLayout(layout);

        JLabel labelSiteName = new JLabel(Translator.translate(TranslationId.EDCRT_SITE_DLG_SITE_NAME));
        labelSiteName.setDisplayedMnemonic(KeyEvent.VK_S);
        panel.add(labelSiteName, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(8, 8, 0, 0), 0, 0));
        siteNameField = new JTextField(30);
        siteNameField.setDocument(new PdmTextFieldLimiter(MAX_SITE_NAME_LENGTH));

        KeyListener keyListener = new KeyListener() {
            public void keyTyped(KeyEvent e) {
            }
            
            // Checked on key release, when the field text already includes the typed key; a name
            // of only spaces trims to empty and keeps OK disabled. The description field uses the
            // same listener, so typing there also re-checks the name.
            public void keyReleased(KeyEvent e) {
                String siteName = siteNameField.getText().trim();
                enableDialogButton(DialogButton.OK, siteName.length() != 0);
            }
            
            public void keyPressed(KeyEvent e) {
            }
        };
        siteNameField.addKeyListener(keyListener);
        // A grid width of 0 is GridBagConstraints.REMAINDER, so each field spans to the end of its
        // row.
        panel.add(siteNameField, new GridBagConstraints(1, 0, 0, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(8, 5, 0, 8), 0, 0));
        labelSiteName.setLabelFor(siteNameField);

        JLabel labelDescription = new JLabel(Translator.translate(TranslationId.EDCRT_SITE_DLG_DESCRIPTION));
        labelDescription.setDisplayedMnemonic(KeyEvent.VK_D);
        panel.add(labelDescription, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 8, 0, 0), 0, 0));
        descriptionField = new JTextField();
        descriptionField.setDocument(new PdmTextFieldLimiter(200));
        descriptionField.addKeyListener(keyListener);        
        labelDescription.setLabelFor(descriptionField);

        panel.add(descriptionField, new GridBagConstraints(1, 2, 0, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 8), 0, 0));

        focusTraversal = new FocusTraversal();
        focusTraversal.addNextComponent(siteNameField);
        focusTraversal.addNextComponent(descriptionField);

        addDialogButton(DialogButton.OK);
        addDialogButton(DialogButton.CANCEL);
        setInitialFocusComponent(siteNameField);
        // The field is still empty when the panel is built, so OK starts disabled; the create
        // constructor re-enables it when a name is preset.
        enableDialogButton(DialogButton.OK, siteNameField.getText().length() != 0);
        setResizable(false);
    }

	@Override
	protected void doApply() {
		// The name is trimmed and captured as final for the listener below; the description is
		// passed untrimmed.
		final String siteName = siteNameField.getText().trim();
		Transaction transaction;
		if (editMode) {
			transaction = siteManager.edit(currentSiteName, siteName, descriptionField.getText(), "");
		} else {
			transaction = siteManager.create(siteName, descriptionField.getText(), "");
		}

		// Both buttons stay disabled until the transaction reports DONE or ERROR, so no second
		// apply or cancel can happen while it runs.
		enableDialogButton(DialogButton.CANCEL, false);
		enableDialogButton(DialogButton.OK, false);

		// The listener acts only when the status is DONE or ERROR; a notification in any other
		// state does nothing.
		transaction.addListener(new ModelObjectListener() {
			@Override
			public void modelObjectChanged(ModelObject source, Object propertyName, Object newValue) {
				switch (transaction.getStatus()) {
				case DONE:
					// closeExits is cleared first, so a later doClose sees false and does not call
					// System.exit.
					if (closeExits) {
						siteManager.open(siteName);
					}
					closeExits = false;
					closeDialog();
					break;
				case ERROR:
                    if (editMode) {
    					String messageText = Translator.translate(TranslationId.EDCRT_SITE_DLG_EDIT_ERR_MSG);
    					String messageTitle = Translator.translate(TranslationId.EDCRT_SITE_DLG_EDIT_ERR_TITLE);
    					JOptionPane.showMessageDialog(panel, messageText, messageTitle, JOptionPane.ERROR_MESSAGE);
                    }
                    else {
                        String messageText = Translator.translate(TranslationId.EDCRT_SITE_DLG_NEW_ERROR_MSG);
                        String messageTitle = Translator.translate(TranslationId.EDCRT_SITE_DLG_NEW_ERROR_TITLE);
                        JOptionPane.showMessageDialog(panel, messageText, messageTitle, JOptionPane.ERROR_MESSAGE);
                    }
					// After an error both buttons come back, so the user can change the input and
					// retry or cancel.
					enableDialogButton(DialogButton.CANCEL, true);
					enableDialogButton(DialogButton.OK, true);
					break;
				}
			}
		});
	}
	
	@Override
	protected void doClose() {
		// Exits with status 0 whenever closeExits is still set, that is, when the dialog closes
		// before a create has succeeded.
		if (closeExits) {
			System.exit(0);
		}
	}

	@Override
	protected FocusTraversal getFocusTraversal() {
		return focusTraversal;
	}

	@Override
	protected JPanel getPanel() {
		if (panel == null) {
			build();
		}
		return panel;
	}

	@Override
	protected boolean hasValidInput() {
		String newSiteName = siteNameField.getText().trim();
		// A name held by a different site is refused, while keeping the current name is allowed.
		// For example, editing site A and typing B when B exists shows the exists message and puts
		// focus back on the name field.
		if(!currentSiteName.equals(newSiteName) && siteManager.getSite(newSiteName) != null) {
			JOptionPane.showMessageDialog(panel,
			        Translator.translate(TranslationId.EDCRT_SITE_DLG_EXISTS_MESSAGE),
			        Translator.translate(TranslationId.EDCRT_SITE_DLG_EXISTS_TITLE),
			        JOptionPane.INFORMATION_MESSAGE);
			siteNameField.requestFocusInWindow();
			return false;
		}
		// An empty trimmed name is refused without a message.
		if (newSiteName.isEmpty()) {
			return false;
		}
		return true;
	}
}

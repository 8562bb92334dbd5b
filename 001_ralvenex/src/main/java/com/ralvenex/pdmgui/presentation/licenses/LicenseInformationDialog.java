package com.ralvenex.pdmgui.presentation.licenses;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.licenses.DeviceLicense;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * Non-modal dialog that shows one LicenseInformationPanel with extended device information, closed
 * with a Close button.
 */
public class LicenseInformationDialog extends PdmDialog
{
	private static final long serialVersionUID = 8269930774869282951L;

	private JPanel						panel;		//Panel displayed in the dialog
	private FocusTraversal				focusTraversal;		//Focus traversal management
	private DefinitionManager			definitionManager;	//Keeps a reference to the definition manager

	private LicenseInformationPanel		licensePanel;

	/**
	 * This dialog displays information regarding a set of device licenses
	 * @param parentComponent	Component which locates this dialog
	 * @param definitionManager	Definition manager holding applicable definition files
	 */
	public LicenseInformationDialog(Component parentComponent, DefinitionManager definitionManager)
	{
		// The two flags are passed unchanged to the PdmDialog constructor.
		super(parentComponent, Translator.translate(TranslationId.LIC_INFO_DLG_TITLE), false, true);

		this.definitionManager = definitionManager;

		// initDialog is expected to call getPanel(), which builds the panel lazily, so
		// definitionManager must already be set.
		initDialog();
	}

	//Build this dialog
	private void build()
	{
		//Create a panel, displayed in the dialog
		panel = new JPanel(new GridBagLayout());

		//Add the panel with license information and options
		licensePanel = new LicenseInformationPanel(definitionManager, true);
		panel.add(licensePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));

		focusTraversal = new FocusTraversal();

		//Add a close button only, as the dialog is non-modal
		addDefaultDialogButton(DialogButton.CLOSE);

		// Adjusts the dialog size to the freshly built content.
		repack();
	}

	/**
	 * Update information displayed in this dialog
	 * @param licenses	Licenses to display
	 */
	public void updateInformation(DeviceLicense[] licenses)
	{
		// licensePanel is created in build(), so this requires getPanel() to have run first.
		licensePanel.updatePanel(licenses);

		// Repacks because the number of rows differs between one device, several devices and none.
		repack();
	}

	/**
	 * This dialog is non-modal, so close the dialog again when the close button is used
	 */
	@Override
	protected void doApply()
	{
		//As the dialog is non-modal, this function does not need to do anything, so simply close the dialog
		closeDialog();
	}

	@Override
	protected void doClose()
	{
	}

	/**
	 * Null until build() has run.
	 */
	@Override
	protected FocusTraversal getFocusTraversal()
	{
		return focusTraversal;
	}

	@Override
	protected JPanel getPanel()
	{
		// The panel is created only on the first request, and later calls return the same one.
		if (panel == null) build();	//Make sure that the panel has been built

		return panel;
	}

	@Override
	protected boolean hasValidInput()
	{
		return true;
	}
}

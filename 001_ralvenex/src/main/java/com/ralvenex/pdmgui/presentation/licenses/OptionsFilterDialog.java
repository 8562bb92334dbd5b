/*
 * Hosts an OptionsFilterPanel in a dialog with reset and close buttons. Content is built lazily:
 * the first getPanel call runs build, which creates the panel, the focus traversal object and the
 * options panel. Until then getFocusTraversal returns null. Reset is passed to the options panel.
 * Apply only closes the dialog, because the panel writes each choice into the shared OptionsFilter
 * as it is made.
 */
package com.ralvenex.pdmgui.presentation.licenses;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.licenses.DeviceLicense;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class OptionsFilterDialog extends PdmDialog
{
	
	private static final long		serialVersionUID	= 7854658874957956922L;
	
	
	private JPanel						panel;
	private FocusTraversal				focusTraversal;

	private PdmManager<DeviceLicense>	deviceLicenseManager;
	private DefinitionManager			definitionManager;
	private OptionsFilter				optionsFilter;

	
	
	public OptionsFilterDialog(Component rParent, PdmManager<DeviceLicense> rDeviceLicenseManager,
								DefinitionManager rDefinitionManager, OptionsFilter rOptionsFilter)
	{
				
		super(rParent, Translator.translate(TranslationId.OPTS_FLT_DLG_TITLE), false, true);
		
		deviceLicenseManager = rDeviceLicenseManager;
		definitionManager = rDefinitionManager;
		optionsFilter = rOptionsFilter;
		
		initDialog();
	}

	
	
	private void build()
	{

		panel = new JPanel(new GridLayout());
		focusTraversal = new FocusTraversal();
		// The options panel edits the shared OptionsFilter directly, so the dialog holds no copy
		// of the choices to commit or discard.
		final OptionsFilterPanel lOptionsPanel = new OptionsFilterPanel(deviceLicenseManager, definitionManager, optionsFilter);
		panel.add(lOptionsPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(4, 4, 4, 4), 0, 0));

		addDialogButton(DialogButton.RESET);		
		addDialogButton(DialogButton.CLOSE);		
		// Reset clears the device type selection and sets every option back to don't care through
		// OptionsFilterPanel.reset.
		getButton(DialogButton.RESET).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent rEvent)
			{

				lOptionsPanel.reset();
			}
		});
	}

	
	@Override
	protected void doApply()
	{

		closeDialog();
	}


	@Override
	protected void doClose()
	{

	}

	
	@Override
	protected FocusTraversal getFocusTraversal()
	{

		return focusTraversal;
	}


	@Override
	protected JPanel getPanel()
	{

		// The null check makes repeated calls return the same panel instead of rebuilding it.
		if(panel == null) 
		{
			build();
		}
		return panel;
	}


	@Override
	protected boolean hasValidInput()
	{

		// Nothing here is typed in, so input always counts as valid.
		return true;
	}

	
}

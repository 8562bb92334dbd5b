/*
 * Runs a modal dialog that picks a phone book, either a stored file or a URL, and uploads it to
 * the selected devices. getPanel builds the selection panel lazily, and initUI presets it from
 * user settings. On OK, doApply checks the choice against the devices and their compatible
 * definition file and asks for confirmation. It then saves the choice to settings and hands the
 * upload to DeviceManager. Each failed check shows a message and returns, which leaves the dialog
 * open.
 */
package com.ralvenex.pdmgui.presentation.filehandling.phonebook;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.devices.DownloadType;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability;
import com.ralvenex.pdmgui.model.phonebook.PhoneBook;
import com.ralvenex.pdmgui.model.phonebook.PhoneBookManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class PhoneBookUpgradeDialog extends PdmDialog
{
	private static final long serialVersionUID = 7590883433354197380L;
	/**
	 * These keys keep the last chosen filename or URL, and whether it was a URL, from one use to
	 * the next.
	 */
	private static final String LAST_USED_FILE_SETTING = "com.ralvenex.pdmgui.presentation.filehandling.phonebook.lastUsedFile";
	private static final String LAST_SELECTED_FILE_IS_URL_SETTING = "com.ralvenex.pdmgui.presentation.filehandling.phonebook.lastUsedFileIsUrl";
	private static final String DLG_TITLE = Translator.translate( TranslationId.PB_UPGR_DLG_TITLE );
	private PhoneBookUpgradeFileSelectionPanel panel;
	private FocusTraversal focusTraversal;
	private PhoneBookManager phoneBookManager;
	private DeviceManager deviceManager;
	private DefinitionManager definitionManager;
	private Device[] selectedDevices;

	public PhoneBookUpgradeDialog( Component parentComp, Device[] devices, 
			PhoneBookManager phoneBookMgr, DeviceManager deviceMgr, 
			DefinitionManager definitionMgr )
	{
		super( parentComp, DLG_TITLE, true, true );

		// The fields are set first because build reads phoneBookManager and selectedDevices, and
		// initUI then needs panel to exist.
		selectedDevices = devices;
		phoneBookManager = phoneBookMgr;
		deviceManager = deviceMgr;
		definitionManager = definitionMgr;
		
		initDialog();
		initUI();
	}

	private void initUI()
	{
		String lastUsedFile = UserSettings.getInstance().getString( LAST_USED_FILE_SETTING, "" );
		boolean lastUsedFileIsUrl = UserSettings.getInstance().getBoolean( LAST_SELECTED_FILE_IS_URL_SETTING, false );
		panel.setSelectedItem( lastUsedFile, lastUsedFileIsUrl );
	}

	private void build()
	{
		focusTraversal = new FocusTraversal();
		panel = new PhoneBookUpgradeFileSelectionPanel( phoneBookManager, selectedDevices );
		
		addDialogButton( DialogButton.OK );
		addDialogButton( DialogButton.CANCEL );

		setResizable( false );
	}
	
	@Override
	protected void doApply()
	{
		String pbFilename = "";
		boolean fileIsUrl = false;
		
		// A URL choice takes priority over a selected phone book. If neither gives a name, the
		// empty check below returns, so pb is non-null on every later path where fileIsUrl is
		// false.
		PhoneBook pb = panel.getSelectedItem();
		if( panel.isUrlButtonSelected() )
		{
			pbFilename = panel.getUrl();
			fileIsUrl = true;
		}
		else if( pb != null )
			pbFilename = pb.getFilename();
		
		if( pbFilename.isEmpty() )
		{
			JOptionPane.showMessageDialog( 
				this, Translator.translate( TranslationId.PB_UPGR_DLG_NO_FILE_SELECTED ) );
			return;
		}
		
		// Every device must match the first device's type and parameter version, because one
		// compatible definition is looked up for the whole group. For example, two devices of the
		// same type on different versions stop here.
		String deviceType = selectedDevices[ 0 ].getDeviceType();
		String paramVersion = selectedDevices[ 0 ].getParameterVersion();
		for( Device dev : selectedDevices )
		{
			if( !deviceType.equals( dev.getDeviceType() ) || 
					!paramVersion.equals( dev.getParameterVersion() ) )
			{
				JOptionPane.showMessageDialog( 
					this, Translator.translate( TranslationId.PB_UPGR_DLG_DEV_NO_MATCH ) );
				return;
			}
		}
		
		DefinitionFile definition = definitionManager.getCompatibleDefinition( deviceType, paramVersion );
		if( definition == null )
		{
			JOptionPane.showMessageDialog( 
				this, Translator.translate( TranslationId.PB_UPGR_DLG_DEV_NO_PARAM_FILE ) );
			return;
		}
			
		// Without debug mode, a definition that lacks the company phone book capability ends the
		// apply.
		if( !definition.hasCapability( DefinitionCapability.DefinitionCapabilityType.companyPhonebook ) && 
				!Config.isDebug() )
		{
			JOptionPane.showMessageDialog( 
				this, Translator.translate( TranslationId.PB_UPGR_DLG_DEV_NO_PB_SUPPORT ) );
			return;
		}
		
		// The entry limit is checked only for stored files, whose entry count is known. maxEntries
		// is parsed as a decimal int. For example, 120 entries against a limit of 100 shows a
		// message with both numbers and returns.
		if( !fileIsUrl )
		{
			String attr = definition.getCapabilityAttribute(
				DefinitionCapability.DefinitionCapabilityType.companyPhonebook,
				DefinitionCapability.DefinitionCapabilityAttribute.maxEntries );
			int maxEntries = Integer.parseInt( attr );
			
			if( pb.getEntries() > maxEntries )
			{
				JOptionPane.showMessageDialog( 
					this, Translator.translate( TranslationId.PB_UPGR_DLG_PB_TOO_MANY ) + 
					" (" + pb.getEntries() + "). " + 
					Translator.translate( TranslationId.PB_UPGR_DLG_DEV_SUPPORT_NO ) + " " + maxEntries + " " +
					Translator.translate( TranslationId.PB_UPGR_DLG_ENTRIES ) + "." );
				return;
			}
		}
				
		// Answering No still closes the dialog, but nothing is uploaded and no settings are saved.
		int option = JOptionPane.showConfirmDialog( 
			this, Translator.translate( TranslationId.PB_UPGR_DLG_CONFIRM ), 
			DLG_TITLE, JOptionPane.YES_NO_OPTION );
		
		if( option == JOptionPane.YES_OPTION )
		{
			// Settings are saved only after confirmation, so initUI later preselects what was
			// actually uploaded.
			UserSettings.getInstance().setString( LAST_USED_FILE_SETTING, pbFilename );
			UserSettings.getInstance().setBoolean( LAST_SELECTED_FILE_IS_URL_SETTING, fileIsUrl );

			// No file owner is passed, nothing is forced and activation is immediate.
			deviceManager.uploadFile( selectedDevices, pbFilename, fileIsUrl, 
					DownloadType.PHONEBOOK, null, DeviceManager.DeviceUpgradeActivation.IMMIDIATE, null, false );
		}
		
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
		// build runs only on the first call, so the buttons and focusTraversal are created once.
		if( panel == null )
			build();
		
		return panel;
	}

	@Override
	protected boolean hasValidInput()
	{
		return true;
	}
}

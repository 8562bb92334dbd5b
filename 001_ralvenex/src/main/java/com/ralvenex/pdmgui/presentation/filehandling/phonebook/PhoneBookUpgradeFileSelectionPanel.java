/*
 * Supplies the phone book list for the upgrade dialog's file chooser. It reads the items from
 * PhoneBookManager and imports new files through FileImportDialog.
 */
package com.ralvenex.pdmgui.presentation.filehandling.phonebook;

import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.phonebook.PhoneBook;
import com.ralvenex.pdmgui.model.phonebook.PhoneBookManager;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;
import com.ralvenex.pdmgui.presentation.filehandling.FileSelectionPanel;

import java.io.File;

public class PhoneBookUpgradeFileSelectionPanel extends FileSelectionPanel< PhoneBook >
{
	private static final long serialVersionUID = -4238935751117084272L;
	private PhoneBookManager phoneBookManager;
		
	public PhoneBookUpgradeFileSelectionPanel( PhoneBookManager manager, Device[] selected )
	{
		super( selected );
		// The manager is assigned before updateFiles so that getFiles, which reads
		// phoneBookManager, has it available.
		phoneBookManager = manager;
		
		updateFiles();
	}
	
	@Override
	protected PhoneBook[] getFiles()
	{
		return phoneBookManager.getItems();
	}
	
	@Override
	protected Transaction<File[]> getImportTransaction()
	{
		// Imports go to the same manager that getFiles lists from.
		return FileImportDialog.importPhoneBookFiles( this, phoneBookManager );
	}
}

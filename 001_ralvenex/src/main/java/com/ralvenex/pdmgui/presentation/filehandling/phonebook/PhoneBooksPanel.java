/*
 * Shows stored phone books in a file-handling panel, adding them by import and deleting them by
 * filename through one PhoneBookManager. A listener on that manager calls modelUpdated on every
 * change, whatever the object or values involved, so the table follows imports and deletions made
 * anywhere.
 */
package com.ralvenex.pdmgui.presentation.filehandling.phonebook;

import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.phonebook.PhoneBook;
import com.ralvenex.pdmgui.model.phonebook.PhoneBookManager;
import com.ralvenex.pdmgui.presentation.filehandling.FileHandlerPanel;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;

import java.io.File;

public class PhoneBooksPanel extends FileHandlerPanel< PhoneBook >
{
	private static final long serialVersionUID = -5769195219791197299L;
	private PhoneBookManager phoneBookManager;
	
	public PhoneBooksPanel( PhoneBookManager phoneBookMgr )
	{
		super( new PhoneBooksTableModel( phoneBookMgr ) );
		phoneBookManager = phoneBookMgr;
		
		phoneBookMgr.addListener( new ModelObjectListener()
		{			
			@Override
			public void modelObjectChanged( ModelObject object, Object oldValue, Object newValue )
			{
				modelUpdated();
			}
		} );
	}

	@Override
	protected boolean canDeleteItem( PhoneBook item )
	{
		// All phone books can be deleted
		return true;
	}

	@Override
	protected Transaction<File[]> addItems()
	{
		return FileImportDialog.importPhoneBookFiles( this, phoneBookManager );
	}

	@Override
	protected Transaction<Object> deleteItem( PhoneBook item )
	{
		// Phone books are keyed by filename, so the filename is all the manager needs to delete
		// one.
		return phoneBookManager.deletePhoneBook( item.getFilename() );
	}

	@Override
	protected PhoneBook[] getItems()
	{
		return phoneBookManager.getItems();
	}

}

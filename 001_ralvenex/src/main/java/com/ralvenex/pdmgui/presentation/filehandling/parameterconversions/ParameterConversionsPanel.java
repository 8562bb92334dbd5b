/*
 * Lists parameter conversions in a file-handling panel and routes its add, delete and list actions
 * to one ParameterConversionManager. That manager also feeds the table model, so the table and
 * these actions work on one shared set of conversions.
 */
package com.ralvenex.pdmgui.presentation.filehandling.parameterconversions;

import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.conversions.ParameterConversion;
import com.ralvenex.pdmgui.model.conversions.ParameterConversionManager;
import com.ralvenex.pdmgui.presentation.filehandling.FileHandlerPanel;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;

import java.io.File;

public class ParameterConversionsPanel extends FileHandlerPanel<ParameterConversion>
{
	private static final long serialVersionUID = 4600487499949185964L;
	private ParameterConversionManager parameterConversionManager;
	
	public ParameterConversionsPanel( ParameterConversionManager conversionManager )
	{
		super( new ParameterConversionsTableModel( conversionManager ) );
		parameterConversionManager = conversionManager;
	}

	@Override
	protected Transaction<File[]> addItems()
	{
		return FileImportDialog.importConversionFiles( this, parameterConversionManager );
	}

	@Override
	protected boolean canDeleteItem( ParameterConversion item )
	{
		// All parameter conversions can be deleted
		return true;
	}

	@Override
	protected Transaction<Object> deleteItem( ParameterConversion item )
	{
		// A conversion is identified by its device type plus its from and to parameter versions,
		// so all three are needed to delete it.
		return parameterConversionManager.deleteConversion( 
				item.getDeviceType(), item.getParameterVersionFrom(), item.getParameterVersionTo() );
	}

	@Override
	protected ParameterConversion[] getItems()
	{
		return parameterConversionManager.getItems();
	}
}

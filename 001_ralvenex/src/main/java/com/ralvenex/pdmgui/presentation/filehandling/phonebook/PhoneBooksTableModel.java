/*
 * Exposes phone books as a two-column table of filename and entry count, with rows taken from the
 * manager given to the superclass.
 */
package com.ralvenex.pdmgui.presentation.filehandling.phonebook;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.phonebook.PhoneBook;
import com.ralvenex.pdmgui.presentation.PdmTableModel;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

public class PhoneBooksTableModel extends PdmTableModel< PhoneBook >
{
	private static final long serialVersionUID = -7343841381888244687L;
	/**
	 * Headers are translated once, at class initialization.
	 */
	private static final String[] COLUMN_NAMES = {Translator.translate( TranslationId.PHONEBOOK_TBL_MODEL_FILENAME ),
		Translator.translate( TranslationId.PHONEBOOK_TBL_MODEL_ENTRIES )};
	
	public PhoneBooksTableModel( PdmManager< PhoneBook > manager )
	{
		super( manager );
	}

	@Override
	public Class< ? > getColumnClass( int columnIndex )
	{
		// Column 1 reports Integer, so JTable draws entry counts with its number renderer. Unknown
		// columns report Object.
		switch( columnIndex )
		{
		case 0: return String.class;
		case 1: return Integer.class;
		default: return Object.class;
		}
	}

	@Override
	public Object getValueAt( int row, int col )
	{
		PhoneBook model = getObjectAtRow( row );
		// These cases must stay in the same order as COLUMN_NAMES. An unknown column shows an
		// empty string.
		switch( col )
		{
		case 0: return model.getFilename();
		case 1: return model.getEntries();
		default: return "";
		}
	}

	@Override
	public String[] getColumnNames()
	{
		return COLUMN_NAMES;
	}
	
}

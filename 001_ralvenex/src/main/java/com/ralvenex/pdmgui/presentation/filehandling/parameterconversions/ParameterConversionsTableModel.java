/*
 * Exposes parameter conversions as a three-column table of device type, from version and to
 * version, with rows taken from the manager given to the superclass.
 */
package com.ralvenex.pdmgui.presentation.filehandling.parameterconversions;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.conversions.ParameterConversion;
import com.ralvenex.pdmgui.presentation.PdmTableModel;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

public class ParameterConversionsTableModel extends PdmTableModel< ParameterConversion >
{
	private static final long serialVersionUID = 5388749638344264800L;
	/**
	 * Headers are translated once, when the class is initialized, so a later change of language
	 * does not reach them.
	 */
	private static final String[] COLUMN_NAMES = {Translator.translate( TranslationId.CONVERSION_TBL_MODEL_DEV_TYPE ),
		Translator.translate( TranslationId.CONVERSION_TBL_MODEL_FROM ),
		Translator.translate( TranslationId.CONVERSION_TBL_MODEL_TO )};
	
	public ParameterConversionsTableModel( PdmManager< ParameterConversion > manager )
	{
		super( manager );
	}

	@Override
	public String[] getColumnNames()
	{
		return COLUMN_NAMES;
	}

	@Override
	public Class<?> getColumnClass( int columnIndex )
	{
		// Columns 1 and 2 report Integer, so JTable draws them with its number renderer. Any index
		// past 2 falls back to String.
		switch( columnIndex )
		{
		case 0: return String.class;
		case 1: return Integer.class;
		case 2: return Integer.class;
		default: return String.class;
		}
	}

	@Override
	public Object getValueAt( int row, int col )
	{
		ParameterConversion model = getObjectAtRow( row );
		// These cases must stay in the same order as COLUMN_NAMES and getColumnClass. An unknown
		// column shows an empty string.
		switch( col )
		{
		case 0: return model.getDeviceType();
		case 1: return model.getParameterVersionFrom();
		case 2: return model.getParameterVersionTo();
		default: return "";
		}
	}

}

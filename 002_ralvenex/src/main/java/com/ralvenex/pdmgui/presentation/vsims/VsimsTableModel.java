/*
 * Table model listing vsims, one row per object from the PdmManager source, with twelve columns
 * under translated headers. getValueAt returns strings for most columns but the whole Vsim for
 * columns 1, 3, 4 and 8, which getColumnClass reports as Vsim or HasParameters so renderers can
 * read several properties. The converter from getStringConverter turns those object cells back
 * into text for sorting and filtering.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.HasParameters;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.presentation.ParameterDefinitionTableModel;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.text.SimpleDateFormat;

import javax.swing.table.TableModel;
import javax.swing.table.TableStringConverter;

public class VsimsTableModel extends ParameterDefinitionTableModel<Vsim>	
{
	private static final long		serialVersionUID		= 7356520564767416753L;
	public static String			DESCRIPTION				= Translator.translate(TranslationId.VSIM_TBL_MODEL_DESCRIPTION);
	public static String			NUMBER					= Translator.translate(TranslationId.VSIM_TBL_MODEL_NUMBER);
	public static String			DEVICE_TYPE				= Translator.translate(TranslationId.VSIM_TBL_MODEL_DEVICE_TYPE);
	public static String			PARAMETER_VERSION		= Translator.translate(TranslationId.VSIM_TBL_MODEL_PARAMETER_VER);
	public static String			DEVICE_ID				= Translator.translate(TranslationId.VSIM_TBL_MODEL_DEVICE_ID);
	public static String			MASTER_IP				= Translator.translate(TranslationId.VSIM_TBL_MODEL_MASTER_IP);
	public static String			DH_IP					= Translator.translate(TranslationId.VSIM_TBL_MODEL_DH_IP);
	public static String			ONLINE					= Translator.translate(TranslationId.VSIM_TBL_MODEL_ONLINE);
	public static String			STATUS					= Translator.translate(TranslationId.VSIM_TBL_MODEL_STATUS);
	public static String			SAVED					= Translator.translate(TranslationId.VSIM_TBL_MODEL_SAVED);
	public static String			LAST_LOGIN_TIME			= Translator.translate(TranslationId.VSIM_TBL_MODEL_LAST_LOGIN);
	public static String			LAST_TEMPLATE			= Translator.translate(TranslationId.VSIM_TBL_MODEL_LAST_TEMPLATE);
	
	/**
	 * Pattern for the last-login column, to the minute with no seconds.
	 */
	private SimpleDateFormat	dateFormatter			= new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	/**
	 * The order of this array fixes the column indices used by every switch below, from the
	 * description at 0 to the last template at 11; reordering it means changing all of them.
	 */
	private static final String[]	COLUMN_NAMES			=				
															new String[]
															{ DESCRIPTION, NUMBER, DEVICE_TYPE, PARAMETER_VERSION, DEVICE_ID, MASTER_IP,
																	DH_IP, ONLINE, STATUS, SAVED, LAST_LOGIN_TIME, LAST_TEMPLATE };								
	
	
	public VsimsTableModel(PdmManager<Vsim> source)
	{
		super(source);
	}
	
	public String[] getColumnNames()
	{
		return COLUMN_NAMES;
	}
	
	/**
	 * Columns 1, 4 and 8 are typed Vsim and column 3 HasParameters because their cells hold the
	 * whole object; every other index, including indices out of range, is reported as String.
	 */
	public Class<?> getColumnClass(int columnIndex)
	
	{
		switch (columnIndex)
		{
			case 0:								
			case 2:								
			case 5:								
			case 6:								
			case 7:								
			case 9:								
			case 10:							
			case 11:							
				return String.class;
			case 1:								
				return Vsim.class;
			case 3:								
				return HasParameters.class;
			case 4:								
				return Vsim.class;
			case 8:								
				return Vsim.class;
		}
		return String.class;
	}
	
	public Object getValueAt(int rowIndex, int columnIndex)
	
	{
		Vsim vsim = getObjectAtRow(rowIndex);
		// A missing row object fails here with a message naming the row, before any column
		// accessor is called on it.
		if (vsim == null)
		{
			throw new NullPointerException("Object at row " + rowIndex		
					+ " in VsimTableModel is null");	
		}
		switch (columnIndex)
		{
			case 0:								
				return vsim.getDescription();
			case 1:								
				return vsim;
			case 2:								
				return vsim.getDeviceType();
			case 3:								
				return vsim;
			case 4:								
				return vsim;
			case 5:								
				return vsim.getMasterIP();
			case 6:								
				return vsim.getDHIP();
			case 7:								
				return vsim.isOnline() ? "Yes" : "No";				
			case 8:								
				return vsim;
			case 9:								
				return vsim.isInDb() ? "Yes" : "No";				
			case 10:							
				// An empty string when the vsim has no login time, so the formatter only receives
				// a login time that exists.
				return vsim.hasLoginTime() ? dateFormatter.format(vsim.getLoginTime()) : "";
			case 11:							
				return vsim.getLastRunTemplate();
		}
		// A column index outside 0 to 11 yields an empty cell.
		return "";
	}
	
	/**
	 * Looks the column up by its header text, so it follows the order of COLUMN_NAMES rather than
	 * a fixed index.
	 */
	public int getParameterVersionColumn()
	{
		return getColumnIndex(PARAMETER_VERSION);
	}
	
	public int getDeviceTypeColumn()
	{
		return getColumnIndex(DEVICE_TYPE);
	}
	
	/**
	 * For String-typed columns the converter reuses getValueAt. For object columns it picks one
	 * property: the call number for 1, the parameter version for 3, the device id for 4 and the
	 * status text for 8.
	 */
	public TableStringConverter getStringConverter()
	{
		return new TableStringConverter()
		{
			
			public String toString(@SuppressWarnings("unused")
			TableModel model, int row, int column)
			{
				Vsim vsim = getObjectAtRow(row);
				Class<?> columnType = getColumnClass(column);
				if (columnType == String.class)
					return (String) getValueAt(row, column);
				switch (column)
				{
					case 1:						
						return vsim.getCallNo();
					case 3:						
						return vsim.getParameterVersion();
					case 4:						
						return vsim.getDeviceId();
					case 8:						
						return vsim.getStatus().toString();					
				}
				throw new IllegalArgumentException("Unknown column number " + row);
			}
		};
	}
}

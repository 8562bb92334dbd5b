/*
 * Shows device licenses as a seven-column table. The base model supplies the license for a row
 * through getObjectAtRow, and getValueAt picks one field per column index. It turns the online
 * flag and the status into translated text. Header order in COLUMN_NAMES must match the case
 * numbers in getValueAt.
 */
package com.ralvenex.pdmgui.presentation.licenses;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.licenses.DeviceLicense;
import com.ralvenex.pdmgui.presentation.ParameterDefinitionTableModel;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import javax.swing.table.TableStringConverter;

public class LicenseTableModel extends ParameterDefinitionTableModel<DeviceLicense>
{
	private static final long	serialVersionUID	= 4333890218430077651L;

	/**
	 * Translated once when the class loads, so the headers keep the language that was active then;
	 * entry i names the column that case i of getValueAt fills.
	 */
	private static String[]		COLUMN_NAMES		= {
			Translator.translate(TranslationId.LIC_TBL_MOD_COL_DEV_ID),
			Translator.translate(TranslationId.LIC_TBL_MOD_COL_DEV_TYPE),
			Translator.translate(TranslationId.LIC_TBL_MOD_COL_ONLINE),
			Translator.translate(TranslationId.LIC_TBL_MOD_COL_SN),
			Translator.translate(TranslationId.LIC_TBL_MOD_COL_NUMBER),
			Translator.translate(TranslationId.LIC_TBL_MOD_COL_SW_VER),
			Translator.translate(TranslationId.LIC_TBL_MOD_COL_STATUS) };

	public LicenseTableModel(PdmManager<DeviceLicense> rManager)
	{

		super(rManager);
	}	

	
	/**
	 * Every column reports String.class, whatever value getValueAt returns for it.
	 */
	@Override
	public Class<?> getColumnClass(int rColumn)
	{

		return String.class;
	}


	@Override
	public String[] getColumnNames()
	{

		return COLUMN_NAMES;
	}


	@Override
	public Object getValueAt(int rRowIndex, int rColumnIndex)
	{

		DeviceLicense lLicense = getObjectAtRow(rRowIndex);
		switch(rColumnIndex)
		{
			case 0:
				return lLicense.getHardwareId();
			case 1:
				return lLicense.getDeviceType();
			case 2:
				// The boolean is shown as a translated yes or no word rather than true or false.
				return lLicense.isOnline() ? Translator.translate(TranslationId.LIC_TBL_MOD_ONLINE_YES) : Translator
						.translate(TranslationId.LIC_TBL_MOD_ONLINE_NO);
			case 3:
				return lLicense.getSerialNumber();
			case 4:
				return lLicense.getVsimId();
			case 5:
				return lLicense.getSoftwareVersion();
			case 6:
				// Several statuses share one label: FAILURE, INVALID, ILLEGAL and OLD_LICENSE all
				// show the same translated failure text, so this column can't tell them apart.
				switch(lLicense.getStatus())
				{
				case UNKNOWN:
					return Translator.translate(TranslationId.LIC_TBL_MOD_STAT_UNKNOWN);
				case REFRESHING:
					return Translator.translate(TranslationId.LIC_TBL_MOD_STAT_REFRESH);
				case OK:
					return Translator.translate(TranslationId.LIC_TBL_MOD_STAT_OK);
				case SENDING:
					return Translator.translate(TranslationId.LIC_TBL_MOD_STAT_SEND);
				case PENDING:
					return Translator.translate(TranslationId.LIC_TBL_MOD_STAT_PEND);
				case FAILURE:
				case INVALID:
				case ILLEGAL:
				case OLD_LICENSE:
					return Translator.translate(TranslationId.LIC_TBL_MOD_STAT_FAIL);
				case COMMUNICATION_FAILURE:
					return Translator.translate(TranslationId.LIC_TBL_MOD_STAT_COM_FAIL);
				case RETRYING:
					return Translator.translate(TranslationId.LIC_TBL_MOD_STAT_RETRY);
				case REPLACING:
					return Translator.translate(TranslationId.LIC_TBL_MOD_STAT_REPLACE);
				case NEEDS_UPDATE:
					return Translator.translate(TranslationId.LIC_TBL_MOD_STAT_NEEDS_UPDATE);
				case NOT_ONLINE:
					return Translator.translate(TranslationId.LIC_TBL_MOD_STAT_NOT_ONLINE);
				// A status without a case here shows as an empty cell.
				default:
					return "";
				}
		}

		// Reached only for a column index outside 0 to 6.
		return "";
	}


	@Override
	public int getDeviceTypeColumn()
	{

		// Must stay in step with case 1 of getValueAt, which returns the device type.
		return 1;
	}


	@Override
	public int getParameterVersionColumn()
	{

		// -1 reports that none of the seven columns holds a parameter version.
		return -1;
	}


	@Override
	public TableStringConverter getStringConverter()
	{

		return null;
	}

}

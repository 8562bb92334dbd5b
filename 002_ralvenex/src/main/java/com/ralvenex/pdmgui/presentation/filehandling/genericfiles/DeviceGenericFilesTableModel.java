/*
 * Table model for the device file list, with four columns: name, suffix, status and owner
 * description. getValueAt and getColumnClass use the same column indexes. The status column
 * returns the GenericFile itself, typed as GenericFile.class, so that a status renderer can read
 * the whole object.
 */
package com.ralvenex.pdmgui.presentation.filehandling.genericfiles;

import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.genericfiles.GenericFile;
import com.ralvenex.pdmgui.model.genericfiles.GenericFileManager;
import com.ralvenex.pdmgui.presentation.PdmTableModel;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

public class DeviceGenericFilesTableModel extends PdmTableModel<GenericFile> {

	private static final long serialVersionUID = 3202404993074829809L;
	/**
	 * The labels are translated once, when the class initialises, and the array is shared by every
	 * instance.
	 */
	private static final String[] COLUMN_NAMES = new String[] {
			Translator.translate(TranslationId.GENFILE_LST_TBL_MODEL_NAME),
			Translator.translate(TranslationId.GENFILE_LST_TBL_MODEL_TYPE),
			Translator.translate(TranslationId.GENFILE_LST_TBL_MODEL_STATUS),
			Translator.translate(TranslationId.GENFILE_LST_TBL_MODEL_OWNER),

	};

	public DeviceGenericFilesTableModel(GenericFileManager tempGenericFileManager, Device tempSelectedDevices) {

	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		GenericFile genericFile = getObjectAtRow(rowIndex);
		switch (columnIndex) {
		case 0:
			return genericFile.getFilename();
		case 1:
			return genericFile.getFileSuffix();
		case 2:
			// Whole object, matching GenericFile.class in getColumnClass, so the status renderer
			// receives the file instead of a string.
			return genericFile;
		case 3:
			return genericFile.getFileOwnerDescription();
		// Any index outside 0 to 3 gives an empty string, and getColumnClass reports String for
		// it.
		default:
			return "";
		}
	}

	@Override
	public String[] getColumnNames() {
		return COLUMN_NAMES;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return String.class;
		case 1:
			return String.class;
		case 2:
			return GenericFile.class;
		case 3:
			return String.class;
		default:
			return String.class;
		}
	}

}

/*
 * Table model that shows each GenericFile from a manager as two string columns, its name and its
 * suffix. Any other column index yields an empty string.
 */
package com.ralvenex.pdmgui.presentation.filehandling.genericfiles;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.genericfiles.GenericFile;
import com.ralvenex.pdmgui.presentation.PdmTableModel;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

public class GenericFilesTableModel extends PdmTableModel<GenericFile> {
	private static final long serialVersionUID = 3202404993074829809L;

	/**
	 * The titles are translated once, when the class loads, so a later change of language does not
	 * affect them.
	 */
	private static final String[] COLUMN_NAMES = {
			Translator.translate(TranslationId.GENFILE_TBL_MODEL_NAME),
			Translator.translate(TranslationId.GENFILE_TBL_MODEL_TYPE) };

	public GenericFilesTableModel(PdmManager<GenericFile> manager) {
		super(manager);
	}

	@Override
	public Object getValueAt(int row, int col) {
		GenericFile item = getObjectAtRow(row);

		switch (col) {
		case 0:
			return item.getFilename();
		case 1:
			return item.getFileSuffix();
		default:
			return "";
		}
	}

	@Override
	public String[] getColumnNames() {
		return COLUMN_NAMES;
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return String.class;
	}
}

/*
 * Supplies a one-column table of user file names, with the rows coming from the manager handed to
 * the base class. The constructor registers a listener on that same manager so that changes there
 * reach this model.
 */
package com.ralvenex.pdmgui.presentation.filehandling.userfiles;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.PdmManagerListener;
import com.ralvenex.pdmgui.presentation.PdmTableModel;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

public class UserFilesTableModel extends PdmTableModel<String>
{
	private static final long serialVersionUID = 5388749638344264800L;

	/**
	 * The column count is taken from this array's length. The name is translated once, when the
	 * class loads.
	 */
	private static final String[] COLUMN_NAMES = new String[]
	{
		Translator.translate(TranslationId.USERFILE_TBL_MODEL_FILE)		//Name of the column displaying user file names
	};

	public UserFilesTableModel(PdmManager<String> pdmManager)
	{
		super(pdmManager);

		pdmManager.addListener(new PdmManagerListener<String>(this, pdmManager));		//Listen for updates to the manager
	}

	@Override
	public int getColumnCount()
	{
		return COLUMN_NAMES.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		// The column index is ignored, so with a single column each cell shows the file name
		// stored at that row.
		return getObjectAtRow(rowIndex);
	}

	@Override
	public String[] getColumnNames()
	{
		return COLUMN_NAMES;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		return String.class;
	}
}

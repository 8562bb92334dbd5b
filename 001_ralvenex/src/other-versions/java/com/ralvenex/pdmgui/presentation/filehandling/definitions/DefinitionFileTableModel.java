/*
 * Shows each parameter definition file as one table row with four text columns: device type,
 * revision, parameter version and file name. Each row's DefinitionFile comes from the PdmManager
 * through getObjectAtRow, and the column headings are translated once, when the class loads.
 */
package com.ralvenex.pdmgui.presentation.filehandling.definitions;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.presentation.PdmTableModel;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

/**
 * Table model for the list of parameter definition files.
 */
public class DefinitionFileTableModel extends PdmTableModel<DefinitionFile> {
  private static final long serialVersionUID = 4938694643332687148L;

  /**
   * The names of the columns.
   */
  private static final String[] COLUMN_NAMES = {Translator.translate(TranslationId.DEF_TBL_MODEL_DEVICE_TYPE),
      Translator.translate(TranslationId.DEF_TBL_MODEL_REVISION),
      Translator.translate(TranslationId.DEF_TBL_MODEL_PARAMETER_VER), Translator.translate(TranslationId.DEF_TBL_MODEL_FILE),};

  /**
   * Creates and initializes.
   * 
   * @param data
   *          the PdmManager object to get data from
   */
  public DefinitionFileTableModel(final PdmManager<DefinitionFile> data)
  {
    super(data);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getValueAt(final int rowIndex, final int columnIndex)
  {
    DefinitionFile file = getObjectAtRow(rowIndex);

    switch (columnIndex) {
      case 0:
        return file.getDeviceType();
      case 1:
        // The revision column is filled from getVersion; cases 0 to 3 must stay in the same order
        // as COLUMN_NAMES.
        return file.getVersion();
      case 2:
        return file.getParameterVersion();
      case 3:
        return file.getFilename();
    }

    // Any column index outside 0 to 3 shows an empty cell.
    return "";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<?> getColumnClass(final int c)
  {
    // Every column is declared as String, whatever value getValueAt returns.
    return String.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getColumnNames()
  {
    return COLUMN_NAMES;
  }

}

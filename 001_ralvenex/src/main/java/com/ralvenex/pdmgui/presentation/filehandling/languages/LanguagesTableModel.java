/*
 * Shows each loaded Language as one table row with three text columns, in this order: device
 * types, language and file name. Rows come from the PdmManager through getObjectAtRow, and every
 * column is declared as String.
 */
package com.ralvenex.pdmgui.presentation.filehandling.languages;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.language.Language;
import com.ralvenex.pdmgui.presentation.PdmTableModel;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

/**
 * Table model for the list of loaded language files.
 */
public class LanguagesTableModel extends PdmTableModel<Language> {
  private static final long serialVersionUID = -1656210330733799425L;

  /**
   * Column names.
   */
  private static final String[] COLUMN_NAMES = {Translator.translate(TranslationId.LANG_TBL_MODEL_DEVICE_TYPES),
      Translator.translate(TranslationId.LANG_TBL_MODEL_LANGUAGE), Translator.translate(TranslationId.LANG_TBL_MODEL_FILE)};

  /**
   * Creates and initializes.
   * 
   * @param data
   *          the PdmManager for <Language> objects.
   */
  public LanguagesTableModel(final PdmManager<Language> data)
  {
    super(data);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getValueAt(final int rowIndex, final int columnIndex)
  {
    Language language = getObjectAtRow(rowIndex);
    switch (columnIndex) {
      case 0:
        // Device types are joined with ", ", so {"A", "B", "C"} becomes "A, B, C" and an empty
        // array gives "".
        StringBuffer sb = new StringBuffer();
        String[] s = language.getDeviceTypes();
        for (int i = 0; i < s.length; i++) {
          if (i > 0) {
            sb.append(", ");
          }
          sb.append(s[i]);
        }
        return sb.toString();
      case 1:
        return language.getLanguage();
      case 2:
        return language.getFilename();
    }
    // Any column index outside 0 to 2 shows an empty cell.
    return "";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getColumnNames()
  {
    // The headings are translated once, when the class loads, and their order must match the cases
    // in getValueAt.
    return COLUMN_NAMES;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<?> getColumnClass(final int c)
  {
    // Every column is declared as String, whatever the index.
    return String.class;
  }
}

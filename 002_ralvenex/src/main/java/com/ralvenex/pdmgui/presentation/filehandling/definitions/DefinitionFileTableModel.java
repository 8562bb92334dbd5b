package com.ralvenex.pdmgui.presentation.filehandling.definitions;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;
import com.ralvenex.pdmgui.presentation.PdmTableModel;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

/**
 * Describes the model for the table placed in the definition tab.
 *
 */
public class DefinitionFileTableModel extends PdmTableModel<DefinitionFile> {
  private static final long serialVersionUID = 4938694643332687148L;
  private static final String[] COLUMN_NAMES = {
                                                Translator.translate(TranslationId.DEF_TBL_MODEL_DEVICE_TYPE),
                                                Translator.translate(TranslationId.DEF_TBL_MODEL_PARAMETER_VER),
                                                Translator.translate(TranslationId.DEF_TBL_MODEL_REVISION),
                                                Translator.translate(TranslationId.DEF_TBL_MODEL_FILE) };

  /**
   * Constructor
   *
   * @param manager Definition manager
   */
  public DefinitionFileTableModel(PdmManager<DefinitionFile> manager) {
    super(manager);
  }

  /**
   * Sets the table items to the presentation items of the definition manager.
   *
   * @param ignored Not used, the items are always taken from the manager
   *
   * @see com.ralvenex.pdmgui.presentation.PdmTableModel#setItems(java.lang.Object[])
   */
  @Override
  public void setItems(DefinitionFile[] ignored) {
    // The argument is ignored, so callers always get the manager's presentation items whatever
    // array they pass in.
    super.setItems(((DefinitionManager) manager).getPresentationItems());
  }

  /**
   * Returns the values of the specified cell.
   *
   * @return the values of the specified cell.
   *
   * @see com.ralvenex.pdmgui.presentation.PdmTableModel#getValueAt(int, int)
   */
  public Object getValueAt(int i, int j) {
    DefinitionFile def = getObjectAtRow(i);

    switch (j) {
    case 0: // Device type
      return def.getDeviceType();

    case 1: // Parameter version
      // Show the parameter version. If it is a hash, show it only in debug mode
      if (Config.isDebug() || !ParameterVersion.isHash(def.getParameterVersion())) {
        return def.getParameterVersion();
      } else { // it is a hash and not in debug mode
        return Translator.translate(TranslationId.PARM_VERREND_OK);
      }

    case 2: // Version (revision)
      // The revision cell is blank for hash versions even in debug mode, unlike the version and
      // file name columns.
      if (ParameterVersion.isHash(def.getParameterVersion())) {
        return "";
      } else {
        return def.getVersion();
      }

    case 3: // File name.
      if (Config.isDebug() || !ParameterVersion.isHash(def.getParameterVersion())) {
        return def.getFilename();
      } else { // it is a hash and not in debug mode
        return "";
      }

    }

    // Any column index outside 0–3 gives an empty string.
    return "";
  }

  /**
   * Returns the class of the specified column
   *
   * @return the class of the specified column
   *
   * @see com.ralvenex.pdmgui.presentation.PdmTableModel#getColumnClass(int)
   */
  public Class<?> getColumnClass(int columnIndex) {
    return String.class;
  }

  /**
   * Return the names of all columns
   *
   * @return the names of all columns
   *
   * @see com.ralvenex.pdmgui.presentation.PdmTableModel#getColumnNames()
   */
  public String[] getColumnNames() {
    return COLUMN_NAMES;
  }
}

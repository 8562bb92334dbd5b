/*
 * Lists the loaded language files in a table backed by the language manager, and supplies the add,
 * delete and list operations that the FileHandlerPanel base calls. Adding opens the language
 * import dialog, and deleting removes a file by its name. A file cannot be deleted while the
 * baseline of any of its device types names it as its language file.
 */
package com.ralvenex.pdmgui.presentation.filehandling.languages;

import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.baselines.Baseline;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.language.Language;
import com.ralvenex.pdmgui.model.language.LanguageManager;
import com.ralvenex.pdmgui.presentation.filehandling.FileHandlerPanel;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;

import java.io.File;

/**
 * A panel for viewing currently loaded language files.
 */
public class LanguagesPanel extends FileHandlerPanel<Language> {
  private static final long serialVersionUID = 3298460940772437779L;
  private LanguageManager languageManager;
  private BaselineManager baselineManager;

  /**
   * Creates and initializes.
   * 
   * @param languageManager
   *          The language manager.
   * @param baselineManager
   *          The baseline manager.
   * 
   */
  public LanguagesPanel(final LanguageManager languageManager, final BaselineManager baselineManager)
  {
    super(new LanguagesTableModel(languageManager));
    this.languageManager = languageManager;
    this.baselineManager = baselineManager;
  }

  /** {@inheritDoc} */
  @Override
  protected Transaction<File[]> addItems()
  {
    return FileImportDialog.importLanguageFiles(this, languageManager);
  }

  /** {@inheritDoc} */
  @Override
  protected Transaction<Object> deleteItem(final Language language)
  {
    // Deletion is by file name alone.
    return languageManager.deleteLanguage(language.getFilename());
  }

  /** {@inheritDoc} */
  @Override
  protected Language[] getItems()
  {
    return languageManager.getItems();
  }

  /** {@inheritDoc} */
  @Override
  protected boolean canDeleteItem(final Language item)
  {
    // For a file "x.lng" with types A and B, if B's baseline lists "x.lng" as its language file
    // the result is false. A file with no device types is always deletable.
    for (String deviceType : item.getDeviceTypes()) {
      Baseline baseline = baselineManager.getBaseline(deviceType);
      if (item.getFilename().equals(baseline.getLanguageFile())) {
        return false;
      }
    }
    return true;
  }
}

package com.ralvenex.pdmgui.presentation.filehandling.languages;

import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.language.Language;
import com.ralvenex.pdmgui.model.language.LanguageManager;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;
import com.ralvenex.pdmgui.presentation.filehandling.FileSelectionPanel;

import java.io.File;

/**
 * This panel contains widgets for selecting or downloading upgrade files.
 */
public class LanguageUpgradeFileSelectionPanel extends FileSelectionPanel<Language> {
  private static final long serialVersionUID = 2160800509152553747L;
  private LanguageManager languageManager;

  /**
   * Constructs the panel.
   * 
   * @param languageManager
   *          the language manager to extract available languages from.
   * @param devices
   *          the devices to filter language files for.
   */
  public LanguageUpgradeFileSelectionPanel(final LanguageManager languageManager, final Device[] devices)
  {
    super(devices);
    this.languageManager = languageManager;
    // The file list is filled during construction, which requires languageManager to be set first.
    // The devices given to super are the ones used to filter the files.
    updateFiles();
  }

  /** {@inheritDoc} */
  @Override
  protected Language[] getFiles()
  {
    return this.languageManager.getItems();
  }

  /** {@inheritDoc} */
  @Override
  protected Transaction<File[]> getImportTransaction()
  {
    // The import goes through the shared language import dialog. The transaction it returns lets
    // the selection panel follow the import status.
    return FileImportDialog.importLanguageFiles(this, this.languageManager);
  }
}

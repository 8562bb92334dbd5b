/*
 * Lets the user pick a loaded language file or type a URL, then sends that choice to the chosen
 * devices as a language download through the device manager. The constructor stores the devices
 * and managers, then runs initDialog and initUI in that order. initUI writes into the panel that
 * build creates when getPanel is first called, so the panel must exist by the time initUI runs. On
 * OK the choice and a URL flag are saved in user settings, and the next dialog restores them.
 */
package com.ralvenex.pdmgui.presentation.filehandling.languages;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.devices.DownloadType;
import com.ralvenex.pdmgui.model.language.LanguageManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * This is the Dialog which to the user gives a choice between files or the
 * option of entering a URL.
 */
public class LanguageUpgradeDialog extends PdmDialog {
  private static final long serialVersionUID = -960162325333365490L;

  /**
   * Key for the last file name or URL that doApply sent; initUI reads it back.
   */
  private static final String LAST_USED_FILE_SETTING = "com.ralvenex.pdmgui.presentation.filehandling.language." +
                                                       "lastUsedFile";
  /**
   * Key for whether that stored value was a URL; the default of false makes a first-time dialog
   * start in file mode.
   */
  private static final String LAST_SELECTED_FILE_IS_URL_SETTING = "com.ralvenex.pdmgui.presentation.filehandling.language." +
                                                                  "lastUsedFileIsUrl";

  private LanguageUpgradeFileSelectionPanel panel;
  private FocusTraversal focusTraversal;
  private LanguageManager languageManager;
  private DeviceManager deviceManager;
  private Device[] selectedDevices;

  public LanguageUpgradeDialog(final Component master, final Device[] devices, final LanguageManager languageManager,
      final DeviceManager deviceManager)
  {
    super(master, Translator.translate(TranslationId.LANGUAGE_UPGR_DLG_TITLE), true, true);
    this.selectedDevices = devices;
    this.languageManager = languageManager;
    this.deviceManager = deviceManager;
    // initUI comes last because it reads the panel, which build only creates once getPanel has
    // been called.
    initDialog();
    initUI();
  }

  /**
   * Sets the UI elements accordingly to the previous state.
   */
  private void initUI()
  {
    // With nothing saved yet, the panel receives an empty name and file mode.
    String f = UserSettings.getInstance().getString(LAST_USED_FILE_SETTING, "");
    boolean u = UserSettings.getInstance().getBoolean(LAST_SELECTED_FILE_IS_URL_SETTING, false);

    panel.setSelectedItem(f, u);
  }

  /**
   * Creates the dialog components.
   */
  private void build()
  {
    this.focusTraversal = new FocusTraversal();
    // The panel lists the language manager's files, narrowed to the given devices.
    this.panel = new LanguageUpgradeFileSelectionPanel(languageManager, selectedDevices);

    addDialogButton(DialogButton.OK);
    addDialogButton(DialogButton.CANCEL);

    setResizable(false);
  }

  /** {@inheritDoc} */
  @Override
  protected void doApply()
  {
    // The value is a URL when the URL option is chosen, and otherwise the selected file name.
    // getSelectedItem must be non-null in file mode, and hasValidInput checks this.
    String s = "";
    boolean u = false;
    if (panel.isUrlButtonSelected()) {
      s = panel.getUrl();
      u = true;
    } else {
      s = panel.getSelectedItem().getFilename();
    }

    // Saved before the upload starts, so the next opening shows this choice.
    UserSettings.getInstance().setString(LAST_USED_FILE_SETTING, s);
    UserSettings.getInstance().setBoolean(LAST_SELECTED_FILE_IS_URL_SETTING, u);

    // Every selected device gets the same file or URL, marked as a language download with
    // immediate activation; u tells the manager whether s is a URL or a file name.
    deviceManager.uploadFile(selectedDevices, s, u, DownloadType.LANGUAGE, null,
                             DeviceManager.DeviceUpgradeActivation.IMMIDIATE, null, false);

    // The dialog closes right after the upload call returns.
    closeDialog();
  }

  /** {@inheritDoc} */
  @Override
  protected void doClose()
  {
  }

  /** {@inheritDoc} */
  @Override
  protected FocusTraversal getFocusTraversal()
  {
    return focusTraversal;
  }

  /** {@inheritDoc} */
  @Override
  protected JPanel getPanel()
  {
    if (panel == null) {
      build();
    }

    return panel;
  }

  /** {@inheritDoc} */
  @Override
  protected boolean hasValidInput()
  {
    // OK is allowed in URL mode whatever the URL text is, and in file mode only when a row is
    // selected.
    return panel.isUrlButtonSelected() || panel.getSelectedItem() != null;
  }

}

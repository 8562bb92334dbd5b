package com.ralvenex.pdmgui.presentation.filehandling.definitions;

import com.ralvenex.gui.TableSorter;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.packages.PackageManager;
import com.ralvenex.pdmgui.presentation.balloontip.BalloonTip;
import com.ralvenex.pdmgui.presentation.filehandling.FileHandlerPanel;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class displays the downloaded definition files. Table model is instance
 * of {@link DefinitionFileTableModel}
 */
public class DefinitionsPanel extends FileHandlerPanel<DefinitionFile> {
  private static final long serialVersionUID = -3341148354977180908L;
  private DefinitionManager definitionManager;
  private PackageManager packageManager;
  private JButton buttonPutAllInCache;
  private JButton buttonClearCache;

  /**
   * Create and initialize. Initialize also components
   * 
   * @param definitionManager
   *          the manager holding all definition files that should be displayed
   * @param packageManager
   *          the manager handling packages: needed when importing new
   *          definition files to determine device type
   */
  public DefinitionsPanel(final DefinitionManager definitionManager, final PackageManager packageManager)
  {
    super(new DefinitionFileTableModel(definitionManager));
    this.definitionManager = definitionManager;
    this.packageManager = packageManager;

    // The listener is registered before build(), but it only needs the import button when a
    // message code arrives, and that happens after construction.
    definitionManager.addListener(new DefinitionModelObjectListener());

    build();

    // The cache buttons are always created, but they are added to the panel only in debug mode.
    // The initial enabled state is taken from the current row count.
    if (Config.isDebug()) {
      addButton(buttonPutAllInCache);
      buttonPutAllInCache.setEnabled(getTable().getRowCount() > 0);
      addButton(buttonClearCache);
    }
  }

  /**
   * Build all components and specify the action on the buttons in this
   * panel
   */
  private void build()
  {
    getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(final ListSelectionEvent event)
      {
        // This is re-evaluated on every selection change. The button is enabled only while the
        // table has at least one row.
        buttonPutAllInCache.setEnabled(getTable().getRowCount() > 0);
      }
    });

    // Columns 1 (revision) and 2 (parameter version) are sorted numerically, so that for example
    // 10 sorts after 9 instead of between 1 and 2.
    setColumnComparator(1, TableSorter.DOUBLE_COMPARATOR);
    setColumnComparator(2, TableSorter.DOUBLE_COMPARATOR);

    ButtonListener buttonListener = new ButtonListener();

    buttonPutAllInCache = new JButton("Cache all");
    buttonPutAllInCache.addActionListener(buttonListener);
    buttonPutAllInCache.setMnemonic(KeyEvent.VK_C);

    buttonClearCache = new JButton("Clear cache");
    buttonClearCache.addActionListener(buttonListener);
    buttonClearCache.setMnemonic(KeyEvent.VK_L);

    getFocusTraversal().addNextComponent(buttonPutAllInCache);
    getFocusTraversal().addNextComponent(buttonClearCache);
  }

  /**
   * Show file import dialog to add new definition files
   * 
   * @return status for the import progress
   * 
   * @see com.ralvenex.pdmgui.presentation.filehandling.FileHandlerPanel#addItems()
   */
  protected Transaction<File[]> addItems()
  {
    return FileImportDialog.importDefinitionFiles(this, definitionManager, packageManager);
  }

  /**
   * Delete the parameter definition file.
   * 
   * @param item
   *          the parameter definition file to delete
   * @return status when deleting the item
   * 
   * @see com.ralvenex.pdmgui.presentation.filehandling.FileHandlerPanel#deleteItem(java.lang.Object)
   */
  protected Transaction<Object> deleteItem(final DefinitionFile item)
  {
    return definitionManager.removeDefinition(item.getDeviceType(), item.getParameterVersion());
  }

  /**
   * Returns all downloaded parameter definition files
   * 
   * @return all downloaded parameter definition files
   */
  @Override
  protected DefinitionFile[] getItems()
  {
    return definitionManager.getItems();
  }

  /**
   * {@inheritDoc} All parameter definition files can be removed.
   */
  protected boolean canDeleteItem(final DefinitionFile item)
  {
    return true;
  }

  /**
   * Puts all definitions files in caches. First clear caches for all device
   * types and then cache all definitions for all devices types. Utility that
   * is only available in debug mode.
   */
  private void cacheAllDefinitions()
  {
    // The items are read before the cache is cleared. Each item is then looked up by device type
    // and parameter version so that its definition is loaded back into the cache.
    DefinitionFile[] definitions = definitionManager.getItems();
    definitionManager.clearCache(); // Clear all current caches
    for (DefinitionFile def : definitions) {
      // Cache all device types
      definitionManager.getParameterDefinition(def.getDeviceType(), def.getParameterVersion());
    }
  }

  /**
   * Action listener for this panel
   */
  private class ButtonListener implements ActionListener {

    /**
     * When a button has been pressed, there are different actions depending on
     * which button:
     * <ul>
     * <li>Cache all: put all definitions in cache
     * <li>Clear cache: clear the cache
     * </ul>
     * 
     * @param evt
     *          the action performed.
     */
    public void actionPerformed(final ActionEvent evt)
    {
      if (evt.getSource() == buttonPutAllInCache) {
        cacheAllDefinitions();
      } else if (evt.getSource() == buttonClearCache) {
        definitionManager.clearCache();
      }
    }
  }

  /**
   * A listener informing upper layer of model change. The switch code
   * determines action to be taken.
   */
  private class DefinitionModelObjectListener implements ModelObjectListener {
    /**
     * A single balloon tip is created lazily and reused for every later message, so the messages
     * replace each other instead of stacking.
     */
    BalloonTip balloonTip = null;

    /**
     * This is called every time accessor changes something in the model, thus
     * result from some previous command/transaction. The switch code determines
     * action taken.
     * 
     * @param c
     *          Upper or lower layer change notification.
     * @param v
     *          Transaction or other result value
     * @param code
     *          the message code of the change
     */
    public void modelObjectChanged(final ModelObject c, final Object v, final Object code)
    {
      String message = null;

      // Only a DefinitionFile value combined with an Integer code produces a message. Every other
      // notification is treated as a change in the list and refreshes the table.
      if (v instanceof DefinitionFile && code instanceof Integer) {
        DefinitionFile definition = (DefinitionFile) v;
        int messageCode = (Integer) code;
        switch (messageCode) {
          case 250: // definition updated
            message = Translator.translate(TranslationId.DEF_PNL_UPDATED_1) + " " + definition.getParameterVersion() +
                      " " + Translator.translate(TranslationId.DEF_PNL_UPDATED_2) + " " + definition.getDeviceType() + " " +
                      Translator.translate(TranslationId.DEF_PNL_UPDATED_3);
            break;
          case 251: // definition already present
            message = Translator.translate(TranslationId.DEF_PNL_ALREADY_1) + " " + definition.getParameterVersion() + " " +
                      Translator.translate(TranslationId.DEF_PNL_ALREADY_2) + " " + definition.getDeviceType() + " " +
                      Translator.translate(TranslationId.DEF_PNL_ALREADY_3);
            break;
          case 450: // definition file already exists
            message = Translator.translate(TranslationId.DEF_PNL_EXISTS_1) + " " + definition.getFilename() + " " +
                      Translator.translate(TranslationId.DEF_PNL_EXISTS_2);
            break;
          // An unknown code on a DefinitionFile returns without showing a tip and also without
          // refreshing the table.
          default:
            return;
        }
        if (balloonTip == null) {
          Color foreground = Color.BLACK;
          Color background = new Color(255, 255, 225);
          int verticalOffset = 10;
          int horizontalOffset = 15;
          int distance = 20;
          int cornerSize = 7;
          int edge = 7;
          boolean antialiased = true;
          // The tip is anchored below the import button and aligned to its right. Its background
          // is a pale yellow, RGB 255, 255, 225.
          balloonTip = BalloonTip.createRoundedBalloonTip(getImportButton(), BalloonTip.Alignment.RIGHT_ALIGNED_BELOW,
                                                          foreground, background, verticalOffset, horizontalOffset, distance,
                                                          edge, cornerSize, antialiased);
          balloonTip.enableFader(true);
        }
        balloonTip.setText(message);
        balloonTip.setVisible(true);
      } else {
        modelUpdated(); // Must check, may have added or removed files.
      }
    }
  }

}

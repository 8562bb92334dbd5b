package com.ralvenex.pdmgui.presentation.filehandling.definitions;

import com.ralvenex.gui.TableSorter;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.packages.PackageManager;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;
import com.ralvenex.pdmgui.presentation.balloontip.BalloonTip;
import com.ralvenex.pdmgui.presentation.filehandling.FileHandlerPanel;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Contains different PDM definition related stuff. 
 *
 */
public class DefinitionsPanel extends FileHandlerPanel<DefinitionFile> {
  private final static long serialVersionUID = -3341148354977180908L;

  private DefinitionManager definitionManager;

  private PackageManager packageManager;

  private JButton buttonPutAllInCache;

  private JButton buttonClearCache;

  private JButton buttonConvert;

  private JButton buttonExport;

  /**
   * Constructor
   *
   */
  public DefinitionsPanel(DefinitionManager definitionManager, PackageManager packageManager) {
    super(new DefinitionFileTableModel(definitionManager));

    this.definitionManager = definitionManager;
    this.packageManager = packageManager;

    // The listener is registered before build(), so a notification arriving in between would run
    // while the buttons are still null.
    definitionManager.addListener(new DefinitionModelObjectListener());

    build();

    // The cache, convert and export buttons are only added to the panel in debug mode. They are
    // still created and given focus order in every mode.
    if (Config.isDebug()) {
      addButton(buttonPutAllInCache);
      // The enabled states set here match the table contents at construction time. After that, the
      // selection listener in build() keeps them up to date.
      buttonPutAllInCache.setEnabled(getTable().getRowCount() > 0);
      addButton(buttonClearCache);
      addButton(buttonConvert);
      buttonConvert.setEnabled(false);
      addButton(buttonExport);
      buttonExport.setEnabled(false);
    }

  }

  /**
   * Builds the gui.
   * Registers listener for table row selection change and creates the buttons used for operations
   *
   */
  private void build() {
    getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        buttonPutAllInCache.setEnabled(getTable().getRowCount() > 0);
        // Convert and export act on getSelectedRow(), so they are only enabled when exactly one
        // row is selected.
        buttonConvert.setEnabled(getTable().getSelectedRowCount() == 1);
        buttonExport.setEnabled(getTable().getSelectedRowCount() == 1);
      }
    });

    // Parameter version and revision are sorted as numbers rather than as text.
    setColumnComparator(1, TableSorter.DOUBLE_COMPARATOR);
    setColumnComparator(2, TableSorter.DOUBLE_COMPARATOR);

    DefinitionsPanel.ButtonListener buttonListener = new DefinitionsPanel.ButtonListener();

    buttonPutAllInCache = new JButton("Cache all");
    buttonPutAllInCache.addActionListener(buttonListener);
    buttonPutAllInCache.setMnemonic(KeyEvent.VK_C);

    buttonClearCache = new JButton("Clear cache");
    buttonClearCache.addActionListener(buttonListener);
    buttonClearCache.setMnemonic(KeyEvent.VK_L);

    buttonConvert = new JButton("Convert");
    buttonConvert.addActionListener(buttonListener);

    buttonExport = new JButton("Export");
    buttonExport.addActionListener(buttonListener);
    buttonExport.setMnemonic(KeyEvent.VK_E);

    getFocusTraversal().addNextComponent(buttonPutAllInCache);
    getFocusTraversal().addNextComponent(buttonClearCache);
    getFocusTraversal().addNextComponent(buttonConvert);
    getFocusTraversal().addNextComponent(buttonExport);
  }

  /**
   * Adds definition from local file
   * 
   * @return the transaction used when importing
   * 
   * @see com.ralvenex.pdmgui.presentation.filehandling.FileHandlerPanel#addItems()
   */
  protected Transaction<File[]> addItems() {
    return FileImportDialog.importDefinitionFiles(this, definitionManager, packageManager);
  }

  /**
   * Deletes the definition from the manager
   * 
   * @param definition Definition to delete
   * @return the transaction used when deleting
   * 
   * @see com.ralvenex.pdmgui.presentation.filehandling.FileHandlerPanel#deleteItem(java.lang.Object)
   */
  @Override
  protected Transaction<Object> deleteItem(DefinitionFile definition) {
    // A definition is identified by its device type and parameter version together.
    return definitionManager.removeDefinition(definition.getDeviceType(), definition.getParameterVersion());
  }

  /**
   * Determines if a definition can be deleted.
   * 
   * @param definition Definition to delete
   * @return if the definition can be deleted
   * @see com.ralvenex.pdmgui.presentation.filehandling.FileHandlerPanel#canDeleteItem(java.lang.Object)
   */
  @Override
  protected boolean canDeleteItem(DefinitionFile definition) {
    if (Config.isDebug()) {
      return true;
    }

    // Outside debug mode, definitions with a hash parameter version cannot be deleted.
    if (ParameterVersion.isHash(definition.getParameterVersion())) {
      return false;
    }

    return true;
  }

  /**
   * Load definitions into the cache
   *
   */
  private void cacheAllDefinitions() {

    // The item list is read before the cache is cleared. Each getParameterDefinition call then
    // loads one definition back into the cache.
    DefinitionFile[] definitions = definitionManager.getItems();
    definitionManager.clearCache();

    // Retrieve definitions in order to cache them
    for (DefinitionFile definition : definitions) {
      definitionManager.getParameterDefinition(definition.getDeviceType(), definition.getParameterVersion());
    }

  }

  /**
   * Handles the cache, convert and export buttons
   *
   */
  private class ButtonListener implements ActionListener {
    /**
     * Called when an action, eg button press, occurs
     *
     * @param e Event describing the action
     */
    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == buttonPutAllInCache) {
        cacheAllDefinitions();
      } else if (e.getSource() == buttonClearCache) {
        definitionManager.clearCache();
      } else if (e.getSource() == buttonConvert) {
        DefinitionFile selected = getObjectAtRow(getTable().getSelectedRow());
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Convert definition file");
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);
        if (fileChooser.showSaveDialog(DefinitionsPanel.this) == JFileChooser.APPROVE_OPTION) {
          File newFile = fileChooser.getSelectedFile();
          // Convert writes to the chosen path off the event thread, where export waits for the
          // definition. No result is reported to the user.
          Tools.createAndStartDaemonThread(() -> definitionManager.export(selected.getDeviceType(),
              selected.getParameterVersion(), newFile.getPath()), "ConvertDefinitionThread");
        }
      } else if (e.getSource() == buttonExport) {
        DefinitionFile selected = getObjectAtRow(getTable().getSelectedRow());
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Export definition file");
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);
        // The save dialog is pre-filled with the definition's own file name.
        fileChooser.setSelectedFile(new File(selected.getFilename()));
        if (fileChooser.showSaveDialog(DefinitionsPanel.this) == JFileChooser.APPROVE_OPTION) {
          File file = fileChooser.getSelectedFile();
          if (file == null) {
            return;
          }

          if (file.isDirectory()) {
            JOptionPane.showMessageDialog(DefinitionsPanel.this, "Selected object is a directory.");
            return;
          }
          final Transaction<Object> transaction = definitionManager.exportDefinitionFile(selected.getDeviceType(),
              selected.getParameterVersion(), file);
          transaction.addListener(new ModelObjectListener() {
            public void modelObjectChanged(ModelObject source, Object oldValue, Object newValue) {
              // The dialog reads status from the captured transaction, not from the source
              // argument. Only the final statuses show a message.
              switch (transaction.getStatus()) {
              case DONE:
                JOptionPane.showMessageDialog(DefinitionsPanel.this, "Export successfully completed");
                break;
              case ERROR:
              case TIMEOUT:
                JOptionPane.showMessageDialog(DefinitionsPanel.this, "Errors occured during export: "
                    + transaction.getErrorMessage());
                break;
              default:
                break;
              }
            }
          });
        }
      }
    }
  }

  /**
   * Listens to the definition manager. Information messages are shown in a balloon tip,
   * other changes update the table.
   *
   */
  private class DefinitionModelObjectListener implements ModelObjectListener {
    BalloonTip balloonTip = null;

    /**
     * Fired when state of model object is changed.
     *
     * @param source Original event object
     * @param obj Instance that has changed
     * @param notification Info about change
     *
     * @see com.ralvenex.pdmgui.model.ModelObjectListener#modelObjectChanged(com.ralvenex.pdmgui.model.ModelObject, java.lang.Object,
     *      java.lang.Object)
     */
    public void modelObjectChanged(ModelObject source, Object obj, Object notification) {
      // When a information message is displayed, put it in a balloon tip.
      DefinitionFile defFile = null;
      int code = -1;
      // Only a DefinitionFile together with an Integer code counts as an information message. Any
      // other change just refreshes the table.
      if (obj instanceof DefinitionFile && notification instanceof Integer) {
        defFile = (DefinitionFile) obj;
        code = ((Integer) notification).intValue();
        String text = "";
        switch (code) {
        // Code 250 means updated, 251 already present, and 450 the file already exists. Other
        // codes are ignored and do not refresh the table.
        case DefinitionManager.StatusConstants.REVISION_UPDATED:
          text = Translator.translate(TranslationId.DEF_PNL_UPDATED_1) + " " + defFile.getParameterVersion() + " "
              + Translator.translate(TranslationId.DEF_PNL_UPDATED_2) + " " + defFile.getDeviceType() + " "
              + Translator.translate(TranslationId.DEF_PNL_UPDATED_3);
          break;
        case DefinitionManager.StatusConstants.NEWER_FILE_ALREADY_IMPORTED:
          text = Translator.translate(TranslationId.DEF_PNL_ALREADY_1) + " " + defFile.getParameterVersion() + " "
              + Translator.translate(TranslationId.DEF_PNL_ALREADY_2) + " " + defFile.getDeviceType() + " "
              + Translator.translate(TranslationId.DEF_PNL_ALREADY_3);
          break;
        case DefinitionManager.StatusConstants.FILE_EXISTS:
          text = Translator.translate(TranslationId.DEF_PNL_EXISTS_1) + " " + defFile.getFilename() + " "
              + Translator.translate(TranslationId.DEF_PNL_EXISTS_2);
          break;
        default:
          return;
        }

        // Create balloon tip if it is the first time and show/update it
        if (balloonTip == null) {
          balloonTip = BalloonTip.createRoundedBalloonTip(getImportButton(), BalloonTip.Alignment.RIGHT_ALIGNED_BELOW,
              Color.BLACK, new Color(255, 255, 225), 10, 15, 20, 7, 7, true);
          balloonTip.enableFader(true);
        }
        balloonTip.setText(text);
        balloonTip.setVisible(true);
      }
      // Just notify manager model that data has changed
      else {
        modelUpdated();
      }
    }
  }

  /**
   * Returns the definitions to present.
   *
   * @return the definitions
   *
   * @see com.ralvenex.pdmgui.presentation.filehandling.FileHandlerPanel#getItems()
   */
  @Override
  protected DefinitionFile[] getItems() {
    return definitionManager.getPresentationItems();
  }
}

package com.ralvenex.pdmgui.presentation.filehandling;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ImportableFile;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTextFieldLimiter;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Base class for panels used for selecting files to export.
 * Handles both files stored in file library and files that should
 * be exported from URL.  
 * 
 */
public abstract class FileSelectionPanel<T> extends JPanel {
  private static final long serialVersionUID = -6064421138025096110L;
  private static final String DEVICE_TYPE = Translator.translate(TranslationId.FILE_SEL_PNL_DEVICE_TYPE);
  private static final String IMPORTED = Translator.translate(TranslationId.FILE_SEL_PNL_IMPORTED);

  private JRadioButton importedFilesRadioBtn;
  private JRadioButton urlRadioButton;
  private Device devices[];
  protected JComboBox importedFilesCombo;
  private JButton importButton;
  protected Transaction<File[]> importTransaction;
  private JTextField urlTextField, deviceTypeField;
  protected FocusTraversal focusTraversal;

  /**
   * Constructor
   * 
   * @param devices Compatible devices to display in dialog
   */
  public FileSelectionPanel(Device[] devices) {
    this.devices = devices;
    // build() runs inside the constructor, so subclass fields are not yet initialised when build()
    // and its overrides run. The devices field is set first because getDeviceTypes() reads it
    // during build().
    build();
  }

  /**
   * Returns all files to show in combo box.
   * 
   * @return all files to show in combo box.
   */
  protected abstract T[] getFiles();

  /**
   * Returns the transaction instance to use while importing.
   * 
   * @return the transaction instance to use while importing.
   */
  protected abstract Transaction<File[]> getImportTransaction();

  /**
   * Builds the panel.
   */
  protected void build() {
    // Focus traversal class. Set correct traversal order for relevant components
    focusTraversal = new FocusTraversal();

    setLayout(new GridBagLayout());
    add(new JLabel(DEVICE_TYPE), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(8, 8, 0, 0), 0, 0));
    deviceTypeField = new JTextField(getDeviceTypes(), 50);
    deviceTypeField.setEditable(false);
    add(deviceTypeField, new GridBagConstraints(1, 0, 0, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(8, 5, 0, 8), 0, 0));
    add(new JLabel(IMPORTED), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(10, 8, 0, 0), 0, 0));
    RadioButtonListener radioButtonListener = new RadioButtonListener();
    ButtonGroup radioButtonGroup = new ButtonGroup();

    importedFilesRadioBtn = new JRadioButton(Translator.translate(TranslationId.FILE_SEL_PNL_AVAILABLE_FILES));
    importedFilesRadioBtn.setIconTextGap(10);
    importedFilesRadioBtn.setMnemonic(KeyEvent.VK_A);
    importedFilesRadioBtn.setSelected(true);
    importedFilesRadioBtn.setHorizontalTextPosition(SwingConstants.RIGHT);
    importedFilesRadioBtn.addActionListener(radioButtonListener);
    add(importedFilesRadioBtn, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
    importedFilesCombo = new JComboBox();
    importedFilesCombo.setMinimumSize(new Dimension(100, 20));
    add(importedFilesCombo, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 8), 0, 0));
    importButton = new JButton(Translator.translate(TranslationId.FILE_SEL_PNL_IMPORT));
    importButton.setMnemonic(KeyEvent.VK_I);
    add(importButton, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(10, 5, 0, 8), 0, 0));
    importButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Each click fetches a fresh transaction and attaches a new listener. The listener starts
        // the wait dialog on its own thread as soon as it is constructed.
        importTransaction = getImportTransaction();
        importTransaction.addListener(new ImportListenerThread());
      }
    });

    urlRadioButton = new JRadioButton(Translator.translate(TranslationId.FILE_SEL_PNL_ENTER_URL));
    urlRadioButton.setIconTextGap(10);
    urlRadioButton.setMnemonic(KeyEvent.VK_E);
    urlRadioButton.setHorizontalTextPosition(SwingConstants.RIGHT);
    urlRadioButton.addActionListener(radioButtonListener);

    // Add radio buttons to the button group
    radioButtonGroup.add(importedFilesRadioBtn);
    radioButtonGroup.add(urlRadioButton);

    urlTextField = new JTextField(15);
    // The URL is capped at 255 characters by the document limiter, which replaces the default
    // document.
    urlTextField.setDocument(new PdmTextFieldLimiter(255));
    urlTextField.setFont(new Font("Arial", Font.PLAIN, 11));
    urlTextField.addKeyListener(new SwTextFieldListener());
    // The URL row is only added to the layout when SYSPDM is set. Otherwise urlRadioButton and
    // urlTextField exist but are never shown, and setSelectedItem falls back to the combo.
    if (Config.isSet(SystemSetting.SYSPDM)) {
      add(urlRadioButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(5, 5, 0, 0), 0, 0));
      add(urlTextField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
          new Insets(5, 5, 0, 8), 0, 0));
    }

    // Set the traversal order for the focusTraversal. Last added is returned to first
    // in the component list if tab is pressed
    focusTraversal.addNextComponent(importedFilesRadioBtn);
    focusTraversal.addNextComponent(importedFilesCombo);
    focusTraversal.addNextComponent(importButton);
    focusTraversal.addNextComponent(urlRadioButton);
    focusTraversal.addNextComponent(importedFilesRadioBtn);
  }

  /**
   * Selects the item with the given name in the combobox or
   * enters the given name in the URL field. The selection button
   * will be selected to match what part the given name is set in.
   * 
   * @param name Name of the item that should be selected by default
   * @param allowUrl Should the name be used to set URL
   */
  public void setSelectedItem(String name, boolean allowUrl) {
    // The URL path also needs SYSPDM, because the URL controls are not on screen without it.
    if (allowUrl && Config.isSet(SystemSetting.SYSPDM)) {
      urlRadioButton.setSelected(true);
      urlTextField.setText(name);
      // Ensure selected combo box item is not enabled
      importedFilesCombo.setEnabled(false);
    } else { // URL not allowed or not supported, select from the imported files
      importedFilesRadioBtn.setSelected(true);
      urlTextField.setEnabled(false);
      // Matching is by toString(), so an item whose text equals name is selected. If no item
      // matches, the current selection is kept.
      for (int i = 0; i < importedFilesCombo.getItemCount(); i++)
        if (importedFilesCombo.getItemAt(i).toString().equals(name)) {
          importedFilesCombo.setSelectedIndex(i);
          break;
        }
    }
  }

  /**
   * Returns if the user has choosen to export from an URL.
   * 
   * @return if the user has choosen to export from an URL.
   */
  public boolean isUrlButtonSelected() {
    return urlRadioButton.isSelected();
  }

  /**
   * Returns if the user has choosen to export from file library.
   * 
   * @return if the user has choosen to export from file library.
   */
  public boolean isImportedFilesButtonSelected() {
    return importedFilesRadioBtn.isSelected();
  }

  /**
   * Returns the entered URL. It is always returned, even if not
   * selected in dialog.
   * 
   * @return the entered URL. 
   */
  public String getUrl() {
    return urlTextField.getText();
  }

  /**
   * Returns the selected file. It is always returned, even if not 
   * selected in dialog.
   * 
   * @return the selected file
   */
  @SuppressWarnings("unchecked")
  public T getSelectedItem() {
    return (T) importedFilesCombo.getSelectedItem();
  }

  /**
   * Returns the focus traversal. Sorted as:
   * Imported files radio button -> combo box -> import button -> URL radio button -> imported files radio button
   * 
   * @return the focus traversal.
   */
  public FocusTraversal getFocusTraversal() {
    return focusTraversal;
  }

  /**
   * Get all device types that should be displayed.
   * 
   * @return all device types that should be displayed.
   */
  private String getDeviceTypes() {
    // A HashSet drops duplicate device types, so the order of the joined string is not defined.
    // For example, devices of types A, B, A give "A, B" or "B, A". A null array gives an empty
    // string.
    Set deviceTypes = new HashSet();
    if (devices == null) {
      return "";
    }
    for (Device device : devices) {
      String deviceType = device.getDeviceType();
      deviceTypes.add(deviceType);
    }
    StringBuffer buffer = new StringBuffer();
    for (Iterator iterator = deviceTypes.iterator(); iterator.hasNext();) {
      buffer.append((String) iterator.next());
      if (iterator.hasNext()) {
        buffer.append(", ");
      }
    }
    return buffer.toString();
  }

  /**
   * Updates the list of available files.
   * The selected file is preserved.
   */
  protected void updateFiles() {
    // The old selection is remembered before the items are cleared. The combo is then reselected
    // to it, so the selection survives as long as an equal item still exists.
    Object selected = importedFilesCombo.getSelectedItem();
    importedFilesCombo.removeAllItems();
    for (Object f : getFiles()) {
      importedFilesCombo.addItem(f);
      if (selected != null && selected.equals(f)) {
        selected = f;
      }
    }
    importedFilesCombo.setSelectedItem(selected);
    boolean hasFiles = importedFilesCombo.getItemCount() != 0;
    // With no files, the imported-files button is deselected and disabled. Because the two buttons
    // share a ButtonGroup, this can leave neither button selected.
    importedFilesRadioBtn.setSelected(hasFiles && importedFilesRadioBtn.isSelected());
    importedFilesRadioBtn.setEnabled(hasFiles);
    importedFilesCombo.setEnabled(hasFiles && importedFilesRadioBtn.isSelected());
  }

  /**
   * Listener class for the text field of URL-radio button. Enables the radio button
   * when tha user enters a character in the field.
   * 
   */
  private final class SwTextFieldListener implements KeyListener {

    /** 
     * Keyboard event listener. Invoked whenever any key on the keyboard is pressed. Method invokes the
     * click function on URL radio button whenever the radio button is not selected.
     * 
     * @param event Class describing components keyboard state.
     */
    public void keyPressed(KeyEvent event) {
      // Any key press in the URL field selects the URL radio button. doClick() is used rather than
      // setSelected() so that RadioButtonListener runs and enables or disables the fields.
      if (!urlRadioButton.isSelected())
        urlRadioButton.doClick();
    }

    /**
     * Not used.
     */
    public void keyTyped(KeyEvent event) {
    }

    /**
     * Not used.
     */
    public void keyReleased(KeyEvent event) {
    }

  }

  /**
   * Listener class for the radio buttons in panel.
   * 
   */
  private class RadioButtonListener implements ActionListener {

    /**
     * Invoked when user has clicked a button.
     * 
     * @param event Class describing components mouse state.
     */
    public void actionPerformed(ActionEvent event) {
      updateRadioButtonSelection();
    }

    /**
     * Updates the active state of different fields based on which 
     * radiobutton that is currently marked as active.
     * 
     */
    private void updateRadioButtonSelection() {
      urlTextField.setEnabled(urlRadioButton.isSelected());
      // The combo is only enabled while its radio button is selected and it holds at least one
      // item. This matches the rule in updateFiles().
      importedFilesCombo.setEnabled(importedFilesRadioBtn.isSelected() && importedFilesCombo.getItemCount() != 0);
    }
  }

  /**
   * Listens to the import transaction and shows a wait dialog while it is running.
   * When the import is finished the available files are updated, and if exactly one
   * file was imported it is selected in the combo box.
   */
  private class ImportListenerThread implements ModelObjectListener {
    PdmDialog dialog;
    Transaction.Status status = Transaction.Status.WORKING;

    public ImportListenerThread() {
      // The dialog is shown on the event thread, where its modal loop goes on serving events. If the
      // transaction has already left WORKING when this runs, no dialog is created.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          if (importTransaction.getStatus() == Transaction.Status.WORKING) {
            dialog = new ImportWaitDialog(FileSelectionPanel.this);
            dialog.showDialog();
          }
        }

      });
    }

    /**
     * Handles the import process of the selected files.
     * @see com.ralvenex.pdmgui.model.ModelObjectListener#modelObjectChanged(com.ralvenex.pdmgui.model.ModelObject, java.lang.Object, java.lang.Object)
     */
    @SuppressWarnings("unchecked")
    public void modelObjectChanged(ModelObject source, Object oldValue, Object newValue) {
      if (source instanceof Transaction<?>) {
        Transaction<File[]> transaction = (Transaction<File[]>) source;
        // The status is stored first so that the wait thread skips opening its dialog if it has
        // not started yet.
        this.status = transaction.getStatus();
        String error = null;
        switch (status) {
        // ERROR and TIMEOUT show a message and then fall through into the DONE cleanup, so every
        // final status closes the dialog and refreshes the list. Other statuses do nothing.
        case ERROR:
        case TIMEOUT:
          error = Translator.translate(TranslationId.FILE_SEL_PNL_IMPORT_ERROR);
          JOptionPane.showMessageDialog(FileSelectionPanel.this, error);
          // @fallthrough@
        case DONE:
          // Closed on the event thread after the showing above, which then either skipped the
          // dialog or is in its modal loop.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              if (dialog != null) {
                dialog.closeDialog();
              }
            }
          });
          // The listener removes itself so later status changes from the same transaction are
          // ignored.
          transaction.removeListener(this);
          updateFiles();

          // If only one file was imported, highlight it.
          if (transaction.getData() != null && transaction.getData().length == 1 && importedFilesCombo.isEnabled()) {
            for (int i = 0; i < importedFilesCombo.getItemCount(); ++i) {
              if (((ImportableFile) importedFilesCombo.getItemAt(i)).getFilename().equals(transaction.getData()[0].getName())) {
                importedFilesCombo.setSelectedIndex(i);
                break;
              }
            }
          }
          break;
        }
      }
    }
  }
}

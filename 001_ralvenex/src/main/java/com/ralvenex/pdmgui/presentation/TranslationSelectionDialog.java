/*
 * Lets the user pick the interface language from the built-in language plus those the translation
 * manager reports, and import or delete translations. The combo box fills asynchronously: the
 * built-in entry goes in at once, and a listener on the manager's transaction appends a separator
 * entry and the other languages when the transaction completes. The panel is built lazily in
 * getPanel, selection changes toggle OK and Delete, and a keyboard listener steps past the
 * separator. On OK, doApply stores the choice in the user settings, tells the user when it differs
 * from the active language, and exports that translation to the cache.
 */
package com.ralvenex.pdmgui.presentation;

import static com.ralvenex.util.translation.TranslationId.*;
import static com.ralvenex.util.translation.Translator.translate;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.translation.TranslationManager;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;
import com.ralvenex.pdmgui.presentation.filehandling.ImportWaitDialog;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

public class TranslationSelectionDialog extends PdmDialog {

    private static final long serialVersionUID = 2104240445670110287L;
    private static Logger logger = Logger.getLogger(TranslationSelectionDialog.class.getName());

    /**
     * Arrow-key direction recorded by BlockComboBoxListener.keyPressed and used to decide which
     * way to step off the separator entry.
     */
    private enum ComboDirection {
        UP, DOWN, UNSPECIFIED;
    }

    /**
     * Resolved once when the class is initialised, so the window title and the panel border use
     * the language active at that point.
     */
    private static final String TITLE = Translator.translate(TRANS_SEL_LANG_SEL_TITLE);

    private TranslationManager translationManager;
    private JPanel panel;

    private JLabel labelLanguageSelection;
    private JComboBox comboBoxLanguageSelection;

    /**
     * Created in build; until then getFocusTraversal returns null.
     */
    private FocusTraversal focusTraversal;

    private JButton buttonDelete;

    private JButton buttonImport;

    /**
     * The language list request is started here, right after the manager it goes through is
     * stored.
     */
    TranslationSelectionDialog(final Component dialogParent, TranslationManager translationManager) {
        super(dialogParent, TITLE, true);
        this.translationManager = translationManager;
        refreshLangaugesComboBox();
    }

    /**
     * Lays out a three-column grid: row 0 holds the label and Import button, row 1 the language
     * label, combo box and Delete button; only the row-1 label and combo box have horizontal
     * weight, so they absorb extra width.
     */
    private void build() {
        panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(TITLE));

        ButtonListener buttonListener = new ButtonListener();

        buttonImport = new JButton(translate(TRANS_SEL_LANG_BTN_IMPORT));
        buttonImport.setMnemonic(KeyEvent.VK_I);
        buttonImport.addActionListener(buttonListener);

        panel.add(new JLabel(translate(TRANS_SEL_LANG_LABEL_NEW)), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        panel.add(buttonImport, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));

        labelLanguageSelection = new JLabel(translate(TRANS_SEL_LANG_SEL_MESSAGE));
        panel.add(labelLanguageSelection, new GridBagConstraints(0, 1, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0));

        comboBoxLanguageSelection = new JComboBox();
        comboBoxLanguageSelection.setRenderer(new BlockComboBoxRenderer());

        // skips the separator entry when navigating with the arrow keys
        BlockComboBoxListener comboBoxListener = new BlockComboBoxListener(comboBoxLanguageSelection);
        comboBoxLanguageSelection.addKeyListener(comboBoxListener);
        comboBoxLanguageSelection.addActionListener(comboBoxListener);
        
        panel.add(comboBoxLanguageSelection, new GridBagConstraints(1, 1, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0));

        labelLanguageSelection.setDisplayedMnemonic(KeyEvent.VK_A);
        labelLanguageSelection.setLabelFor(comboBoxLanguageSelection);

        focusTraversal = new FocusTraversal();
        focusTraversal.addNextComponent(comboBoxLanguageSelection);

        buttonDelete = new JButton(translate(TRANS_SEL_LANG_BTN_DELETE));
        buttonDelete.setMnemonic(KeyEvent.VK_D);
        buttonDelete.addActionListener(buttonListener);
        // Starts disabled; the item listener below enables it once a deletable language is
        // selected.
        buttonDelete.setEnabled(false);

        panel.add(buttonDelete, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,
                5, 5, 5), 0, 0));

        // OK is added with false as its second argument and is later toggled by the item listener,
        // depending on whether anything is selected.
        addDialogButton(DialogButton.OK, false);
        addDialogButton(DialogButton.CANCEL);

        comboBoxLanguageSelection.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                enableDialogButton(DialogButton.OK, comboBoxLanguageSelection.getSelectedItem() != null);

                //disable delete button for built in translation
                ComboBoxItem<String> item = (ComboBoxItem<String>) comboBoxLanguageSelection.getSelectedItem();
                // The null check covers the moment removeAllItems leaves nothing selected during a
                // refresh.
                buttonDelete.setEnabled(item != null && !(item.getData().equals(Translator.getBuiltInLanguage())));
            }
        });

        setResizable(false);
    }

    /**
     * Clears the list and re-adds the built-in language first, so it stays at index 0 and the
     * combo box is never empty after a refresh; the other languages arrive only when the
     * transaction's listener sees DONE. Called at construction and after a successful import or
     * delete.
     */
    private void refreshLangaugesComboBox() {
        comboBoxLanguageSelection.removeAllItems();
        comboBoxLanguageSelection.addItem(createComboBoxItem(Translator.getBuiltInLanguage()));
        
        final Transaction transaction = translationManager.getAvailableLanguages();
        transaction.addListener(new ModelObjectListener() {            
            public void modelObjectChanged(ModelObject modelObject, Object oldValue, Object newValue) {
                switch (transaction.getStatus()) {
                case DONE:
                    // The separator goes in only when there is at least one extra language, so an
                    // empty result leaves just the built-in entry.
                    if (((String[]) transaction.getData()).length > 0) {
                        comboBoxLanguageSelection.addItem(new ComboBoxItem<String>("SEPARATOR"));
                    }
                    String current = Translator.getActiveLanguage();
                    String selected = UserSettings.getInstance().getString("com.ralvenex.pdmgui.translation.translator.selectedLanguage");
                    // Set when the saved selected language is matched; once set, a later match on
                    // the active language no longer changes the selection.
                    boolean foundCurrent = false;
                    
                    // Example: data {de, fr}, active fr, saved de: de matches the saved setting,
                    // sets the flag and is selected; fr matches the active language but the flag
                    // blocks it, so de stays selected. With saved fr and active de, de is selected
                    // first and then fr replaces it.
                    for (String lang : (String[]) transaction.getData()) {
                        ComboBoxItem<String> item = createComboBoxItem(lang);
                        comboBoxLanguageSelection.addItem(item);
                        
                        // compare each language to the current language in use
                        if (lang.equals(current) && !foundCurrent) {
                            comboBoxLanguageSelection.setSelectedItem(item);
                        }
                        else if (lang.equals(selected)){
                            foundCurrent = true;
                            comboBoxLanguageSelection.setSelectedItem(item);
                        }
                    }
                    updateContentPane();
                    break;
                // On failure only the built-in entry remains; the pane is still updated so the
                // dialog fits that content.
                case ERROR:
                case TIMEOUT:
                    logger.severe("Unable to load translations list from server");
                    updateContentPane();
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Labels an entry with a current suffix when it is the active language, otherwise with a
     * selected suffix when it matches the saved setting; the current check wins if both match. The
     * item's data stays the plain language string.
     */
    private ComboBoxItem<String> createComboBoxItem(String lang) {
        String current = Translator.getActiveLanguage();
        String selected = UserSettings.getInstance().getString("com.ralvenex.pdmgui.translation.translator.selectedLanguage");
        if (lang.equals(current)) {
            return new ComboBoxItem<String>(lang, lang + " " + translate(TRANS_SEL_LANG_ITEM_CURRENT));
        }
        else if (lang.equals(selected)) {
            return new ComboBoxItem<String>(lang, lang + " " + translate(TRANS_SEL_LANG_ITEM_SELECTED));
        }
        else {
            return new ComboBoxItem<String>(lang);
        }
    }

    /**
     * Because refresh always adds the built-in entry first, the count is at least one whenever
     * this runs after a refresh.
     */
    private void updateContentPane() {
        comboBoxLanguageSelection.setEnabled(comboBoxLanguageSelection.getItemCount() > 0);
        repack();
    }

    /**
     * Runs on OK: saves the chosen language under the same settings key that refresh and
     * createComboBoxItem read, shows a message when it is not the active language, then exports it
     * to the cache and closes.
     */
    @Override
    protected void doApply() {
        ComboBoxItem<String> item = (ComboBoxItem<String>) comboBoxLanguageSelection.getSelectedItem();
        // The separator entry carries "SEPARATOR" as data, so it is checked for separately below.
        String selectedLanguage = item.getData();
        // An empty selection or the separator closes the dialog without touching the stored
        // setting or the cache.
        if (selectedLanguage == null || selectedLanguage.isEmpty()
                || BlockComboBoxRenderer.SEPARATOR.equals(selectedLanguage)) {
            closeDialog();
            return;
        }

        UserSettings.getInstance().setString("com.ralvenex.pdmgui.translation.translator.selectedLanguage", selectedLanguage);
        if (!selectedLanguage.equals(Translator.getActiveLanguage()) && !selectedLanguage.equals(item)) {
        	JOptionPane.showMessageDialog(panel, translate(TRANS_SEL_LANG_RESET_1));
        }

        translationManager.exportTranslationToCache(selectedLanguage);
        closeDialog();
    }

    /**
     * Closing needs no cleanup here.
     */
    @Override
    protected void doClose() {

    }

    @Override
    protected FocusTraversal getFocusTraversal() {
   
        return focusTraversal;
    }

    /**
     * The panel and all its widgets are created on the first call, so fields such as
     * comboBoxLanguageSelection and buttonDelete stay null until then.
     */
    @Override
    protected JPanel getPanel() {
       
        if (panel == null) {
            build();
        }
        return panel;
    }

    @Override
    protected boolean hasValidInput() {

        // Any selected entry counts as valid input, including the separator, which doApply handles
        // by just closing.
        return comboBoxLanguageSelection.getSelectedItem() != null;
    }

    /**
     * Shared by the Import and Delete buttons; dispatches on the event source.
     */
    private class ButtonListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == buttonImport) {
                importTranslation();
            }

            else if (e.getSource() == buttonDelete) {
                deleteTranslation();
            }
        }

    }

    /**
     * Lets the user pick translation files through FileImportDialog; a transaction without data
     * ends here with nothing shown.
     */
    private void importTranslation() {
        Transaction transaction = FileImportDialog.importTranslationFiles(panel, translationManager);
        
        if (transaction.getData() == null) {
            return;
        }

        
        // A wait dialog stays up until the import transaction reports DONE, ERROR or TIMEOUT; the
        // listener is registered before showDialog so that those statuses close it.
        final ImportWaitDialog dialog = new ImportWaitDialog(panel);
        transaction.addListener(new ModelObjectListener() {
            public void modelObjectChanged(ModelObject modelObject, Object oldValue, Object newValue) {
                switch (transaction.getStatus()) {
                case DONE:
                    // Reload language list
                    refreshLangaugesComboBox();
                    dialog.closeDialog();
                    break;
                case ERROR:
                case TIMEOUT:
                    dialog.closeDialog();
                    JOptionPane.showMessageDialog(panel, translate(TRANS_SEL_LANG_IMPORT_ERROR));
                    break;
                }

            }
        });
        dialog.showDialog();
    }

    /**
     * Asks the manager to delete the selected language, then reloads the list on DONE or shows an
     * error message on ERROR or TIMEOUT. Delete is only enabled for a non-null, non-built-in
     * selection.
     */
    private void deleteTranslation() {
       
        ComboBoxItem<String> item = (ComboBoxItem<String>) comboBoxLanguageSelection.getSelectedItem();
        String selectedLanguage = item.getData();
        Transaction transaction = translationManager.deleteTranslation(selectedLanguage);
        transaction.addListener(new ModelObjectListener() {
            
            public void modelObjectChanged(ModelObject modelObject, Object oldValue, Object newValue) {
                switch (transaction.getStatus()) {
                case DONE:
                    refreshLangaugesComboBox();
                    break;
                case ERROR:
                case TIMEOUT:
                    JOptionPane.showMessageDialog(panel, translate(TRANS_SEL_LANG_DEL_ERROR));
                    break;
                }                
            }
        });
    }

    /**
     * Draws a cell as one shared horizontal JSeparator when the value's string form is
     * "SEPARATOR"; otherwise it draws this opaque label with the list's font and its selection or
     * normal colours.
     */
    private class BlockComboBoxRenderer extends JLabel implements ListCellRenderer {

        private static final long serialVersionUID = -1483670085370781840L;
        private static final String SEPARATOR = "SEPARATOR";
        private JSeparator separator;

        public BlockComboBoxRenderer() {
            setOpaque(true);
            setBorder(new EmptyBorder(1, 1, 1, 1));
            separator = new JSeparator(JSeparator.HORIZONTAL);
        }

        @SuppressWarnings("rawtypes")
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // A null value, such as when the combo box is empty, renders as blank text.
            String str = (value == null) ? "" : value.toString();
            if (SEPARATOR.equals(str)) {
                return separator;
            } else {
                if (isSelected) {
                    setBackground(list.getSelectionBackground());
                    setForeground(list.getSelectionForeground());
                } else {
                    setBackground(list.getBackground());
                    setForeground(list.getForeground());
                }
                setFont(list.getFont());
                setText(str);
                return this;
            }
        }
    }

    /**
     * Attached to the combo box as both key and action listener: keyPressed records which arrow
     * key was pressed, and actionPerformed uses that to move the selection off the separator
     * entry.
     */
    @SuppressWarnings("unchecked")
    private class BlockComboBoxListener implements ActionListener, KeyListener {
        private JComboBox combo;
        private ComboDirection direction;

        BlockComboBoxListener(JComboBox combo) {
            this.combo = combo;
            direction = ComboDirection.UNSPECIFIED;
        }

        /**
         * Example: with built-in at 0, separator at 1 and de at 2, Down from 0 selects index 1,
         * DOWN moves the index to 2 and de is selected; Up from 2 lands on 1 and moves to 0. With
         * no direction the index stays 1, that item is the separator itself, and the selection is
         * left as it is.
         */
        public void actionPerformed(ActionEvent event) {       
            ComboBoxItem<String> selectedItem = (ComboBoxItem<String>) combo.getSelectedItem();
            int index = combo.getSelectedIndex();

            // find the direction the item should scroll to
            switch (direction) {
            case UP:
                index -= 1;
                break;
            case DOWN:
                index += 1;
                break;
            }

            ComboBoxItem<String> item = (ComboBoxItem<String>) combo.getItemAt(index);
            // if the item is the separator pass over it to the next one
            if (selectedItem != null && BlockComboBoxRenderer.SEPARATOR == selectedItem.getData()) {
                if (index < combo.getItemCount() && item.getData() != BlockComboBoxRenderer.SEPARATOR) {

                    // can increment deeper into list
                    combo.setSelectedItem(item);
                }
            }
        }

        /**
         * Any key other than up or down clears the direction, so a selection change caused by that
         * key does not step.
         */
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_UP) {
                direction = ComboDirection.UP;
            } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                direction = ComboDirection.DOWN;
            } else {
                direction = ComboDirection.UNSPECIFIED;
            }
        }

        /**
         * Only key presses matter; releases and typed keys are ignored.
         */
        public void keyReleased(KeyEvent keyevent) {
        }

        public void keyTyped(KeyEvent keyevent) {
        }
    }
}

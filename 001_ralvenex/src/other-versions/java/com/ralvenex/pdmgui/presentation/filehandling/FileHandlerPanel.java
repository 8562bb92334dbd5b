package com.ralvenex.pdmgui.presentation.filehandling;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.gui.GrayWhiteTable;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.presentation.PdmTableModel;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;

/**
 * Provides a template for handler of a specific object type. This class is
 * meant to be abstract and must be implemented for specific data.
 *
 * @param <T> the type of objects handled by this panel
 */
public abstract class FileHandlerPanel<T> extends JPanel {
    private static final long serialVersionUID = -4741201839011886214L;
    private FocusTraversal focusTraversal;
    private PdmTableModel<T> tableModel;
    private GrayWhiteTable table;
    private JButton importButton;
    private JButton deleteButton;
    private int buttonCount;

    /**
     * Creates a new panel with the supplied table model. Subclasses must
     * implement all abstract methods.
     *
     * @param tableModel the table model used in this panel
     */
    protected FileHandlerPanel(PdmTableModel<T> tableModel) {
        this.tableModel = tableModel;
        build();
    }

    /**
     * Should return the transaction to act when new items should be added to
     * this panel.
     *
     * @return the transaction to act when new items should be added
     */
    protected abstract Transaction<File[]> addItems();

    /**
     * Should return the transaction to act when the supplied item should be
     * deleted.
     *
     * @param item the item to be deleted
     * @return the transaction to act when the supplied item should be deleted
     */
    protected abstract Transaction<Object> deleteItem(T item);

    /**
     * Should return all objects managed by this panel.
     *
     * @return all objects managed by this panel
     */
    protected abstract T[] getItems();

    /**
     * Returns the table model used in this panel.
     *
     * @return the table model used in this panel
     */
    protected PdmTableModel<T> getTableModel() {
        return tableModel;
    }

    /**
     * Returns the object stored at a specific row in the table.
     *
     * @param row the row from which to return the object
     * @return the object stored at a specific row
     */
    protected T getObjectAtRow(int row) {
        // The table can be sorted, so a view row must be converted to a model row before the model
        // is asked for its object.
        row = getTableSorter().convertRowIndexToModel(row);
        return tableModel.getObjectAtRow(row);
    }

    /**
     * Returns the table row for the supplied object.
     *
     * @param o the object of which to return the row
     * @return the table row for the supplied object
     */
    protected int getRowForObject(Object o) {
        // A negative result means the object is not in the model and is returned unchanged, since
        // the sorter would reject a negative index.
        int row = tableModel.getRowForObject(o);
        if (row < 0) {
            return row;
        }

        return getTableSorter().convertRowIndexToView(row);
    }

    /**
     * Sets the sort comparator for the specified column.
     *
     * @param index table column number where to set the comparator.
     * @param comparator the comparator to set.
     */
    protected void setColumnComparator(int index, Comparator<?> comparator) {
        getTableSorter().setComparator(index, comparator);
    }

    /**
     * Returns the table used by this panel.
     *
     * @return the table used by this panel
     */
    protected GrayWhiteTable getTable() {
        return table;
    }
    
    private TableRowSorter<?> getTableSorter(){
        return table.getTableSorter();
    }

    /**
     * Returns the import button of this panel.
     *
     * @return the import button of this panel
     */
    protected JButton getImportButton() {
        return importButton;
    }

    /**
     * Returns the delete button of this panel.
     *
     * @return the delete button of this panel
     */
    protected JButton getDeleteButton() {
        return deleteButton;
    }

    private void build() {
        setLayout(new GridBagLayout());

        table = new GrayWhiteTable(tableModel);
        // Painting the grid in the background colour hides the grid lines.
        table.setGridColor(table.getBackground());
        // Disables Delete and sets an explanatory tooltip as soon as any selected item cannot be
        // deleted; with an empty selection the loop does not run, so the button is enabled with no
        // tooltip.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                boolean canDelete = true;
                String tipText = null;
                for (T item : getSelectedRows()) {
                    if (!canDeleteItem(item)) {
                        canDelete = false;
                        tipText = Translator.translateHelptext(TranslationId.FILE_HNDL_PNL_DELETE);
                        break;
                    }
                }

                deleteButton.setEnabled(canDelete);
                deleteButton.setToolTipText(tipText);
            }
        });

        JScrollPane scrollpane = new PdmTableScrollPane(table);
        scrollpane.setPreferredSize(new Dimension(500, 400));
        table.addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // The Delete key calls the same routine as the Delete button but does not check
                // whether the button is enabled; items that cannot be deleted are skipped there
                // anyway.
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    deleteItems();
                }
            }
        });

        add(scrollpane,
                new GridBagConstraints(0, 0, 1, GridBagConstraints.REMAINDER, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(8, 8, 8, 0), 0, 0));

        // The buttons share column 1, and each one added takes the next row, so the counter must
        // be kept for addButton after build.
        buttonCount = 0;
        ButtonListener listener = new ButtonListener();

        importButton = new JButton(Translator.translate(TranslationId.FILE_HNDL_PNL_ADD));
        importButton.setMnemonic(KeyEvent.VK_A);
        importButton.addActionListener(listener);
        add(importButton,
                new GridBagConstraints(1, buttonCount++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(10, 8, 0, 8), 0, 0));

        deleteButton = new JButton(Translator.translate(TranslationId.FILE_HNDL_PNL_DELETE));
        deleteButton.setMnemonic(KeyEvent.VK_D);
        deleteButton.addActionListener(listener);
        // Starts disabled because nothing is selected until the selection listener first runs.
        deleteButton.setEnabled(false);
        add(deleteButton,
                new GridBagConstraints(1, buttonCount++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(10, 8, 8, 8), 0, 0));

        focusTraversal = new FocusTraversal();
        focusTraversal.addNextComponent(table);
        focusTraversal.addNextComponent(importButton);
        focusTraversal.addNextComponent(deleteButton);
    }

    /**
     * Returns the currently selected objects in the table.
     *
     * @return the currently selected objects in the table
     */
    protected ArrayList<T> getSelectedRows() {
        // Selected rows are view indices; getObjectAtRow converts them through the sorter.
        int[] rows = getTable().getSelectedRows();
        ArrayList<T> selected = new ArrayList<T>(rows.length);

        for (int i : rows) {
            // A row that no longer maps to a model object, for example because the model changed
            // during the selection, is skipped instead of failing the whole selection.
            try {
                selected.add(getObjectAtRow(i));
            } catch (IndexOutOfBoundsException e) {
            }
        }
        return selected;
    }

    /**
     * Implements a listener for the user interface buttons in this panel.
     */
    private class ButtonListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == importButton) {
                final Transaction<File[]> transaction = addItems();
                // Null data means the import was cancelled, for example when no files were chosen,
                // so no wait dialog is shown.
                if (transaction.getData() == null) {
                    return;
                }

                final ImportWaitDialog dialog = new ImportWaitDialog(FileHandlerPanel.this);
                // The listener is registered before the wait dialog is shown, so a status change
                // that arrives while the dialog is open closes it; DONE closes it silently, while
                // TIMEOUT and ERROR also report an import error.
                transaction.addListener(new ModelObjectListener() {
                    @Override
                    public void modelObjectChanged(ModelObject source, Object property, Object oldValue) {
                        switch (transaction.getStatus()) {
                            case DONE:
                                dialog.closeDialog();
                                break;
                            case TIMEOUT:
                            case ERROR:
                                dialog.closeDialog();
                                JOptionPane.showMessageDialog(FileHandlerPanel.this,
                                        Translator.translate(TranslationId.FILE_HNDL_PNL_IMPORT_ERROR));
                                break;
                        }
                    }
                });

                dialog.showDialog();
            } else if (e.getSource() == deleteButton) {
                deleteItems();
            }

        }
    }

    /**
     * Shows a dialog for deleting the selected items in the table.
     */
    protected void deleteItems() {
        // Asks once for the whole selection; after Yes, each item that can be deleted gets its own
        // transaction and its own error handling.
        int i = JOptionPane.showConfirmDialog(FileHandlerPanel.this,
                Translator.translate(TranslationId.FILE_HNDL_PNL_DEL_ITEMS_MSG),
                Translator.translate(TranslationId.FILE_HNDL_PNL_DEL_ITEMS_TITLE),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        if (i == JOptionPane.YES_OPTION) {
            for (T item : getSelectedRows()) {
                if (canDeleteItem(item)) {
                    Transaction<Object> transaction = deleteItem(item);
                    // A subclass may return null from deleteItem to signal that nothing needs
                    // doing for that item.
                    if (transaction != null) {
                        Tools.handleTransaction(transaction, FileHandlerPanel.this,
                                (Translator.translate(TranslationId.FILE_HNDL_PNL_DEL_ITEMS_ERROR)));
                    }
                }
            }
        }
    }

    /**
     * Fires a tableModel.fireTableDataChanged().
     */
    protected void modelUpdated() {
        tableModel.fireTableDataChanged();
    }

    /**
     * Should return true if the provided object can be deleted and false
     * otherwise.
     *
     * @param item the item for which to check if it can be deleted
     * @return true if the provided object can be deleted and false otherwise
     */
    protected abstract boolean canDeleteItem(T item);

    /**
     * Returns the focus traversal of this panel.
     *
     * @return the focus traversal of this panel
     */
    public FocusTraversal getFocusTraversal() {
        return focusTraversal;
    }

    /**
     * Adds a new button to this panel in the button column.
     *
     * @param button the button to add
     */
    public void addButton(JButton button) {
        // Added buttons go below the existing ones in the same column and use the bottom inset of
        // 8 that the Delete button also has.
        add(button, new GridBagConstraints(1, buttonCount++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 8, 8), 0, 0));
    }
}

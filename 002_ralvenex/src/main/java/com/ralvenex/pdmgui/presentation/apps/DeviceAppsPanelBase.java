/*
 * Lists items of type T in a sortable GrayWhiteTable with delete and cancel buttons, leaving
 * subclasses to define the items and how they are deleted or cancelled. The selection listener and
 * a model listener both recompute whether the buttons are enabled by asking canDeleteItem and
 * canCancelItem about every selected item. Delete starts from the button or the Delete key, asks
 * for confirmation once, then calls deleteItem for each selected item that is still eligible.
 * Cancel runs without confirmation. Row numbers from the table are view indexes, and they pass
 * through the table's sorter before reaching the model.
 */
package com.ralvenex.pdmgui.presentation.apps;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.gui.GrayWhiteTable;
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
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableRowSorter;

public abstract class DeviceAppsPanelBase<T> extends JPanel {
    private static final long serialVersionUID = -4741201839011886214L;

    private FocusTraversal focusTraversal;

    private PdmTableModel<T> tableModel;
    private GrayWhiteTable table;
    private JButton deleteButton;
    private JButton cancelButton;
    /**
     * The next free grid row in column 1. Each added button takes a row, so buttons stack
     * downward. With bShowButtons false, buttons from addButton start at row 0.
     */
    private int buttonCount;
    boolean bHideButtons;

    /**
     * build runs inside this constructor, before any subclass constructor body. Subclass fields
     * are still unset at that point, but build only registers listeners and does not call the
     * abstract methods.
     */
    protected DeviceAppsPanelBase(PdmTableModel<T> tableModel, boolean bShowButtons) {
        this.tableModel = tableModel;
        build(bShowButtons);
    }

    protected abstract Transaction<File[]> addItems();

    protected abstract Transaction<Object> deleteItem(T item);
    
    /**
     * The default does nothing. Together with canCancelItem returning false, the cancel button
     * stays disabled unless a subclass overrides both methods.
     */
    protected Transaction<Object> cancelItem(T item) { return null; };

    protected abstract T[] getItems();

    protected abstract boolean canDeleteItem(T item);
    
    protected boolean canCancelItem(T item) { return false; };

    protected PdmTableModel<T> getTableModel() {
        return this.tableModel;
    }

    protected T getObjectAtRow(int row) {
        // A sorted view can reorder rows, so the view row is mapped to its model row before the
        // lookup. For example, view row 0 may be model row 5.
        row = getTableSorter().convertRowIndexToModel(row);
        return this.tableModel.getObjectAtRow(row);
    }

    protected int getRowForObject(Object object) {
        int row = this.tableModel.getRowForObject(object);
        // A negative result means the object is not in the model. It is returned unchanged because
        // the sorter throws IndexOutOfBoundsException for negative indexes.
        if (row < 0) {
            return row;
        }
        row = getTableSorter().convertRowIndexToView(row);
        return row;
    }

    protected void setColumnComparator(int column, Comparator<?> comparator) {
        getTableSorter().setComparator(column, comparator);
    }

    protected GrayWhiteTable getTable() {
        return this.table;
    }

    @SuppressWarnings("rawtypes")
    private TableRowSorter<?> getTableSorter() {
        return table.getTableSorter();
    }

    protected JButton getDeleteButton() {
        return this.deleteButton;
    }

    private void build(boolean bShowButtons) {
        setLayout(new GridBagLayout());

        this.table = new GrayWhiteTable(this.tableModel);
        // Making the grid color equal to the background hides the grid lines.
        table.setGridColor(table.getBackground());
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Both flags start true, and any single failing item clears them. For two selected
                // rows where one is PENDING, delete ends up disabled while cancel depends on both
                // rows.
                boolean bDeleteEnabled = true;
                boolean bCancelEnabled = true;
                String sTooltip = null;
                
                if (getSelectedRows().size()==0) {
                    bDeleteEnabled = false;
                    bCancelEnabled = false;
                } else {
                    for (T selectedRow : getSelectedRows()) {
                        if (canDeleteItem(selectedRow) == false) {
                            bDeleteEnabled = false;
                            // The tooltip explains why delete is disabled. Otherwise it stays
                            // null, which clears any earlier tooltip.
                            sTooltip = Translator.translateHelptext(TranslationId.FILE_HNDL_PNL_DELETE);
                        }
                        if (canCancelItem(selectedRow) == false) {
                            bCancelEnabled = false;
                        }
                    }
                }
                deleteButton.setEnabled(bDeleteEnabled);
                deleteButton.setToolTipText(sTooltip);
                cancelButton.setEnabled(bCancelEnabled);
            }
        });
        table.getModel().addTableModelListener(new TableModelListener() {

            @Override
            public void tableChanged(TableModelEvent e) {
                // Only UPDATE events are checked, because an item's status can change eligibility
                // while the selection stays the same. This path leaves the tooltip as it is.
                if (e.getType() == TableModelEvent.UPDATE) {
                    boolean bDeleteEnabled = true;
                    boolean bCancelEnabled = true;
                    
                    if (getSelectedRows().size()==0) {
                        bDeleteEnabled = false;
                        bCancelEnabled = false;
                    } else {
                        for (T selectedRow : getSelectedRows()) {
                            if (canCancelItem(selectedRow) == false) {
                                bCancelEnabled = false;
                            }
                            if (canDeleteItem(selectedRow) == false) {
                                bDeleteEnabled = false;
                            }
                        }
                    }
                    deleteButton.setEnabled(bDeleteEnabled);
                    cancelButton.setEnabled(bCancelEnabled);
                }
            }
        });
        
        JScrollPane tableScrollPane = new PdmTableScrollPane(this.table);
        tableScrollPane.setPreferredSize(new Dimension(500, 400));
        table.addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // The Delete key uses the same confirmed path as the button, so it works even when
                // the buttons are not shown.
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    deleteItems();
                }
            }
        });
        // A gridheight of 0 is GridBagConstraints.REMAINDER, so the table fills column 0 through
        // the last row, beside the stacked buttons.
        add(tableScrollPane, new GridBagConstraints(0, 0, 1, 0, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(8, 8, 8, 0), 0, 0));

        buttonCount = 0;
        ButtonListener buttonListener = new ButtonListener();
        deleteButton = new JButton(Translator.translate(TranslationId.FILE_HNDL_PNL_DELETE));
        deleteButton.setMnemonic(KeyEvent.VK_D);
        deleteButton.addActionListener(buttonListener);
        // Each button starts disabled until a selection or model update enables it.
        deleteButton.setEnabled(false);
        // Both buttons are always created, so the listeners can call setEnabled on them without
        // null checks.
        if (bShowButtons) {
            add(deleteButton, new GridBagConstraints(1, buttonCount++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                    GridBagConstraints.HORIZONTAL, new Insets(10, 8, 8, 8), 0, 0));
        }
        cancelButton = new JButton(Translator.translate(TranslationId.FILE_HNDL_PNL_CANCEL));
        cancelButton.setMnemonic(KeyEvent.VK_C);
        cancelButton.addActionListener(buttonListener);
        cancelButton.setEnabled(false);
        if (bShowButtons) {
            add(cancelButton, new GridBagConstraints(1, buttonCount++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                    GridBagConstraints.HORIZONTAL, new Insets(10, 8, 8, 8), 0, 0));
        }
        
        // Focus moves between the table and the delete button only.
        this.focusTraversal = new FocusTraversal();
        focusTraversal.addNextComponent(table);
        focusTraversal.addNextComponent(deleteButton);
    }

    protected ArrayList<T> getSelectedRows() {
        int selectedRows[] = getTable().getSelectedRows();

        ArrayList<T> ret = new ArrayList<T>(selectedRows.length);
        for (int selectedRow : selectedRows) {
            // A selected view index that the sorter or model no longer holds throws here and is
            // skipped. The returned list can therefore be shorter than the selection.
            try {
                ret.add(getObjectAtRow(selectedRow));
            }
            catch (IndexOutOfBoundsException e) {
                // Ignore. 
            }
        }
        return ret;
    }

    protected void deleteItems() {
        // One confirmation covers the whole selection. Each item is checked again, and ineligible
        // ones are skipped without notice.
        if (JOptionPane.showConfirmDialog(DeviceAppsPanelBase.this, Translator.translate(TranslationId.FILE_HNDL_PNL_DEL_ITEMS_MSG),
                                          Translator.translate(TranslationId.FILE_HNDL_PNL_DEL_ITEMS_TITLE), JOptionPane.YES_NO_OPTION,
                                          JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            for (T selectedRow : getSelectedRows()) {
                if (canDeleteItem(selectedRow)) {
                    Transaction<Object> transaction = deleteItem(selectedRow);
                    // A null transaction means the subclass reports the result itself. A non-null
                    // one goes to Tools.handleTransaction with the translated error text.
                    if (transaction != null) {
                        Tools.handleTransaction(transaction, DeviceAppsPanelBase.this,
                                                Translator.translate(TranslationId.FILE_HNDL_PNL_DEL_ITEMS_ERROR));
                    }
                }
            }
        }
    }

    /**
     * Runs without confirmation, and the transactions returned by cancelItem are ignored.
     */
    protected void cancelItems() {
        for (T selectedRow : getSelectedRows()) {
            if (canCancelItem(selectedRow)) {
                cancelItem(selectedRow);
            }
        }
    }

    protected void modelUpdated() {
        // In Swing a full data-changed event has type UPDATE, so the model listener also
        // re-evaluates the buttons.
        this.tableModel.fireTableDataChanged();
    }

    private class ButtonListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == deleteButton) {

                deleteItems();
            }
            else if (e.getSource() == cancelButton) {
                cancelItems();

            }
        }
    }

    public FocusTraversal getFocusTraversal() {
        return this.focusTraversal;
    }

    /**
     * Extra buttons go below the existing ones in column 1. The listeners do not enable or disable
     * them, and they are not part of the focus order.
     */
    public void addButton(JButton button) {

        add(button, new GridBagConstraints(1, buttonCount++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(10, 8, 8, 8), 0, 0));
    }

}

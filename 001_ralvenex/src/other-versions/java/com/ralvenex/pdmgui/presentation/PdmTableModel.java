/*
 * Table model that stores its objects in two maps, object to row index and row index to object,
 * which every change keeps in step, with rows numbered from 0 to size-1. setItems loads a whole
 * array, and updateItem applies single changes, with a PdmManagerListener created here and
 * registered on the manager. Subclasses supply the column names, classes and cell values, and
 * lookups by row or by object go through the maps.
 */
package com.ralvenex.pdmgui.presentation;

import com.ralvenex.gui.ObjectTableModel;
import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.Change;
import com.ralvenex.pdmgui.model.PdmManagerListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public abstract class PdmTableModel<T> extends ObjectTableModel {

    private static Logger logger = Logger.getLogger(PdmTableModel.class.getName());

    private static final long serialVersionUID = 1846652035031157203L;

    /**
     * Each call on this map is synchronized on its own; its size is the row count.
     */
    private Map<T, Integer> itemToRow = Collections.synchronizedMap(new HashMap<T, Integer>());

    private Map<Integer, T> rowToItem = Collections.synchronizedMap(new HashMap<Integer, T>());

    private PdmManager<T> manager;

    private PdmManagerListener<T> pdmManagerListener;

    public PdmTableModel() {

    }

    public PdmTableModel(PdmManager<T> manager) {
        this();
        setManager(manager);
    }

    /**
     * Unregisters the listener from the previous manager, if there is one, before creating and
     * registering a new listener for the given manager.
     */
    protected void setManager(PdmManager<T> manager) {
        if (this.manager != null) {
            this.manager.removeListener(pdmManagerListener);
        }
        this.manager = manager;
        pdmManagerListener = new PdmManagerListener<T>(this, this.manager);
        this.manager.addListener(pdmManagerListener);
    }

    /**
     * Replaces all content; rows follow the array order, starting at 0.
     */
    public void setItems(T[] items) {
        rowToItem.clear();
        itemToRow.clear();
        int i = 0;
        for (T item : items) {
            rowToItem.put(i, item);
            itemToRow.put(item, i);
            i++;
        }
        fireTableDataChanged();

    }

    public void updateItem(T item, Change change) {

        switch (change) {
        case ADD:
        case NEW:
            if (itemToRow.containsKey(item)) {
                logger.warning("Trying to add existing item: " + item.toString());
            } else {
                // New items are appended: the current row count is the next free index.
                int row = getRowCount();
                itemToRow.put(item, row);
                rowToItem.put(row, item);
                fireTableRowsInserted(row, row);
            }
            break;
        case DELETED:
            // Example: with rows 0 to 3 and row 1 deleted, the items at rows 2 and 3 move to 1 and
            // 2 in itemToRow, and rowToItem is then rebuilt from itemToRow so the old keys 2 and 3
            // are dropped.
            int rowIndex = getRowForObject(item);
            if (rowIndex < 0) {
                logger.warning("Trying to delete non-existing item: " + item.toString());
            } else {
                itemToRow.remove(item);
                rowToItem.remove(rowIndex);
                // shift the rows after the deleted one up by one
                for (int r : rowToItem.keySet()) {
                    if (r > rowIndex) {
                        T object = rowToItem.get(r);
                        itemToRow.remove(object);
                        itemToRow.put(object, r - 1);
                    }

                }
                rowToItem.clear();
                for (T object : itemToRow.keySet()) {
                    rowToItem.put(itemToRow.get(object), object);
                }

                fireTableRowsDeleted(rowIndex, rowIndex);
            }
            break;
        case LOGIN:
        case LOGOFF:
        case MODIFIED:
            // LOGIN, LOGOFF and MODIFIED keep the item's row and only refresh it.
            int row = getRowForObject(item);
            if (row < 0) {
                logger.warning("Call to modify non existing row: " + item.toString());
            } else {
                // store the given instance in both maps for its row
                itemToRow.remove(item);
                // Removing before putting makes the given instance the stored key, because
                // HashMap.put keeps an existing equal key.
                itemToRow.put(item, row);
                rowToItem.remove(row);
                rowToItem.put(row, item);
                fireTableRowsUpdated(row, row);
            }

        default:
            break;
        }

    }

    public T getObjectAtRow(int row) {
        // Valid rows are 0 to getRowCount()-1; any other index throws.
        if (row < 0 || row >= getRowCount()) {
            throw new IndexOutOfBoundsException("Row " + row + " does not exist");
        }
        return rowToItem.get(row);
    }

    /**
     * Returns -1 for an object that is not in the table; PdmMainTable checks for a negative
     * result.
     */
    public int getRowForObject(Object object) {
        if (!itemToRow.containsKey(object)) {
            return -1;
        } else {
            return itemToRow.get(object);
        }
    }

    public int getRowCount() {
        return itemToRow.size();
    }

    public int getColumnCount() {
        return getColumnNames().length;
    }

    public String getColumnName(int columnIndex) {
        return getColumnNames()[columnIndex];
    }

    public abstract String[] getColumnNames();

    public abstract Object getValueAt(int rowIndex, int columnIndex);

    public abstract Class<?> getColumnClass(int columnIndex);

}

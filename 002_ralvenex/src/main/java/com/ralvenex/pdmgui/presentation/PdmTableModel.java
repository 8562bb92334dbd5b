package com.ralvenex.pdmgui.presentation;

import com.ralvenex.gui.ObjectTableModel;
import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.Change;
import com.ralvenex.pdmgui.model.PdmManagerListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This classes is an extension of ObjectTableModel that implements an automatic update when 
 * message from the manager is received. The maps between rows and items are synchronized maps.
 * 
 * @param 	<T> 	The class of objects presented by this TableModel. 
 */

public abstract class PdmTableModel<T> extends ObjectTableModel {
    private static Logger logger = Logger.getLogger(PdmTableModel.class.getName());
	private static final long serialVersionUID = 1846652035031157203L;

    /**
     * Both maps must always be exact inverses, and rows must be 0..size-1 with no gaps, since
     * getRowCount is the map size and new items go at row getRowCount().
     */
    private Map<T, Integer> itemToRow = Collections.synchronizedMap(new HashMap<T, Integer>(2000));
    private Map<Integer, T> rowToItem = Collections.synchronizedMap(new HashMap<Integer, T>(2000));
    protected PdmManager<T> manager;
    
    private PdmManagerListener<T> pdmManagerListener;
    
	public PdmTableModel() {
    }
	
    public PdmTableModel(PdmManager<T> manager) {
        this();
        setManager(manager);
    }
    
    protected void setManager(PdmManager<T> manager) {
        // The listener is removed from the previous manager first so events from it no longer
        // update this model.
        if (this.manager != null) this.manager.removeListener(pdmManagerListener);
        this.manager = manager;
        pdmManagerListener = new PdmManagerListener<T>(this, this.manager);
        this.manager.addListener(pdmManagerListener);
    }
    
    /** Fill the table fully with the items of the provided array */
    public void setItems(T[] items) {
        // Duplicate items in the array keep only their last row in itemToRow while rowToItem holds
        // every row, breaking the inverse rule above.
        rowToItem.clear();
        itemToRow.clear();
        int row = 0;
        for (T item: items) {
            rowToItem.put(row, item);
            itemToRow.put(item, row);
            row++;
        }
        fireTableDataChanged();
    }

    /**
     * Check if an item is to be used in this tableModel.
     * Override this method to prevent from inserting unwanted objects in this tableModel.
     */
    public boolean itemAllowed(Object item) { return true; }
    
    /**
     * Applies a change of the specified object to the table: it is added at the end,
     * deleted or its row is updated.
     * 
     * Items not allowed by itemAllowed are ignored. Adding an item already present, or
     * deleting or modifying an item not present, writes a warning message.
     * 
     * @param item The item that changed
     * @param change The kind of change
     * 
     * @see #itemAllowed
     */
    public void updateItem(T item, Change change) {
        if (!itemAllowed(item)) return;
    
        switch (change) {
        case ADD:
        case NEW:
            if (itemToRow.containsKey(item)) {
                logger.warning("Trying to add existing item: " + item.toString());
            } else {
                // The new item takes the next free index, e.g. with rows 0..4 it becomes row 5.
                int row = this.getRowCount();
                itemToRow.put(item, row);
                rowToItem.put(row, item);
                fireTableRowsInserted(row, row);
            }
            break;
        case DELETED:
            Integer row = itemToRow.remove(item);
            if (row == null) {
                logger.warning("Trying to delete non-existing item: " + item.toString());
            } else {
                rowToItem.remove(row);
                // Rows after the deleted one shift down by one to close the gap; deleting row 2 of
                // 0..4 turns rows 3 and 4 into 2 and 3.
                for (Map.Entry<T, Integer> entry: itemToRow.entrySet()) {
                    if (entry.getValue() > row) entry.setValue(entry.getValue() - 1);
                }
                // rowToItem is rebuilt from itemToRow rather than patched, so it matches the
                // shifted rows exactly.
                rowToItem.clear();
                for (Map.Entry<T, Integer> entry: itemToRow.entrySet()) {
                    rowToItem.put(entry.getValue(), entry.getKey());
                }
                
                fireTableRowsDeleted(row, row);
            }
            break;
        case LOGIN:
        case LOGOFF:
        case MODIFIED:
            int r = getRowForObject(item);
            if (r < 0) {
                logger.warning("Call to modify non existing row: " + item.toString());
            } else {
                // Remove-then-put replaces the stored key with the passed instance, which may be a
                // different but equal object carrying newer data; the row stays the same.
                itemToRow.remove(item);
                itemToRow.put(item, r);
                rowToItem.remove(r);
                rowToItem.put(r, item);
                fireTableRowsUpdated(r, r);
            }
            break;
        }
    }    
    

    @Override
    public T getObjectAtRow(int row) {
        // Bounds are checked against the row count so a bad index fails loudly instead of
        // returning null from the map.
        if ((row < 0 || row >= getRowCount()) ) {
            throw new IndexOutOfBoundsException("Row " + row + " does not exist");
        }
        return rowToItem.get(row);
    }
    
    @Override
    public int getRowForObject(Object item) {
        if (!itemToRow.containsKey(item)) return -1;
        return itemToRow.get(item);
    }

    /** Returns the number of rows in the model */
    @Override
    public int getRowCount() {
        return itemToRow.size();
    }
    
    public int getColumnIndex(String columnName) {
        return findColumn(columnName);
    }
    
    @Override
    public int getColumnCount() {
        return getColumnNames().length;
    }
    
    @Override
    public String getColumnName(int column) {
        return getColumnNames()[column];
    }
    
    @Override
    public abstract Object getValueAt(int row, int col);
    
    public abstract String[] getColumnNames();
    
    @Override
    public abstract Class<?> getColumnClass(int col);
}

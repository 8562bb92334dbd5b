package com.ralvenex.pdmgui.presentation;

import com.ralvenex.gui.GrayWhiteTable;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;

/**
 * This subclass of GrayWhiteTable implements filtering of the objects shown in the table. 
 * A column filter can be set and removed by the methods setColumnFilter and clearColumnFilter.
 */
public class PdmTable<T> extends GrayWhiteTable {
	private static final long serialVersionUID = -8427387162002432295L;
	
	/**
	 * Slot 0 of filters is left for subclasses; setColumnFilter and clearColumnFilter only ever
	 * touch slot 1, so a second column filter replaces the first instead of stacking.
	 */
	private static int COLUMN_FILTER_INDEX = 1;  //this value determines where to place the column filter in the filters array 
    private PdmTableModel<T> tableModel;
    protected ColumnFilter[] filters;

    public PdmTable(PdmTableModel<T> tableModel) {
        super(tableModel);
        this.tableModel = tableModel;
        
        // The null check lets a subclass supply its own larger filters array; otherwise two slots
        // are allocated, matching COLUMN_FILTER_INDEX = 1.
        if (filters == null) filters = new ColumnFilter[2];
        
        setCellSelectionEnabled(false);
        rememberColumnSettings(this.getClass().getName());
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setGridColor(getBackground());
        setRowSelectionAllowed(true);
        setColumnSelectionAllowed(false);
        
        // F2, Ctrl+C and Enter are unbound so the table neither starts cell editing, copies, nor
        // moves the selection; Home/End jump to the first/last row instead of the first/last cell.
        InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "none");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK), "none");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "selectFirstRow");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "selectLastRow");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK), "selectFirstRowExtendSelection");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.SHIFT_DOWN_MASK), "selectLastRowExtendSelection");
    }
    
    /**
     * Set comparator for specified column
     * 
     * @param column Column to use comparator on
     * @param comparator Comparator to be set. Use null to remove comparator and use default (text based) sort
     */
    protected void setColumnComparator(int column, Comparator<?> comparator) {
        // The comparator is keyed by model column, so the view index is converted first; after a
        // column drag the view index would point at the wrong column.
        getTableSorter().setComparator(convertColumnIndexToModel(column), comparator);
    }
    
    public T getObjectAtRow(int viewRow) {
        // Selection and row indexes are in view order, which differs from model order once sorting
        // or filtering is active.
        int modRow = getTableSorter().convertRowIndexToModel(viewRow);
        return tableModel.getObjectAtRow(modRow);
    }
    
    public int getRowForObject(T object) {
        int modRow = tableModel.getRowForObject(object);
        // A negative model row means the object is not in the model and is passed through
        // unchanged. A row hidden by the filter converts to -1 as well.
        if (modRow < 0) return modRow;
        return getTableSorter().convertRowIndexToView(modRow);
    }
    
    /**
     * Set the selected object, replacing the current selection
     * 
     * @param object The object to be selected
     */
    public void setSelectedObject(T object) {
        clearSelection();
        addSelectedObject(object);
    }
    
    /**
     * Add an object to the selection
     * 
     * @param object The object to be selected
     */
    public void addSelectedObject(T object) {
        int row = getRowForObject(object);
        // Objects absent from the model or filtered out of view are silently not selected.
        if (row >= 0) {
            addRowSelectionInterval(row, row);
        }
    }
    
    /** 
     * Get list of selected items
     * @return a list of selected objects, an empty list if no item is selected
     */
    public List<T> getSelectedItems() {
        int[] rows = getSelectedRows();
        ArrayList<T> items = new ArrayList<T>(rows.length);
        for (int row: rows) {
            items.add(getObjectAtRow(row));
        }
        return items;
    }
    
    /**
     * Class for storing the filter condition
     */
    public static class ColumnFilter extends RowFilter<Object,Integer> {
    	/**
    	 * contains and matchWholeWord compare case-insensitively; regExp must match the whole cell
    	 * text; negRegExp treats filter as literal text and keeps rows whose whole cell text
    	 * differs from it.
    	 */
    	public enum FilterType {
    		contains, matchWholeWord, regExp, negRegExp
    	}
    	
    	private int columnIndex;
    	private String filter;
    	private FilterType type;
    	
    	public ColumnFilter (int index, String filter) {
    		super();
    		this.columnIndex = index;
    		this.filter = filter;
    		this.type=FilterType.contains;
    	}

    	public ColumnFilter (int index, String filter, FilterType type) {
    		super();
    		this.columnIndex = index;
    		this.filter = filter;
    		this.type = type;
    	}

		@Override
		public boolean include(Entry<? extends Object, ? extends Integer> entry) {
			String columnText = entry.getStringValue(columnIndex);
			switch (type) {
			case contains:
				return columnText.toUpperCase().contains(filter.toUpperCase());
			case matchWholeWord:
				return columnText.toUpperCase().equals(filter.toUpperCase());
			case regExp:
				Pattern pattern = Pattern.compile(filter,Pattern.CASE_INSENSITIVE);				
		        return pattern.matcher(columnText).matches();
			case negRegExp:
				// Pattern.quote makes the filter literal, so "a.b" excludes only cells equal to
				// "a.b", ignoring case.
				Pattern negPattern = Pattern.compile(Pattern.quote(filter),Pattern.CASE_INSENSITIVE);				
			    return !negPattern.matcher(columnText).matches();

			}
			
			// Reached only for a null-free type not handled above; a null type throws in the
			// switch instead.
			return false;
		}
    }
    
    public void clearColumnFilter() {
    	filters[COLUMN_FILTER_INDEX] = null;
    	setFilters(filters);
    }

    public void setColumnFilter(int index, String filter) {
    	filters[COLUMN_FILTER_INDEX] = new ColumnFilter(index, filter);
    	setFilters(filters);
    }
    
    public void setColumnFilter(int index, String filter, ColumnFilter.FilterType type) {
    	filters[COLUMN_FILTER_INDEX] = new ColumnFilter(index, filter, type);
    	setFilters(filters);
    }
    
    protected void setFilters(ColumnFilter[] filters) {
        ArrayList<ColumnFilter> f = new ArrayList<PdmTable.ColumnFilter>();
    	for (ColumnFilter filter: filters) {
    		if (filter != null) f.add(filter);
    	}
    	// Null slots are dropped so andFilter gets only real filters; an empty list yields a
    	// filter that accepts every row.
    	getTableSorter().setRowFilter(RowFilter.andFilter(f));
    }
}

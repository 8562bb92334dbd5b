package com.ralvenex.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * <code>FilteredTableModel</code> class.
 */
public class FilteredTableModel extends ObjectTableModel {
    private static final long serialVersionUID = 1L;

    /** The root model. */
    private ObjectTableModel rootModel;
    /** The filter column index. */
    private int filterColIndex;
    /** The filter string. */
    private String filterString = "";
    /** The basic filter column index. */
    private int basicFilterColIndex;
    /** The basic filter string. */
    private String basicFilterString = "";
    /** The filtered indices. */
    protected List<Integer> filteredIndices = null;

    private Map<Class<?>, ColumnStringRenderer> stringRenderers;

    /**
     * Class constructor.
     * 
     * @param rootModel
     *            the root model
     */
    public FilteredTableModel(ObjectTableModel rootModel) {
        this.rootModel = rootModel;
        this.rootModel.addTableModelListener(new RootModelListener());
        stringRenderers = new HashMap<Class<?>, ColumnStringRenderer>();
    }

    /**
     * @return the rootModel
     */
    public ObjectTableModel getRootModel() {
        return rootModel;
    }

    /**
     * @see ObjectTableModel#findColumn(java.lang.String)
     */
    @Override
    public int findColumn(String columnName) {
        return rootModel.findColumn(columnName);
    }

    /**
     * @see ObjectTableModel#getColumnClass(int)
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return rootModel.getColumnClass(columnIndex);
    }

    /**
     * @see ObjectTableModel#getColumnName(int)
     */
    @Override
    public String getColumnName(int columnIndex) {
        return rootModel.getColumnName(columnIndex);
    }

    /**
     * @see ObjectTableModel#isCellEditable(int, int)
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return rootModel.isCellEditable(filteredIndices != null ? filteredIndices.get(rowIndex) : rowIndex, columnIndex);
    }

    /**
     * @see ObjectTableModel#setValueAt(java.lang.Object, int, int)
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        rootModel.setValueAt(aValue, filteredIndices != null ? filteredIndices.get(rowIndex) : rowIndex, columnIndex);
    }

    /**
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    @Override
    public int getColumnCount() {
        return rootModel.getColumnCount();
    }

    /**
     * @see javax.swing.table.TableModel#getRowCount()
     */
    @Override
    public int getRowCount() {
        // Without a filter, rows map one to one onto the root model.
        return filteredIndices != null ? filteredIndices.size() : rootModel.getRowCount();
    }

    /**
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (filteredIndices != null) {
            // Filtered row numbers are translated to root model rows through filteredIndices.
            int index = filteredIndices.get(rowIndex);
            return rootModel.getValueAt(index, columnIndex);
        }
        return rootModel.getValueAt(rowIndex, columnIndex);
    }

    /**
     * Set up filter.
     * 
     * @param filterColIndex
     *            the filter column index.
     * @param filterString
     *            the filter string.
     */
    public void setFilter(int filterColIndex, String filterString) {
        this.filterColIndex = filterColIndex;
        this.filterString = filterString;
        doFilter();
        fireTableDataChanged();
    }

    /**
     * Set up basic filter.
     * 
     * @param basicFilterColIndex
     *            the basic filter column index.
     * @param basicFilterString
     *            the basic filter string.
     */
    public void setBasicFilter(int basicFilterColIndex, String basicFilterString) {
        this.basicFilterColIndex = basicFilterColIndex;
        this.basicFilterString = basicFilterString;
        doFilter();
        fireTableDataChanged();
    }

    public void setColumnStringRenderer(Class<?> clazz, ColumnStringRenderer renderer) {
        stringRenderers.put(clazz, renderer);
    }

    /**
     * Override this method if you want to change the way filtering is done.
     */
    protected void doFilter() {
        // An empty filter string, however it was built, means no filter.
        if ("".equals(basicFilterString) && "".equals(filterString)) {
            filteredIndices = null;

        } else if (!"".equals(basicFilterString)) {
            // Apply first general filter to the entire table
            List<Integer> baseTableIndices = new ArrayList<Integer>();
            int rowCount = rootModel.getRowCount();
            for (int i = 0; i < rowCount; i++) {
                // Each value needs a non-null result when no renderer is registered, since
                // toString is called on it.
                Object o = rootModel.getValueAt(i, basicFilterColIndex);
                String colString;
                ColumnStringRenderer renderer = getColumnStringRenderer(basicFilterColIndex);
                if (renderer != null) {
                    colString = renderer.render(o);
                } else {
                    colString = o.toString();
                }

                // Apply filter string.
                if (colString.equals(basicFilterString)) {
                    baseTableIndices.add(i);
                }
            }

            // If there is a separate preicator search enabled - apply that on the results from the basic filter
            if (!"".equals(filterString)) {
                // The search filter is a case-insensitive substring match applied only to rows
                // that passed the basic filter.
                filteredIndices = new ArrayList<Integer>();
                for (int i : baseTableIndices) {

                    Object o = rootModel.getValueAt(i, filterColIndex);
                    String colString;
                    ColumnStringRenderer renderer = getColumnStringRenderer(filterColIndex);
                    if (renderer != null) {
                        colString = renderer.render(o);
                    } else {
                        colString = o.toString();
                    }

                    // Apply filter string.
                    if (colString.toLowerCase().contains(
                            filterString.toLowerCase())) {
                        filteredIndices.add(i);
                    }
                }
            } else {
                // There is only a basic filter - set the base table indices to be the filtered indices
                this.filteredIndices = baseTableIndices;
            }

        } else {
            // There is no basic filter - only a predicator search
            int rowCount = rootModel.getRowCount();
            filteredIndices = new ArrayList<Integer>();
            for (int i = 0; i < rowCount; i++) {
                Object o = rootModel.getValueAt(i, filterColIndex);
                String colString;
                ColumnStringRenderer renderer = getColumnStringRenderer(filterColIndex);
                if (renderer != null) {
                    colString = renderer.render(o);
                } else {
                    colString = o.toString();
                }

                // Apply filter string.
                if (colString.toLowerCase().contains(filterString.toLowerCase())) {
                    filteredIndices.add(i);
                }
            }
        }
    }

    /**
     * @see ObjectTableModel#getObjectAtRow(int)
     */
    @Override
    public Object getObjectAtRow(int row) {
        if (filteredIndices != null) {
            int index = filteredIndices.get(row);
            return rootModel.getObjectAtRow(index);
        }
        return rootModel.getObjectAtRow(row);
    }

    /**
     * @see ObjectTableModel#getRowForObject(java.lang.Object)
     */
    @Override
    public int getRowForObject(Object object) {
        if (filteredIndices != null) {
            // Maps the root row back to its filtered position; returns -1 when the object is
            // filtered out.
            return filteredIndices.lastIndexOf(rootModel.getRowForObject(object));
        }
        return rootModel.getRowForObject(object);
    }

    /**
     * <code>RootModelListener</code> class.
     */
    private final class RootModelListener implements TableModelListener {
        /**
         * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
         */
        @Override
        public void tableChanged(TableModelEvent e) {
            // re-apply filter if the root model has changed
            doFilter();
            // The root event's row numbers refer to the root model, so while a filter is active
            // all filtered rows are reported changed instead; a structure change passes as it is.
            if (filteredIndices == null || e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                fireTableChanged(e);
            } else {
                fireTableDataChanged();
            }
        }
    }

    public void clearFilter() {
        // Only the search filter is cleared; the basic filter is reapplied by doFilter.
        this.filteredIndices = null;
        filterString = "";
        doFilter();
        fireTableDataChanged();
    }

    /**
     * @return the string renderer registered for the class of the given column, or null
     */
    private ColumnStringRenderer getColumnStringRenderer(int column) {
        // Renderers are looked up by the column's declared class, not the runtime class of the
        // value.
        Class<?> clazz = rootModel.getColumnClass(column);
        return stringRenderers.get(clazz);
    }
}

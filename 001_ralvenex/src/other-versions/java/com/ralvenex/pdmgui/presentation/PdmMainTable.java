/*
 * Configures a sortable table with row selection over a ParameterDefinitionTableModel and maps
 * between view rows and the model's objects. The constructor sets up selection, sorting, the
 * version renderer and key bindings. Filtering keeps two slots, a device type filter and one
 * column filter, and setFilters joins the slots with AND on the table sorter whenever either slot
 * changes. Lookup methods convert between view indices, which follow sorting and filtering, and
 * model indices before asking the model, so callers can work with objects instead of rows.
 */
package com.ralvenex.pdmgui.presentation;

import com.ralvenex.gui.GrayWhiteTable;
import com.ralvenex.pdmgui.model.HasParameters;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.parameters.ParameterVersionComparator;
import com.ralvenex.pdmgui.presentation.parameters.ParameterVersionRenderer;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;

/**
 * Defines the layout and properties of the main table of any PDM tool.
 * <li>
 * <ol>
 * Single or multiple selection
 * </ol>
 * </li>
 * Disable the functionality of F2, ctrl+c and enter ( no cell selection)
 */
public abstract class PdmMainTable<T extends HasParameters> extends GrayWhiteTable {

    private static final long serialVersionUID = 4839352486549645395L;

    /**
     * Slot index for the device type filter; setting or clearing it replaces only this slot.
     */
    private static int DEVICE_TYPE_FILTER_INDEX = 0;

    /**
     * Slot index for the single free column filter; a new column filter replaces the previous one.
     */
    private static int COLUMN_FILTER_INDEX = 1;

    protected static final String CONNECTED_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/connected.gif";

    private ParameterDefinitionTableModel<T> tableModel;

    /**
     * Two slots, each null when unused; see setFilters.
     */
    private ColumnFilter[] filters;

    protected PdmMainTable(ParameterDefinitionTableModel<T> model) {
        this(model, null);
    }

    protected PdmMainTable(final ParameterDefinitionTableModel<T> model, DefinitionManager definitionManager) {
        super(model);
        this.tableModel = model;
        this.filters = new ColumnFilter[2];

        // Without a DefinitionManager no change listener is added, and the version renderer
        // receives null.
        if (definitionManager != null) {
            definitionManager.addListener(new ModelObjectListener() {

                @Override
                public void modelObjectChanged(ModelObject partition, Object object, Object object1) {
                    if (tableModel != null) {
                        tableModel.fireTableDataChanged();
                    }
                }
            });
        }

        this.getTableSorter().setStringConverter(model.getStringConverter());
        setCellSelectionEnabled(false);
        // Passes the runtime class name, so each concrete subclass is keyed separately rather than
        // under this base class.
        rememberColumnWidths(this.getClass().getName());
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Grid lines drawn in the background colour do not show.
        setGridColor(getBackground());
        setRowSelectionAllowed(true);
        setColumnSelectionAllowed(false);

        // A negative index means the model has no version column, so the renderer and comparator
        // are skipped.
        int versionColumn = model.getParameterVersionColumn();
        if (versionColumn >= 0) {
            getColumn(getModel().getColumnName(versionColumn)).setCellRenderer(
                    new ParameterVersionRenderer(definitionManager));
            setColumnComparator(versionColumn, new ParameterVersionComparator());
        }

        // Binding a key to the name "none", which has no action, disables that key for the table
        // and its children; Home and End are rebound to select the first or last row, and with
        // Shift they extend the selection.
        InputMap inputMap = this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "none"); // disable
        // F2
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), "none");// disable
        // ctrl+c
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "selectFirstRow");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "selectLastRow");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.SHIFT_DOWN_MASK), "selectFirstRowExtendSelection");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.SHIFT_DOWN_MASK), "selectLastRowExtendSelection");
    }

    protected void setColumnComparator(int columnIndex, Comparator<?> comparator) {
        this.getTableSorter().setComparator(columnIndex, comparator);

    }

    public void clearDeviceTypeFilter() {
        filters[DEVICE_TYPE_FILTER_INDEX] = null;
        setFilters(filters);
    }

    public void setDeviceTypeFilter(String filter) {
        filters[DEVICE_TYPE_FILTER_INDEX] = new ColumnFilter(tableModel.getDeviceTypeColumn(), filter);
        setFilters(filters);
    }

    public void clearColumnFilter() {
        filters[COLUMN_FILTER_INDEX] = null;
        setFilters(filters);
    }

    public void setColumnFilter(int column, String filter) {
        filters[COLUMN_FILTER_INDEX] = new ColumnFilter(column, filter);
        setFilters(filters);
    }

    private void setFilters(ColumnFilter[] filters) {
        ArrayList<ColumnFilter> set = new ArrayList<ColumnFilter>();
        for (ColumnFilter f : filters) {
            if (f != null) {
                set.add(f);
            }
        }
        // RowFilter.andFilter over an empty list accepts every row, so clearing both slots shows
        // all rows.
        getTableSorter().setRowFilter(javax.swing.RowFilter.andFilter(set));

    }

    /**
     * row is a view index; it is converted to a model index because sorting and filtering change
     * the row order.
     */
    public T getObjectAtRow(int row) {
        int modelIndex = getTableSorter().convertRowIndexToModel(row);
        return tableModel.getObjectAtRow(modelIndex);
    }

    /**
     * A negative model row, meaning the object is not in the model, is returned unchanged; a row
     * hidden by the filter converts to -1.
     */
    public int getRowForObject(T object) {
        int modelRow = tableModel.getRowForObject(object);
        if (modelRow < 0) {
            return modelRow;
        }
        return getTableSorter().convertRowIndexToView(modelRow);
    }

    public void setSelectedObject(T object) {
        clearSelection();
        addSelectedObject(object);
    }

    /**
     * Objects that are absent or filtered out give a negative row and are skipped silently; the
     * row is added to the current selection instead of replacing it.
     */
    public void addSelectedObject(T object) {
        int row = getRowForObject(object);
        if (row >= 0) {
            addRowSelectionInterval(row, row);
        }
    }

    /**
     * The list follows the order of the selected view rows.
     */
    public List<T> getSelectedItems() {
        int[] selectedRows = this.getSelectedRows();
        ArrayList<T> selectedObjects = new ArrayList<T>(selectedRows.length);
        for (int r : selectedRows) {
            T p = getObjectAtRow(r);
            selectedObjects.add(p);
        }
        return selectedObjects;
    }

    /**
     * Case-insensitive substring match on the string value of one column. Example: the filter
     * "abc" matches "xABCy", and an empty filter string matches every row.
     */
    private static class ColumnFilter extends RowFilter<Object, Integer> {

        private int columnIndex;

        private String filter;

        public ColumnFilter(int columnIndex, String filter) {
            this.columnIndex = columnIndex;
            this.filter = filter;
        }

        @Override
        public boolean include(javax.swing.RowFilter.Entry<? extends Object, ? extends Integer> entry) {
            String entryValue = entry.getStringValue(columnIndex);
            if (entryValue.toUpperCase().contains(filter.toUpperCase())) {
                return true;
            }
            return false;
        }

    }

}

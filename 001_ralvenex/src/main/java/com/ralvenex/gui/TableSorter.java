package com.ralvenex.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A table model that shows the rows of another model sorted by one column. A click on a column
 * header of the table sorts by that column, ascending; a second click on it sorts descending.
 * Values that are Comparable are compared as such, others by their text.
 */
public class TableSorter extends AbstractTableModel {

    private static final long serialVersionUID = -2938436728017366014L;

    /** Compares values by their numeric value; text that is no number sorts after numbers, by text. */
    public static final Comparator<Object> DOUBLE_COMPARATOR = new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
            Double d1 = toDouble(o1);
            Double d2 = toDouble(o2);
            if (d1 != null && d2 != null) {
                return d1.compareTo(d2);
            }
            if (d1 != null || d2 != null) {
                // A number sorts before any non-number, e.g. "7" before "n/a", in either argument
                // order.
                return d1 != null ? -1 : 1;
            }
            // String.valueOf turns null into "null", so a null cell sorts among texts as that
            // word.
            return String.valueOf(o1).compareTo(String.valueOf(o2));
        }
    };

    private static Double toDouble(Object o) {
        try {
            return o == null ? null : Double.valueOf(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private final TableModel model;
    /**
     * viewToModel[i] is the model row shown at view row i; sort() always builds a new array.
     */
    private Integer[] viewToModel = new Integer[0];
    /**
     * -1 means unsorted, so rows show in model order.
     */
    private int sortColumn = -1;
    private boolean ascending = true;

    public TableSorter(TableModel model) {
        this.model = model;
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                // Any change may move rows, so the whole table is sorted and redrawn.
                sort();
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    fireTableStructureChanged();
                } else {
                    fireTableDataChanged();
                }
            }
        });
        // Without this first sort the array stays empty and getRowCount() is 0 until the model
        // first changes.
        sort();
    }

    /**
     * Sorts by a column when its header is clicked.
     */
    public void setTableHeader(JTableHeader tableHeader) {
        tableHeader.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                JTableHeader header = (JTableHeader) e.getSource();
                // A click beside all columns gives -1 and is ignored.
                int viewColumn = header.getColumnModel().getColumnIndexAtX(e.getX());
                if (viewColumn < 0) {
                    return;
                }
                // Header indices follow the on-screen order, which the user can change, so the
                // index is converted to the model column before it is compared with sortColumn.
                int column = header.getTable().convertColumnIndexToModel(viewColumn);
                // Clicking the sorted column again flips the direction; a different column always
                // starts ascending.
                ascending = column != sortColumn || !ascending;
                sortColumn = column;
                sort();
                fireTableDataChanged();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void sort() {
        viewToModel = new Integer[model.getRowCount()];
        for (int i = 0; i < viewToModel.length; i++) {
            viewToModel[i] = i;
        }
        // A column outside the model, e.g. after a structure change, leaves the rows in model
        // order.
        if (sortColumn < 0 || sortColumn >= model.getColumnCount()) {
            return;
        }
        Arrays.sort(viewToModel, new Comparator<Integer>() {
            public int compare(Integer row1, Integer row2) {
                Object o1 = model.getValueAt(row1, sortColumn);
                Object o2 = model.getValueAt(row2, sortColumn);
                int result;
                if (o1 == null || o2 == null) {
                    result = o1 == o2 ? 0 : (o1 == null ? -1 : 1);
                } else if (o1 instanceof Comparable && o1.getClass() == o2.getClass()) {
                    result = ((Comparable<Object>) o1).compareTo(o2);
                } else {
                    result = o1.toString().compareTo(o2.toString());
                }
                // Arrays.sort on objects is stable and equal rows give 0 either way, so ties keep
                // model order in both directions.
                return ascending ? result : -result;
            }
        });
    }

    /**
     * The row of the underlying model shown at the given row of this sorter.
     */
    public int modelIndex(int viewIndex) {
        // viewIndex must lie between 0 and getRowCount() - 1.
        return viewToModel[viewIndex];
    }

    public int getRowCount() {
        return viewToModel.length;
    }

    public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    public Object getValueAt(int row, int column) {
        return model.getValueAt(viewToModel[row], column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(viewToModel[row], column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, viewToModel[row], column);
    }
}

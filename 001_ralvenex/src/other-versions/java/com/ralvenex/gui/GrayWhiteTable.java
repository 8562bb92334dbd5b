package com.ralvenex.gui;

import com.ralvenex.pdmgui.settings.UserSettings;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * This class is a custom table display. Specifically, this class is able to do
 * the following:
 * 
 * <ul>
 * <li>Table columns can be sorted in ascending and descending order.
 * <li>Every other row in the table has a gray background, while the others have
 * the table's background.
 * <li>Selected cells get a light gray background.
 * <li>The row selection is maintained when focus is lost and gained again.
 * <li>The first row is selected by default (by making lastSelectedRow init. to
 * 0)
 * <li>Column widths can be remembered whenever they change by calling
 * {@link #rememberColumnWidths(String)}.
 * </ul>
 * 
 */
public class GrayWhiteTable extends JTable {
    private static final long serialVersionUID = 5683103961874144148L;

    private TableRowSorter<TableModel> tableRowSorter = null;
    private int lastSelectedRow = 0;
    private int lastSelectedColumn = 0;
    private boolean rememberColumnWidths;
    private MouseListener columnHeaderMouseListener;

    private boolean sortingEnabled = true;

    @Override
    public void setModel(TableModel dataModel) {
        super.setModel(dataModel);
        if (sortingEnabled) {
            initializeSorting(dataModel);
        }
    }

    /**
     * Installs the sorter at once, because setModel runs inside the super constructor while
     * sortingEnabled still holds its default, before the field initialiser. The call from setModel
     * then leaves a sorter too, and this one replaces it.
     */
    public GrayWhiteTable(TableModel dataModel) {

        super(dataModel);
        this.sortingEnabled = true;
        initializeSorting(dataModel);

        // This listener allows for the initial selection of the first
        // element.
        addFocusListener(new TableFocusListener());

        Set<AWTKeyStroke> set = new HashSet<AWTKeyStroke>();
        set.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
        this
                .setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                        set);
        set.clear();
        set.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK));
        this
                .setFocusTraversalKeys(
                        KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, set);

        getTableHeader().setReorderingAllowed(false);
        // Sorting on updates is paused while a mouse button is down on the table, so an edit or a
        // click that changes the model does not move rows under the pointer. The release sorts
        // once and turns it back on.
        this.addMouseListener(new MouseListener() {

            public void mousePressed(MouseEvent e) {
                // Throws a NullPointerException if the model was null at construction, since no
                // sorter exists then.
                tableRowSorter.setSortsOnUpdates(false);
            }

            public void mouseReleased(MouseEvent e) {
                tableRowSorter.sort();
                tableRowSorter.setSortsOnUpdates(true);
            }

            public void mouseClicked(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }

        });

    }

    /**
     * An UPDATE event also revalidates the table, so layout follows changed cell contents as well
     * as repainting them.
     */
    @Override
    public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);

        if (e.getType() == TableModelEvent.UPDATE) {
            revalidate();
        }
    }

    private void initializeSorting(TableModel dataModel) {
        if (!sortingEnabled) {
            return;
        }
        if (dataModel == null) {
            return;
        }

        // Each new model gets a fresh sorter that sorts ascending on column 0. A model with no
        // columns gets the sorter but no sort key.
        tableRowSorter = new TableRowSorter<TableModel>(dataModel);
        tableRowSorter.setSortsOnUpdates(true);
        setRowSorter(tableRowSorter);
        if (dataModel.getColumnCount() > 0) {
            ArrayList<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
            sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
            tableRowSorter.setSortKeys(sortKeys);
        }

    }

    /**
     * Marks this table so that its column widths is remembered. Call this
     * method once the data model has been set (to {@link #setModel(TableModel)}).
     * 
     * @param name
     *            name of the key under which the widths are saved in the
     *            settings file
     */
    public void rememberColumnWidths(String name) {
        setName(name);
        rememberColumnWidths(true);
    }

    /**
     * True restores any saved widths and then watches the header for resizes. False stops watching
     * and marks every saved width as unset (-1), so a later restore keeps the layout widths.
     */
    private void rememberColumnWidths(boolean value) {
        if (value) {
            if (columnHeaderMouseListener == null) {
                columnHeaderMouseListener = new ColumnHeaderMouseListener();
            }
            restoreColumnWidths();
            // Registers a new listener instead of the stored one, so the false branch can never
            // remove it. Each call with true adds one more.
            getTableHeader().addMouseListener(new ColumnHeaderMouseListener());
        } else if (!value) {
            getTableHeader().removeMouseListener(columnHeaderMouseListener);
            columnHeaderMouseListener = null;
            resetColumnWidths();
        }
        rememberColumnWidths = value;
    }

    /**
     * Nothing is written without a non-empty name, because the name is part of every settings key.
     */
    private void resetColumnWidths() {
        String name = getName();
        if ((name == null) || (name.equals(""))) {
            return;
        }

        for (int i = 0; i < this.getColumnModel().getColumnCount(); i++) {
            // The key is built from the runtime class, the name and the column index. For example,
            // name "log" and column 2 give "com.ralvenex.gui.GrayWhiteTable.log.columns.2.width" for
            // this class. A subclass gets different keys.
            String key = getClass().getCanonicalName() + "." + getName()
                    + ".columns" + "." + i + ".width";
            UserSettings.getInstance().setInteger(key, -1);
        }
    }

    private synchronized void saveColumnWidths() {
        String name = getName();
        if ((name == null) || (name.equals(""))) {
            return;
        }
        for (int i = 0; i < this.getColumnModel().getColumnCount(); i++) {
            TableColumn column = this.getColumnModel().getColumn(i);
            String key = getClass().getCanonicalName() + "." + getName()
                    + ".columns" + "." + i + ".width";
            UserSettings.getInstance().setInteger(key, column.getWidth());
        }
    }

    private void restoreColumnWidths() {
        String name = getName();
        if ((name == null) || (name.equals(""))) {
            return;
        }

        for (int i = 0; i < this.getColumnModel().getColumnCount(); i++) {
            String key = getClass().getCanonicalName() + "." + getName()
                    + ".columns" + "." + i + ".width";
            int width = UserSettings.getInstance().getInteger(key, -1);
            // Only positive widths are applied, so the -1 default and reset values leave a column
            // at its layout width. Indexes follow the current column model, so a saved width for a
            // column that is gone is ignored.
            if (width > 0) {
                TableColumn column = this.getColumnModel().getColumn(i);
                // Both widths are set, because setting only the width would be overridden by the
                // preferred width on the next layout.
                column.setWidth(width);
                column.setPreferredWidth(width);
            }

        }
    }

    /**
     * Saves on any mouse release on the header, not only after a resize. This covers drags and
     * sort clicks too.
     */
    private class ColumnHeaderMouseListener extends MouseAdapter {
        @Override
        public void mouseReleased(MouseEvent e) {
            // save the column widths whenever a mouse action on the header ends
            if (rememberColumnWidths) {
                saveColumnWidths();
            }
        }
    }

    /**
     * Gets the table sorter that is being used for sorting the table.
     * 
     * @return table sorter being used for sorting the table
     */
    public TableRowSorter<?> getTableSorter() {
        return tableRowSorter;
    }

    /**
     * Disables sorting entirely.
     */
    public void disableSorting() {
        this.sortingEnabled = false;
        // Throws a NullPointerException if no sorter was ever created.
        getTableSorter().setSortKeys(null);
        for (int i = 0; i < getModel().getColumnCount(); i++) {
            getTableSorter().setSortable(i, false);
        }
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row,
            int column) {
        Component fl = super.prepareRenderer(renderer, row, column);

        if (!isCellSelected(row, column)) {
            // Rows are counted in view order, so the shading stays alternating after sorting. Even
            // rows (0, 2, ...) get the gray and odd rows the table background.
            if (row % 2 != 0) {
                fl.setBackground(this.getBackground());
            } else {
                fl.setBackground(new Color(240, 240, 240));
            }
        } else {
            fl.setBackground(Color.LIGHT_GRAY);
        }

        return fl;
    }

    private class TableFocusListener implements FocusListener {
        public void focusGained(FocusEvent e) {
            int totalRows = getRowCount();

            // Restores the row remembered at the last focus loss only when nothing is selected and
            // the row still exists. Otherwise it falls back to row 0 when the table has rows. An
            // empty table selects nothing.
            if (getSelectedRowCount() == 0
                    && totalRows > lastSelectedRow && lastSelectedRow > -1) {
                setRowSelectionInterval(lastSelectedRow, lastSelectedRow);

            } else if (getSelectedRowCount() == 0 && totalRows > 0) {
                setRowSelectionInterval(0, 0);
            }

            // The column test checks the row count rather than the column count. A remembered
            // column past the current column count would throw.
            if (getSelectedRowCount() == 0
                    && totalRows > lastSelectedRow && lastSelectedColumn > -1) {
                setColumnSelectionInterval(lastSelectedColumn, lastSelectedColumn);

            } else if (getSelectedRowCount() == 0 && totalRows > 0) {
                setColumnSelectionInterval(0, 0);
            }
        }

        public void focusLost(FocusEvent e) {
            // Stores -1 when nothing was selected, so the next focus gain falls back to row 0.
            lastSelectedRow = getSelectedRow();
            lastSelectedColumn = getSelectedColumn();
        }
    }
}

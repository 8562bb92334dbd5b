/*
 * Holds the error log table: a LogErrorsTableModel shown in a GrayWhiteTable inside a scroll pane,
 * with a focus traversal that contains only the table. The constructor builds the table, and
 * InitTable later sets its look, the per-column renderers and which columns can be sorted. The
 * table's row sorter sits between view and model, so the row helpers convert indexes in both
 * directions and callers can work in view rows.
 */
package com.ralvenex.pdmgui.presentation.logs;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.gui.GrayWhiteTable;
import com.ralvenex.pdmgui.model.Change;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.logs.Log;
import com.ralvenex.pdmgui.model.logs.LogManager;
import com.ralvenex.pdmgui.presentation.ImageRenderer;
import com.ralvenex.pdmgui.presentation.PdmTableModel;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Comparator;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.table.TableRowSorter;

public class LogErrorsPanel extends JPanel {

	private static final long serialVersionUID = 3187359830772437779L;
	private static final String CONNECTED_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/connected.gif";

	private FocusTraversal focusTraversal;
	private PdmTableModel<Log> tableModel;
	private GrayWhiteTable table;
	private DeviceManager deviceManager;
	private LogManager logManager;

	public LogErrorsPanel(DeviceManager deviceManager, LogManager logManager) {
		this.deviceManager = deviceManager;
		this.logManager = logManager;
		build();
	}
	
	/**
	 * Creates the model and table; callers then add items with setItems and style the table with
	 * InitTable.
	 */
	void build() {
		tableModel = new LogErrorsTableModel(logManager, deviceManager);

		setLayout(new GridBagLayout());
		
		// Hide the grid lines by painting them in the background color.
		table = new GrayWhiteTable(tableModel);
		table.setGridColor(table.getBackground());

		add(new PdmTableScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));

		// Add components to focus traversal.
		focusTraversal = new FocusTraversal();
		focusTraversal.addNextComponent(table);

	
	}
	
	/**
	 * Sets a 30-pixel row height, turns off gray-white striping, shows only horizontal lines in
	 * light gray in place of the background-colored grid set in build, and turns off row
	 * selection.
	 */
	void InitTable() {
		
		getTable().setRowHeight(30);
		getTable().disableGrayWhite();
		getTable().setShowVerticalLines(false);
		getTable().setShowHorizontalLines(true);
		getTable().setGridColor(new Color(224, 224, 224));
		getTable().setRowSelectionAllowed(false);
	
	    ImageRenderer onlineRenderer = new ImageRenderer();
		onlineRenderer.add("Yes", new ImageIcon(getClass().getResource(CONNECTED_ICON_PATH)), "");
		onlineRenderer.add("No", null,"");
		// Columns are found by their header text, so these constants must equal the names the
		// model reports.
		table.getColumn(LogErrorsTableModel.LOG_ONLINE).setCellRenderer(onlineRenderer);
		
		LogErrorMessageRenderer errorMessageRenderer  = new LogErrorMessageRenderer();
		// The event and info columns hold whole Log objects, and these renderers pick which field
		// to show.
		table.getColumn(LogErrorsTableModel.LOG_EVENT).setCellRenderer(errorMessageRenderer);

		LogErrorInfoRenderer errorInfoRenderer  = new LogErrorInfoRenderer();
		table.getColumn(LogErrorsTableModel.LOG_INFO).setCellRenderer(errorInfoRenderer);
		
		// The selection column is not sortable
		getTableSorter().setSortable(getTable().getColumn(LogErrorsTableModel.LOG_SELECT).getModelIndex(), false);
	}

	public FocusTraversal getFocusTraversal() {
		return focusTraversal;
	}

	protected GrayWhiteTable getTable() {
		return table;
	}

	protected PdmTableModel<Log> getModel() {
		return this.tableModel;
	}
	
	/**
	 * Model index of the tick column, which the dialog compares against table events and header
	 * clicks.
	 */
	protected int getModelSelectedColumnIndex() {
		
		return tableModel.getColumnIndex(LogErrorsTableModel.LOG_SELECT);
	}
	
	private TableRowSorter<?> getTableSorter() {
		return table.getTableSorter();
	}

	/**
	 * Converts a view row to a model row first: with the table sorted so that the fifth model row
	 * shows on top, row 0 returns model row 4.
	 */
	protected Log getObjectAtRow(int row) {
		int convertedRow = getTableSorter().convertRowIndexToModel(row);
		return tableModel.getObjectAtRow(convertedRow);
	}

	/**
	 * Model row to view row; a negative result means the object is not in the model and is passed
	 * back unchanged.
	 */
	protected int getRowForObject(Object obj) {
		int row = tableModel.getRowForObject(obj);
		if (row < 0) {
			return row;
		}
		return getTableSorter().convertRowIndexToView(row);
	}

	protected void setColumnComparator(int column, Comparator<?> comparator) {
		getTableSorter().setComparator(column, comparator);
	}

	/**
	 * Both item updates are synchronized on this panel and go straight to the model.
	 */
	public synchronized void setItems(Log[] items) {
		tableModel.setItems(items);
	}

	public synchronized void updateItem(Log log, Change change) {
		tableModel.updateItem(log, change);
	}
}

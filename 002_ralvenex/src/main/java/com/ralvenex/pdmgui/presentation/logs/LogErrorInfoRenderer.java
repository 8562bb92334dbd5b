/*
 * Renders a cell whose value is a whole Log, showing the log's info string only when its event
 * status is failed.
 */
package com.ralvenex.pdmgui.presentation.logs;

import com.ralvenex.pdmgui.model.logs.Log;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class LogErrorInfoRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 7915132242934103843L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		Log log = (Log) value;
		switch(log.getEventStatus()){
		case  statusFailed:
			setText(log.getEventInfoString());
			break;
		default:
			// The same label is reused for every cell, so other statuses must set empty text or
			// would keep the previous row's text.
			setText("");
			break;
		}
		return this;
	}
}

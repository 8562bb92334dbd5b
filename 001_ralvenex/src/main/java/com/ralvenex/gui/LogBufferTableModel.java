/*
 * Shows an array of java.util.logging records as a four-column table, one row per record. The
 * array is swapped in whole by setRecords, and every cell is read from it on demand. The Activity
 * column builds a short summary from request and response log messages by pulling the text between
 * known XML-style tags.
 */
package com.ralvenex.gui;

import java.util.logging.LogRecord;

/**
 * A table model that provides log buffer records information to the GUI.
 * 
 */
public class LogBufferTableModel extends ObjectTableModel {
	/**
	 * Serialization version for the table model.
	 */
	private static final long serialVersionUID = -8628827735847272347L;

	/**
	 * Header labels; the indexes here match the column cases in getValueAt.
	 */
	private static final String[] COLUMN_NAMES = { "Time", "Level", "Activity", "Info" };

	/**
	 * Stays null until setRecords is first called, and getRowCount treats null as zero rows.
	 */
	private LogRecord[] records;

	/**
	 * Keeps the given array by reference, not a copy, then fires a full data-changed event so
	 * listening views re-read the row count and every cell.
	 */
	public synchronized void setRecords(LogRecord[] records) {
		this.records = records;
		fireTableDataChanged();
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	@Override
	public String getColumnName(int col) {
		return COLUMN_NAMES[col];
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	@Override
	public int getRowCount() {
		if (records == null) {
			return 0;
		}
		return records.length;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int row, int col) {
		
		switch (col) {
		case 0:
			// Raw epoch milliseconds boxed as a Long; this model does no date formatting.
			return new Long(records[row].getMillis());
		case 1:
			return records[row].getLevel().toString();
		case 2:
			String msg;
			if(records[row].getMessage()==null) return "";
			// Only the first 250 characters are examined, so tags that start later are not found
			// and the summary comes out shorter.
			if(records[row].getMessage().length()>250) {
				msg = records[row].getMessage().substring(0, 250);			
			} else {
				msg = records[row].getMessage();
			}

			// A summary is produced only when the message begins exactly with "Request" or
			// "Response"; any other message gets an empty Activity cell.
			boolean request = msg.indexOf("Request")==0;
			boolean response = msg.indexOf("Response")==0;
			if(!request && !response) return "";
			
			int activityStartTagIdx = msg.indexOf(activityStartTag);
			int activityEndTagIdx = msg.indexOf(activityEndTag);
			StringBuilder result = new StringBuilder();
			// For example, "Response<activityid>42</activityid><status>OK</status>" yields "42"
			// here, and then " <- OK" is appended below, giving "42 <- OK".
			if(activityStartTagIdx>=0 && activityEndTagIdx>=0) {
				result.append(msg.substring(activityStartTagIdx+activityStartTag.length(), activityEndTagIdx));
			}
			if(request) {
				result.append(" ->");
			} else {
				int statusStartTagIdx = msg.indexOf(statusStartTag);
				int statusEndTagIdx = msg.indexOf(statusEndTag);
				if(statusStartTagIdx>=0 && statusEndTagIdx>=0) {
					result.append(" <- ");
					result.append(msg.substring(statusStartTagIdx+statusStartTag.length(), statusEndTagIdx));
				}
			}
			return result.toString();
		case 3:
			return records[row].getMessage();
		default:
			return "";
		}
	}

	/**
	 * Tag markers searched for in the message text; the lengths of the start tags are used to skip
	 * past them.
	 */
	private static final String activityStartTag = "<activityid>";
	private static final String activityEndTag = "</activityid>";
	private static final String statusStartTag = "<status>";
	private static final String statusEndTag = "</status>";

	/**
	 * Gives the LogRecord itself, which getRowForObject compares by equals to map a record back to
	 * its row.
	 */
	public Object getObjectAtRow(int row) {
		return records[row];
	}

}

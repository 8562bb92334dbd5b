package com.ralvenex.gui;

import javax.swing.table.AbstractTableModel;

/**
 * A table model whose rows have a one-to-one mapping to an object type.
 * 
 */
public abstract class ObjectTableModel extends AbstractTableModel {
	static private final long serialVersionUID = 7356520542767416753L;

	/**
	 * Get the object type being wrapped by the provided row.
	 * 
	 * @param row
	 *            the row of the desired object to be returned
	 * @return the object at the given row
	 */
	public abstract Object getObjectAtRow(int row);

	/**
	 * Get the row associated with the provided object.
	 * 
	 * @param object
	 *            the object to get the row mapping for
	 * @return the row the given object maps to, or -1 if the object could not
	 *         be found
	 */
	public int getRowForObject(Object object) {
		// Linear scan using equals, so the first matching row wins when objects repeat. The object
		// must not be null.
		int rowCount = getRowCount();
		for (int row = 0; row < rowCount; row++) {
			if (object.equals(getObjectAtRow(row))) {
				return row;
			}
		}
		return -1;
	}
}

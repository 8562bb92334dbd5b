package com.ralvenex.pdmgui.presentation.parameters;

import com.ralvenex.pdmgui.model.parameters.Parameter;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The table cell renderer for displaying parameter names with a different color for each parameter state.
 */
public class ParameterNameRenderer extends DefaultTableCellRenderer {

	/** Unique ID for serialization. */
	private static final long serialVersionUID = 390782925392507323L;

	/**
	 * The Parameters table model. This is used to get the parameter of each row, whose state controls the color of
	 * each displayed cell.
	 */
	private ParametersTableModel tableModel;

	/**
	 * Creates a new parameter name renderer.
	 *
	 * @param tableModel The Parameters table model. This is used to get the parameter of each row, whose state
	 *            controls the color of each displayed cell.
	 */
	public ParameterNameRenderer(ParametersTableModel tableModel) {
		// Save the table model:
		this.tableModel = tableModel;
	}

	/** {@inheritDoc} */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// Shade alternate rows of cells in the table:
		if (isSelected) {
			setBackground(Color.LIGHT_GRAY); // used for both odd and even rows
		} else {
			// Use the default background color or a very light gray shade:
			setBackground(row % 2 != 0 ? table.getBackground() : new Color(240, 240, 240));
		}

		if (value instanceof String) {
			// The row index is passed straight to the model, so this assumes the table is neither
			// sorted nor filtered; otherwise the view row would name the wrong parameter.
			Parameter parameter = tableModel.getParameter(row);

			// Set the foreground color, which is the text color, based on the state of the parameter:
			if (!parameter.isValid()) {
				// The order of these checks sets the color priority: an invalid parameter is
				// red-flagged before hidden, read-only, modified, template or non-default, so only
				// the first matching state shows.
				setForeground(ParameterColorPriority.INVALID.getColor());
			} else if (!parameter.isVisible()) {
				setForeground(ParameterColorPriority.HIDDEN.getColor());
			} else if (!parameter.isEditable()) {
				setForeground(ParameterColorPriority.READONLY.getColor());
			} else if (parameter.isModified()) {
				setForeground(ParameterColorPriority.MODIFIED.getColor());
			} else if (parameter.isSelected()) {
				setForeground(ParameterColorPriority.TEMPLATE.getColor());
			} else if (!parameter.isDefault()) {
				setForeground(ParameterColorPriority.NON_DEFAULT.getColor());
			} else {
				setForeground(ParameterColorPriority.NORMAL.getColor());
			}

			// The short help for the parameter provides a hint for its definition:
			if (parameter.getShortHelpText().length() > 0) {
				setToolTipText(parameter.getShortHelpText());
			} else {
				setToolTipText(null);
			}

			// Set the parameter name.
			setText(parameter.getDisplayName());
		}

		// The same component is reused for every cell, so each property must be set on every call
		// or a previous row's tool tip and color would carry over; non-String values keep the last
		// row's text and foreground.
		return this;
	}

}

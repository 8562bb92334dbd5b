package com.ralvenex.pdmgui.presentation.parameters;

import com.ralvenex.pdmgui.model.parameters.Parameter;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The table cell renderer for displaying parameter values with a different color for each parameter state.
 */
public class ParameterValueRenderer extends DefaultTableCellRenderer {

	/** Unique ID for serialization. */
	private static final long serialVersionUID = -7474282464036647632L;

	/**
	 * The Parameters table model. This is used to get the parameter of each row, whose state controls the color of
	 * each displayed cell.
	 */
	private ParametersTableModel tableModel;

	/**
	 * Creates a new parameter value renderer.
	 *
	 * @param tableModel The Parameters table model. This is used to get the parameter of each row, whose state
	 *            controls the color of each displayed cell.
	 */
	public ParameterValueRenderer(ParametersTableModel tableModel) {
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
			// Like the name renderer, this maps the view row directly to the model row.
			Parameter parameter = tableModel.getParameter(row);
			
			// Display the value of this parameter in formatted form:
			setText(parameter.getDisplayValue());
			
			// Set the foreground color, which is the text color, based on the state of the parameter:
			if (!parameter.isValid()) {
				// Unlike the name column, hidden state is not checked here, so a hidden
				// parameter's value takes the next matching color, such as read-only or modified.
				setForeground(ParameterColorPriority.INVALID.getColor());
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
			// A null or empty short help text is passed through unchanged rather than being
			// cleared to null.
			setToolTipText(parameter.getShortHelpText());
			
		}

		// The renderer component is shared across cells; non-String values leave text, color and
		// tool tip from the previous call.
		return this;
	}

}

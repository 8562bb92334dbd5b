/*
 * Adapts an array of Parameter objects to a table of three columns (name, value, help) or four in
 * template mode (select, name, value, help). Every column-indexed method adds one to the column
 * number outside template mode, so a single switch serves both layouts: non-template column 1
 * becomes case 2, the value. Rows count only visible parameters unless the show-invisible setting
 * is on, and getParameter maps a row number back to its array entry the same way. Writes go
 * straight into the Parameter and then fire a full data change.
 */
package com.ralvenex.pdmgui.presentation.parameters;

import com.ralvenex.pdmgui.model.parameters.Parameter;
import com.ralvenex.pdmgui.presentation.ComboBoxItem;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import javax.swing.table.AbstractTableModel;

public class ParametersTableModel
	extends AbstractTableModel
{
	private static final long serialVersionUID = 5895629073408029732L;
	private boolean isTemplate;
	/**
	 * Starts as an empty array so row counting works before any branch is selected.
	 */
	private Parameter[] parameters;

	public ParametersTableModel(boolean isTemplate)
	{
		super();
		this.isTemplate = isTemplate;
		parameters = new Parameter[0];
	}

	public void setParameters(Parameter[] parameters)
	{
		this.parameters = parameters;
		fireTableDataChanged();
	}

	public void clear()
	{
		parameters = new Parameter[0];
		fireTableDataChanged();
	}

	@Override
	public int getColumnCount()
	{
		// Template mode adds the select column in front of name, value and help.
		return isTemplate ? 4 : 3;
	}

	@Override
	public int getRowCount()
	{
		// Is this the best place to implement handling of visible/invisible parameters?
		if (Config.isSet(SystemSetting.SHOW_INVISIBLE_PARAMETERS)) {
			return parameters.length;
		} else {
			// Visible parameters are recounted, and the setting re-read, on every call.
			int visibleRowCount = 0;
			for (Parameter param : parameters) {
				if (param.isVisible()) {
					visibleRowCount++;
				}
			}
			return visibleRowCount;
		}
	}

	@Override
	public Object getValueAt(int row, int col)
	{
		Parameter p = getParameter(row);
		if (!isTemplate)
		{
			// Maps the non-template column number onto the template layout used by the switch.
			col++;
		}
		switch (col)
		{
			case 0:
				return p.isSelected();
			case 1:
				return p.getDisplayName();
			case 2:
				return p.getDisplayValue();
			case 3 :
				return "?" ; // icon loaded in the UI
			default:
				return "";
		}
	}

	@Override
	public Class getColumnClass(int col)
	{
		if (!isTemplate)
		{
			col++;
		}
		switch (col)
		{
			case 0:
				return Boolean.class;
			case 1:
				return String.class;
			case 2:
				return String.class;
			case 3:
				return String.class;
			default:
				return String.class;
		}
	}

	@Override
	public boolean isCellEditable(int row, int col)
	{
		boolean editable = false;
		Parameter p = getParameter(row);
		if (!isTemplate)
		{
			col++;
		}
		switch (col)
		{
			case 0:
				// The select checkbox follows the same editability as the value.
				editable = p.isEditable();
				break;
			case 1:
				editable = false;
				break;
			case 2:
				editable = p.isEditable();
				break;
			case 3 :
				editable = false ;
				break ;
			default:
				editable = false;
		}
		return editable;
	}

	// This method is called by JTable to identify the column, set by a model.
	@Override
	public String getColumnName(int col)
	{
		if (!isTemplate)
		{
			col++;
		}
		switch (col)
		{
			case 0:
				return Translator.translate(TranslationId.PARM_TBL_MODEL_SELECTED);
			case 1:
				return Translator.translate(TranslationId.PARM_TBL_MODEL_NAME);
			case 2:
				return Translator.translate(TranslationId.PARM_TBL_MODEL_VALUE);
			case 3:
				return "" ;
			default:
				return "";
		}
	}

	@Override
	public void setValueAt(Object value, int row, int col)
	{
		Parameter param = getParameter(row);
		if (!isTemplate)
		{
			col++;
		}
		switch (col)
		{
			case 0:
				// Any change to the select column fires a full refresh, which also repaints the
				// tree colours in the panel.
				param.setSelected((Boolean) value);
				fireTableDataChanged();
				break;
			case 2:
				if (param.hasEnumeration())
				{
					// Enumerated values arrive as the combo item. Re-choosing the current value
					// changes nothing. A new choice stores its data value and, in template mode,
					// also ticks the parameter's select box.
					ComboBoxItem comboItem = (ComboBoxItem) value;
					if (!param.getDataValue().equals(comboItem.getData()))
					{
						param.setDataValue((String) comboItem.getData());
						if (isTemplate)
							param.setSelected(true);
					}
				}
				else
				{
					// Free text is converted and stored by the Parameter from its display form.
					param.setFromDisplayValue((String) value);
				}
				// Fires even when the value was unchanged, so the tree colours are recomputed
				// after every edit.
				fireTableDataChanged();
				break;
			default:
				break;
		}
	}

	public int getParameterNameColumnNo()
	{
		return isTemplate ? 1 : 0;
	}

	public int getParameterValueColumnNo()
	{
		return isTemplate ? 2 : 1;
	}

	public int getHelpColumnNo()
	{
		return isTemplate ? 3 : 2;
	}

	public int getSelectColumnNo()
	{
		// Meaningful only in template mode; otherwise index 0 is the name column.
		return 0;
	}

	/**
	 * Counts visible entries only. For example, with [A visible, B hidden, C visible], row 1
	 * returns C. A row past the last match throws IndexOutOfBoundsException, and in show-invisible
	 * mode the array access throws its own subclass of it.
	 */
	public Parameter getParameter(int row)
	{
		// Is this the best place to implement handling of visible/invisible parameters?
		if (Config.isSet(SystemSetting.SHOW_INVISIBLE_PARAMETERS)) {
			return parameters[row];
		} else {
			int index = 0;
			for (Parameter param : parameters) {
				if (param.isVisible()) {
					if (row == index) {
						return param;
					}
					index++;
				}
			}
		}
		throw new IndexOutOfBoundsException();		
	}
}

/*
 * Abstract table model over a PdmManager's items; subclasses supply a string converter and the
 * column indexes holding parameter version and device type.
 */
package com.ralvenex.pdmgui.presentation;

import com.ralvenex.gui.PdmManager;

import javax.swing.table.TableStringConverter;

public abstract class ParameterDefinitionTableModel<T> extends PdmTableModel<T>
{
	private static final long serialVersionUID = 3806229318561475952L;

	public ParameterDefinitionTableModel(PdmManager<T> manager)
	{
		super(manager);
	}
	
	public abstract TableStringConverter getStringConverter();
	
	public abstract int getParameterVersionColumn();
	
	public abstract int getDeviceTypeColumn();
}

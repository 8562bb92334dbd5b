/*
 * A named device value with getters for its display and data forms, its label, and its editable
 * and visible flags.
 */
package com.ralvenex.pdmgui.model.parameters;

import java.io.Serializable;

public interface DeviceVariable extends Serializable {

	public String getSymbolicName();
	
	public String getDisplayValue();
	
	public String getDataValue();
	
	public String getDisplayName();
	
	public boolean isEditable();
	
	public boolean isVisible();
}

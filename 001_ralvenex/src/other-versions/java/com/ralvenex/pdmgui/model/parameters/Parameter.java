package com.ralvenex.pdmgui.model.parameters;

/**
 * The interface used to represent a parameter that can be displayed and
 * manipulated through a generic interface
 */
public interface Parameter extends DeviceVariable {

	public boolean isValid();
	
	public boolean isValidValue(String value);
	
	public boolean isModified();
	
	public boolean isDefault();
	
	public void setSelected(boolean isSelected);
	
	public boolean isSelected();
	
	/**
	 * Takes the shown form of the value; setDataValue takes the stored form.
	 */
	public void setFromDisplayValue(String value);
	
	public void setDataValue(String value);
	
	public String getDefaultValue();
	
	public String getHelpText();
	
	public String getShortHelpText();
	
	public boolean hasEnumeration();
	
	public ParameterEnumeration getEnumeration();
	
	/**
	 * Sets the initial value that isModified and isDefault are judged against.
	 */
	public void setStartValue(String value);
	
	public String getInputHelpText();
	
	public boolean isIncludeInTemplate();
	
	public void setReadOnly();
	
}

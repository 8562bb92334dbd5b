/*
 * Holds one parameter's value as a data-type string together with the rules that check it and the
 * conversions to and from the text the user sees. Three strings track state: the fixed default,
 * the start value loaded from the device and the current value being edited; isModified compares
 * current to start and reset copies start back. Validity is checked from both sides: isValid
 * converts the stored data value to presentation form, isValidValue converts typed presentation
 * text to data form, and each then applies the data type, presentation type, bounds and illegal
 * value.
 */
package com.ralvenex.pdmgui.model.parameters.v2;

import java.io.Serializable;

public class ParameterValue implements Serializable
{
    private static final long serialVersionUID = -2501088732961620649L;
    
    
	private ParameterDataType         dataType;
    private ParameterPresentationType presentationType;
    private BoundedValue              bounds;
    
    private String currentValue;
    private String startValue;
    
    private String defaultValue;
    
    /** A data value the definition forbids, or null. */
    private String illegalValue;
    
    public ParameterValue( final ParameterDataType         dataType, 
    					   final ParameterPresentationType presentationType, 
    					   final BoundedValue              bounds, 
    					   final String                    defaultValue,
    					   final String                    illegalValue        )
    {
		this.dataType = dataType;
		this.presentationType  = presentationType;
		this.bounds            = bounds;
		
		this.defaultValue      = defaultValue;
		this.illegalValue      = illegalValue;
		// Current and start both begin at the default, so a new value is neither modified nor away
		// from its default.
		currentValue = defaultValue;
		startValue   = defaultValue;
    }
    
    public boolean isValid()
    {
    	String presentationValue = presentationType.convertFromDataType( dataType, currentValue );
        // Bounds are checked against the presentation form, not the data form; a null illegalValue
        // never equals the value, so nothing extra is excluded.
        return dataType.isValid( currentValue ) && presentationType.isValid( presentationValue ) && bounds.isValid( presentationValue ) && !currentValue.equals( illegalValue );
    }
    
    public boolean isValidValue( final String value )
    {
    	String dataValue = presentationType.convertToDataType( dataType, value );
    	return dataType.isValid( dataValue ) && presentationType.isValid( value ) && bounds.isValid( value ) && !dataValue.equals( illegalValue );
    }
    
    public boolean isModified()
    {
    	// Comparison ignores case, so a current "0a" after a start of "0A" does not count as
    	// modified.
    	return !startValue.equalsIgnoreCase( currentValue );
    }
    
    public boolean isDefault()
    {
    	return defaultValue.equalsIgnoreCase( currentValue );
    }
    
    public String getDefaultValue()
    {
        return defaultValue;
    }
    
    public String getValue()
    {
        return currentValue;
    }
    
    public void setValue( final String currentValue )
    {
    	this.currentValue = currentValue;
    }
    
    public String getPresentationValue()
    {
        return presentationType.convertFromDataType( dataType, currentValue );
    }
    
    public void setPresentationValue( final String presentationValue )
    {
    	// Nothing is validated here; isValidValue performs the same conversion when a check is
    	// wanted.
    	currentValue = presentationType.convertToDataType( dataType, presentationValue );
    }
    
    public void setStartValue( final String currentValue )
    {
    	this.currentValue = currentValue;
    	// Writing both fields makes this the new baseline for isModified and reset.
    	this.startValue   = currentValue;
    }
    
    public void reset()
    {
        currentValue = startValue;
    }
    
    public ParameterDataType getDataType()
    {
        return dataType;
    }
    
    public ParameterPresentationType getPresentationType()
    {
        return presentationType;
    }
    
    public BoundedValue getBounds()
    {
        return bounds;
    }
    
    public String getMinPresentationValue()
    {
        // The bound is followed by a space and the presentation type's display string.
        return bounds.getMinPresentationValue( presentationType ) + " " + presentationType.toDisplayString();
    }
    
    public String getMaxPresentationValue()
    {
        return bounds.getMaxPresentationValue( presentationType ) + " " + presentationType.toDisplayString();
    }
    
    public String getDefaultPresentationValue()
    {
        return presentationType.convertFromDataType( dataType, defaultValue );
    }
    
    @Override
	public String toString()
    {
        return "Type: "+dataType+" Value: "+currentValue+" Min: "+bounds.getMin()+" Max: "+bounds.getMax();
    }

    public String getInputHelpText() 
    {
    	return presentationType.getInputHelpText( bounds.getMin(), bounds.getMax() );
    }
}

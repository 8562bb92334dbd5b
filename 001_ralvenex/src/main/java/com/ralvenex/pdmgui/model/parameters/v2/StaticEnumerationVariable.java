/*
 * Exposes a fixed key and value as a device variable: the key serves as both symbolic and display
 * name, and the value as both data and display value. It is always visible and never editable, and
 * nothing can change it after construction.
 */
package com.ralvenex.pdmgui.model.parameters.v2;

import com.ralvenex.pdmgui.model.parameters.DeviceVariable;

public class StaticEnumerationVariable implements DeviceVariable 
{
    private static final long serialVersionUID = -3451428854895909286L;
    
    
    private String key;
    private String value;

    public StaticEnumerationVariable( final String key, final String value )
    {
        this.key   = key;
        this.value = value;
    }
    
    public String getDisplayName() 
    {
        return getSymbolicName();
    }

    public String getDisplayValue() 
    {
        return getDataValue();
    }

    public String getSymbolicName() 
    {
        return key;
    }

    public String getDataValue() 
    {
        return value;
    }

    public boolean isEditable() 
    {
        return false;
    }

    public boolean isVisible() 
    {
        return true;
    }
}

/*
 * Bounds numeric parameters by value: text is parsed as a long in the stored radix and must lie
 * between min and max inclusive, and the bounds are rendered for display according to the
 * presentation type.
 */
package com.ralvenex.pdmgui.model.parameters.v2;

import com.ralvenex.util.ipaddress.IpAddress;

public class ValueBoundedValue extends BoundedValue 
{
    private static final long serialVersionUID = -8499435793574350597L;

    
    private int radix;
    
    public ValueBoundedValue( final long min, final long max )
    {
        super( min, max );
        // Decimal is used when no radix is given.
        radix = 10;
    }
    
    public ValueBoundedValue( final long min, final long max, final int radix )
    {
        super( min, max );
        this.radix = radix;
    }

    @Override
    boolean isValid( final String value )
    {
        try 
        {
        	// Example with radix 16: "1F" parses to 31 and passes for min 0 and max 255; text that
        	// does not parse, including null, gives false.
        	return Long.parseLong( value, radix ) >= getMin() && Long.parseLong( value, radix ) <= getMax();
        } 
        catch ( NumberFormatException e )
        {
            return false;
        }
    }
    
    @Override
    String getMinPresentationValue( final ParameterPresentationType presentationType )
    {
		switch ( presentationType )
		{
			case hexPresentation:
				// Hex bounds get a 0x prefix and upper-case digits, for example 255 becomes
				// "0xFF".
				return "0x"+Long.toHexString( getMin() ).toUpperCase();
				
			case ipAddressPresentation:
				// The bound is rendered as an address through IpAddress instead of as a number.
				return IpAddress.getAddressAsString( getMin() );
				
			default:
				return Long.toString( getMin() );
		}
    }
    
    @Override
    String getMaxPresentationValue( final ParameterPresentationType presentationType )
    {
		switch ( presentationType )
		{
			case hexPresentation:
				return "0x"+Long.toHexString( getMax() ).toUpperCase();
				
			case ipAddressPresentation:
				return IpAddress.getAddressAsString( getMax() );
				
			default:
				return Long.toString( getMax() );
		}
    }

}

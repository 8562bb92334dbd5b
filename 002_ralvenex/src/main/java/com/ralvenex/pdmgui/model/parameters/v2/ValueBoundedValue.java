/*
 * Checks a string against a numeric min/max range and renders those bounds as text. isValid parses
 * the input in the configured radix. The two presentation methods format the inherited bounds as
 * uppercase hex with a 0x prefix, as an IP address string, or as plain decimal.
 */
package com.ralvenex.pdmgui.model.parameters.v2;

import com.ralvenex.util.ipaddress.IpAddress;

public class ValueBoundedValue extends BoundedValue {
	private static final long serialVersionUID = -8499435793574350597L;

	private int radix;

	public ValueBoundedValue(long min, long max) {
		super(min, max);
		// Without an explicit radix, input is read as decimal.
		radix = 10;
	}

	public ValueBoundedValue(long min, long max, int radix) {
		super(min, max);
		this.radix = radix;
	}

	boolean isValid(String value){
		try {			
			// Parses in the configured radix before the inclusive range check, so with radix 16
			// the input "1F" is read as 31. Text that does not parse, including null, gives false
			// rather than an exception.
			return Long.parseLong(value, radix)>=getMin()&&Long.parseLong(value, radix)<=getMax();			
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	String getMinPresentationValue(ParameterPresentationType presentationType) {
		switch (presentationType.getType()) {
		case hexPresentation:
			return "0x"+ Long.toHexString(getMin()).toUpperCase();
		case ipAddressPresentation:
			return IpAddress.getAddressAsString(getMin());
		default:
			return Long.toString(getMin());
		}
	}
	
	String getMaxPresentationValue(ParameterPresentationType presentationType) {
		switch (presentationType.getType()) {
		case hexPresentation:
			return "0x"+ Long.toHexString(getMax()).toUpperCase();
		case ipAddressPresentation:
			return IpAddress.getAddressAsString(getMax());
		default:
			return Long.toString(getMax());
		}
	}
	
}

/*
 * Checks and converts the text a user enters for one parameter according to how that parameter is
 * presented (decimal, hex, IP address, pattern and so on), and builds the labels and help text
 * shown for it. The presentation kind is fixed at construction from an XML element name, and for
 * custom presentations a regex pattern is set afterwards. isValid checks raw input.
 * convertToDataType turns displayed text into the stored data type, and convertFromDataType turns
 * stored text back into the displayed form. Both conversions return the input unchanged when
 * parsing fails with a NumberFormatException.
 */
package com.ralvenex.pdmgui.model.parameters.v2;

import com.ralvenex.util.ipaddress.IpAddress;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * The presentation of one parameter. Type names must match the presentation element names in the
 * XML, because the constructor looks them up with valueOf.
 */
public class ParameterPresentationType implements Serializable {
    private static final long serialVersionUID = 6148391297035522911L;

    /**
     * The numeric kinds are checked by parsing into a long, the array, custom and ascii kinds by
     * regular expression, and the string and enumeration kinds accept any text.
     */
    public enum Type {
    decimalPresentation,
    decimalArrayPresentation,
    hexPresentation,
    hexArrayPresentation,
    stringPresentation,
    customPresentation,
    ipAddressPresentation,
    asciiPresentation,
    enumPresentation,
    dynamicEnumPresentation }

    private final Type type;

    /**
     * Regex applied by isValid to the whole value for customPresentation and quoted in its input
     * help; ParameterParserV2 sets it from the pattern attribute.
     */
    private String customPresentationValue = "";

    /**
     * Type.valueOf throws IllegalArgumentException for a name that is not one of the constants, so
     * an unknown presentation element aborts construction.
     */
    public ParameterPresentationType(String name) {
        type = Type.valueOf(name);
    }

    public Type getType() {
        return type;
    }
    
    public void setCustomPresentationValue(String value) {
        customPresentationValue = value;
    }

    public String getCustomPresentationValue() {
        return customPresentationValue;
    }
    
	/**
	 * Empty input is accepted for every kind before any check, so a blank field is always valid;
	 * otherwise the check depends on the kind.
	 */
	public boolean isValid(String value) {
		if (value.length() == 0) {
			return true;
		}
		
		switch (type) {
		// Only a NumberFormatException from IpAddress.parseAddress marks the address invalid; the
		// parsed result is discarded.
		case ipAddressPresentation:
			try {
				IpAddress.parseAddress(value);
			} catch (NumberFormatException e) {
				return false;
			}
			return true;
			
		case customPresentation:
			// String.matches requires the whole value to match the pattern, not just a part of it.
			return value.matches(customPresentationValue);
			
		// Long.parseLong accepts an optional leading sign, so "-5" is valid, while a value outside
		// the long range such as "9223372036854775808" is not.
		case decimalPresentation:
			try {
				Long.parseLong(value);
			} catch (NumberFormatException e) {
				return false;
			}
			return true;
			
		// Only unsigned digits are allowed, with no length limit, so unlike decimalPresentation a
		// sign is rejected and values beyond the long range pass.
		case decimalArrayPresentation:
			return value.matches("^[0-9]*$");

        case hexPresentation:
            // Parsed as a signed long in base 16, so "7FFFFFFFFFFFFFFF" passes but
            // "8000000000000000" fails, and a leading minus is accepted.
            try {
                Long.parseLong(value, 16);
            } catch (NumberFormatException e) {
                return false;
            }
            return true;

        case hexArrayPresentation:
            return value.matches("^[0-9A-Fa-f]*$");

			
		case stringPresentation:
			return true;
			
		case asciiPresentation:
			// Every character must belong to this class; a tab, a newline or any character not
			// listed makes the value invalid.
			return value.matches("[ !\"#$%&\u00b4()*+,-./0-9:;<=>?@A-Z\\[\\\\\\]^_`a-z{|}~]*");
			
		case enumPresentation:
		case dynamicEnumPresentation:
			return true;
			
		default:
			return true;
		}
	}
	
	/**
	 * Dispatches on the stored data type; a data type matching none of the cases yields an empty
	 * string rather than the input.
	 */
	public String convertToDataType(ParameterDataType dataType, String value) {
	    switch (dataType) {
	    case hex:
	        return convertToHexValue(value);
	        
	    case decimal:
	        return convertToDecimalValue(value);
	        
	    case string:
	        return value;
	    }
	    
	    return "";
	}
	
	/**
	 * Converts displayed text to hex digits, e.g. a decimal "255" gives "FF"; hex, custom and
	 * string input passes through as entered, and unparseable numbers come back unchanged via the
	 * catch.
	 */
	private String convertToHexValue(String value) {
	    try {
            switch (type) {
            case ipAddressPresentation:
                // The address's hex form is upper-cased so it has the same format as the result
                // for decimal input.
                return IpAddress.parseAddress(value).getAddressAsHexString().toUpperCase();
    
            case decimalArrayPresentation:
            case decimalPresentation:
                return Long.toHexString(Long.parseLong(value)).toUpperCase();
    
            case hexArrayPresentation:
            case hexPresentation:
            case customPresentation:
            case stringPresentation:
                return value;

            default:
                return value;
            }
	    } catch (NumberFormatException e) {
	        return value;
	    }
	}
	
	/**
	 * Hex text becomes decimal, e.g. "FF" gives "255"; an IP address is first turned into its hex
	 * form, which is then read as base 16.
	 */
	private String convertToDecimalValue(String value) {
        try {
            switch (type) {
            case ipAddressPresentation:
                return Long.toString(Long.parseLong(IpAddress.parseAddress(value).getAddressAsHexString(), 16));
    
            case decimalArrayPresentation:
            case decimalPresentation:
            case customPresentation:
            case stringPresentation:
                return value;
    
            case hexArrayPresentation:
            case hexPresentation:
                return Long.toString(Long.parseLong(value, 16));
    
            default:
                return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }
	}
	
    /**
     * Inverse of convertToDataType: takes stored text of the given data type and returns it in
     * this presentation's displayed form, or an empty string for a data type matching no case.
     */
    public String convertFromDataType(ParameterDataType dataType, String value) {
        switch (dataType) {
        case hex:
            return convertFromHexValue(value);
            
        case decimal:
            return convertFromDecimalValue(value);
            
        case string:
            return value;
        }
        
        return "";
    }
    
    private String convertFromHexValue(String value) {
        try {
            switch (type) {
            case decimalArrayPresentation:
            case decimalPresentation:
                // BigInteger keeps all 64 bits where Long.parseLong would overflow:
                // "FFFFFFFFFFFFFFFF" gives longValue -1, so the result is "-1" instead of a
                // NumberFormatException.
                return Long.toString(new BigInteger(value, 16).longValue());
    
            case hexArrayPresentation:
            case hexPresentation:
                return value;
                
            case customPresentation:
            case stringPresentation:
                // Normalises the hex text, e.g. "00ff" parses to 255 and is shown as "FF".
                return Long.toHexString(Long.parseLong(value, 16)).toUpperCase();
                
            case ipAddressPresentation:
                // Hex above 7FFFFFFFFFFFFFFF cannot be parsed here and is returned unchanged
                // through the catch.
                return IpAddress.getAddressAsString(Long.parseLong(value, 16));
                
                
            default:
                return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }
    }
    
    private String convertFromDecimalValue(String value) {
        try {
            switch (type) {
            case decimalArrayPresentation:
            case decimalPresentation:
                return value;
    
            case hexArrayPresentation:
            case hexPresentation:
                // Negative input is printed in two's complement, so "-1" becomes
                // "FFFFFFFFFFFFFFFF".
                return Long.toHexString(Long.parseLong(value)).toUpperCase();
                
            case customPresentation:
            case stringPresentation:
                // Round-trips through a long to normalise the number, so "007" becomes "7".
                return Long.toString(Long.parseLong(value));
                
            case ipAddressPresentation:
                return IpAddress.getAddressAsString(Long.parseLong(value));
                
                
            default:
                return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }
    }
	
	/**
	 * Translated label for the kinds that have one; every other kind yields an empty string.
	 * getInputHelpText appends it as the last part of the hint.
	 */
	public String toDisplayString() {
		switch (type) {
		case decimalArrayPresentation:
		    return Translator.translate(TranslationId.PARAM_V2_PRES_DECARRAY);
		    
		case hexArrayPresentation:
		    return Translator.translate(TranslationId.PARAM_V2_PRES_HEXARRAY);
		    
		case customPresentation:
		case stringPresentation:
		    return Translator.translate(TranslationId.PARAM_V2_PRES_STRING);
		    
		case asciiPresentation:
		    return Translator.translate(TranslationId.PARAM_V2_PRES_ASCII);
		}
		
		return "";
	}
	
	/**
	 * Builds a translated hint made of the entry prompt, the allowed range and the display label;
	 * when min equals max only that single value is shown, whatever the kind. Example for
	 * hexPresentation with 0 and 255: prompt, hex-value text, "0", and-text, "FF", then the empty
	 * label.
	 */
	public String getInputHelpText(long minValue, long maxValue) {
	    StringBuilder builder = new StringBuilder();
	    
	    builder.append(Translator.translate(TranslationId.PARAM_V2_PRES_HELP_ENTER) + " ");
	    
	    if (minValue == maxValue) {
	        builder.append(minValue);
	    } else {
    	    switch (type) {
    	    // For these kinds the parser stores length bounds, so they are printed as a plain "min
    	    // - max" range.
    	    case decimalArrayPresentation:
    	    case hexArrayPresentation:
    	    case stringPresentation:
    	    case asciiPresentation:
    	        builder.append(minValue);
    	        builder.append(" - ");
    	        builder.append(maxValue);
    	        break;
    
    	    case hexPresentation:
    	        builder.append(Translator.translate(TranslationId.PARAM_V2_PRES_HELP_HEX_VALUE));
    	        builder.append(Long.toHexString(minValue).toUpperCase());
    	        builder.append(" " + Translator.translate(TranslationId.PARAM_V2_PRES_HELP_HEX_AND));
    	        builder.append(Long.toHexString(maxValue).toUpperCase());
    	        break;
    	        
    	    case decimalPresentation:
    	        builder.append(Translator.translate(TranslationId.PARAM_V2_PRES_HELP_DEC_VALUE) + " ");
                builder.append(minValue);
                builder.append(" " + Translator.translate(TranslationId.PARAM_V2_PRES_HELP_DEC_AND) + " ");
                builder.append(maxValue);
                break;
    	        
    	    case customPresentation:
    	        builder.append(Translator.translate(TranslationId.PARAM_V2_PRES_HELP_CUST_VALUE) + " \"");
                builder.append(customPresentationValue);
                builder.append("\" " + Translator.translate(TranslationId.PARAM_V2_PRES_HELP_CUST_BETW) + " ");
                builder.append(minValue);
                builder.append(" " + Translator.translate(TranslationId.PARAM_V2_PRES_HELP_CUST_AND) + " ");
                builder.append(maxValue);
                break;
    	        
    	    // Bounds are printed as addresses via IpAddress.getAddressAsString.
    	    case ipAddressPresentation:
    	        builder.append(Translator.translate(TranslationId.PARAM_V2_PRES_HELP_IP_VALUE) + " ");
    	        builder.append(IpAddress.getAddressAsString(minValue));
    	        builder.append(" " + Translator.translate(TranslationId.PARAM_V2_PRES_HELP_IP_AND) + " ");
    	        builder.append(IpAddress.getAddressAsString(maxValue));
    	    }
	    }
	    builder.append(" ");
	    builder.append(toDisplayString());
	    
	    return builder.toString();
	}
	
	/**
	 * Fixed English names, unlike the translated labels of toDisplayString; each constant has its
	 * own case.
	 */
	@Override
	public String toString() {
	    switch (type) {
	    case decimalArrayPresentation:
	        return "Decimal array";
            
        case decimalPresentation:
            return "Decimal";
            
            
        case hexArrayPresentation:
            return "Hexadecimal array";
            
        case hexPresentation:
            return "Hexadecimal";
            
        case asciiPresentation:
            return "Ascii";
            
        case customPresentation:
            return "Custom";
            
        case dynamicEnumPresentation:
            return "Dynamic enumueration";
            
        case enumPresentation:
            return "Enumeration";
            
        case ipAddressPresentation:
            return "IP address";
            
        case stringPresentation:
            return "String";
	    }
	    return "";
	}
}

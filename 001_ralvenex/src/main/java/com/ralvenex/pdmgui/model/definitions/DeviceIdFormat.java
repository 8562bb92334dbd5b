package com.ralvenex.pdmgui.model.definitions;

/**
 * The format of the device id (MAC, IPEI,...)
 * We use this information for format the device id string to a more user friendly display 
 * (for example a mac address: 123456789012345 => 123-456-789-012-345)
 * 
 *
 */
public enum DeviceIdFormat {
    /**
     *  Unknown format, we can't format the device id at all
     */
    UNKNOWN(0),    
    /**
     * MAC address
     */
    MAC(1),        
    /**
     * IPEI
     */
    IPEI(2);
    
    /**
     * The internal numeric representation of the device id format
     */
    private int numericValue;  

    /**
     * Constructor
     * 
     * @param value representation of the device id format
     */
    private DeviceIdFormat(int value) {
        numericValue = value;
    }

    /**
     * Format the internal string representation of the device id to more user friendly display
     * 
     * @param unformattedString the string we want to format
     * @return The formatted device id
     */
    public String formatId(String unformattedString) {
    	// Dispatches on the constant itself, so adding a constant means adding a case here or it
    	// falls to the default and formats to an empty string.
    	switch (this) {
    	    case UNKNOWN: //We don't know how to format this ...
    	        return unformattedString;
    	    case MAC: //We do know how to format this ...
    	        // A null input throws here, while UNKNOWN and IPEI hand null straight back.
    	        StringBuffer buffer = new StringBuffer();
    	        //The mac address is separated in to blocks of three chars (dash between each block)
    	        for (int i = 0; i < unformattedString.length(); i++) {
    	            // A dash goes before every third character except the first, e.g.
    	            // "123456789012345" becomes "123-456-789-012-345". A length not divisible by
    	            // three leaves a shorter last block, "1234" gives "123-4".
    	            if (i != 0 && i%3 == 0) {
    	                buffer.append("-"); //Next character will be a dash
    	            }
    	            buffer.append(unformattedString.charAt(i));
    	        }
    	        
    	        return buffer.toString();
    	    case IPEI: //We do know how to format this ...
    	        //Not implemented, use unformatted string
    	        return unformattedString;
    	    default:
    	        return "";
    	}
    }

    /**
     * Parses the internal representation of the device id format to enum value
     * @param numericValue device id format in number format
     * @return The matching device id format enum value
     */
    public static DeviceIdFormat parse(int numericValue) {
        // Any number with no matching constant, including negatives, maps to UNKNOWN rather than
        // failing.
        for (DeviceIdFormat format : values()) {
            if (format.numericValue == numericValue) {
                return format;
            }
        }
        return UNKNOWN;
    }    

}

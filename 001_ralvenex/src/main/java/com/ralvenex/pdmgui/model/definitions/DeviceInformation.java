/*
 * Immutable record of a device's type, product, variant and id format, set once by the constructor
 * and only read through getters.
 */
package com.ralvenex.pdmgui.model.definitions;

public class DeviceInformation {

    private final String deviceType; 
    private final String product;
    private final String variant;
    /**
     * The format whose formatId renders a raw id for display, e.g. MAC turns 123456 into 123-456.
     */
    private final DeviceIdFormat deviceIdFormat;

    public DeviceInformation(String deviceType, String product, String variant,
            DeviceIdFormat deviceIdFormat) {
        super();
        this.deviceType = deviceType;
        this.product = product;
        this.variant = variant;
        this.deviceIdFormat = deviceIdFormat;
    }
    
    public String getDeviceType() {
        return deviceType;
    }

    public String getProduct() {
        return product;
    }

    public String getVariant() {
        return variant;
    }

    public DeviceIdFormat getDeviceIdFormat() {
        return deviceIdFormat;
    }
    
}

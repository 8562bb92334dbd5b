package com.ralvenex.pdmgui.model.devices;

/**
 * Device key class, used  when uniquely identifying a device
 *
 */
public final class DeviceKey implements Comparable<DeviceKey> {

    /**
     * The only state; equality, hashing, ordering and text all come from it, and a null id makes
     * hashCode, equals and compareTo throw.
     */
    private final String deviceId;
    
    /**
     * Parse a unique device key for this device identifier
     * 
     * @param deviceId The device identifier (S/N, globally unique id, ...)
     * @return the unique device key for this device identifier
     */
    public static DeviceKey parse(String deviceId) {
        // Creates a new key each call, so keys must be compared with equals and never with ==.
        return new DeviceKey(deviceId);
    }
    
    private DeviceKey(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public int hashCode() {
        return deviceId.hashCode(); 
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof DeviceKey) {
            DeviceKey key = (DeviceKey) other;
            return deviceId.equals(key.deviceId);
        }
        return super.equals(other);
    }

    @Override
    public int compareTo(DeviceKey other) {
        return deviceId.compareTo(other.deviceId);
    }
    
    @Override
    public String toString() {
        return "[" + deviceId + "]";
    }

}

package com.ralvenex.pdmgui.model.devices;

/**
 * This defines a DeviceCapability
 *
 */

public enum DeviceCapability {

	RESET_PENDING("resetpending"), DESCRIPTION_LOCKED("desclock"), DEVICE_LOCKED("locked");

	private String tagConstant;

	DeviceCapability(String tagConstant) {
		this.tagConstant = tagConstant;
	}

	/**
	 * getCapability
	 *
	 * @param value: the tag of the capability
	 * @return DeviceCapability, or null if the tag is unknown
	 */
	public static DeviceCapability getCapability(String value) {
		// Linear scan over the three tags; matching is exact and case-sensitive, and a null value
		// returns null.
		for (DeviceCapability d : DeviceCapability.values()) {
			if (d.tagConstant.equals(value)) {
				return d;
			}
		}
		return null;
	}
}

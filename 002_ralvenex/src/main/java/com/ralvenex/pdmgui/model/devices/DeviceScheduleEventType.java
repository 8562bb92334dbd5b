package com.ralvenex.pdmgui.model.devices;

import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

/**
 * Enumeration of the schedule types.
 */
public enum DeviceScheduleEventType {

	/**
	 * Display texts are translated once, when the enum class loads, so a later language change
	 * does not affect them.
	 */
	UNKNOWN(0, Translator.translate(TranslationId.DEV_SCHEDEV_UNKNOWN)), REBOOT(1, Translator.translate(TranslationId.DEV_SCHEDEV_REBOOT)), LOCK(2, Translator.translate(TranslationId.DEV_SCHEDEV_LOCK));
	private int type;
	private String text;

	/**
	 * Constructs the enumeration object for this format
	 *
	 * @param type The numeric value of the event type
	 * @param text The text representation of the event
	 */
	DeviceScheduleEventType(int type, String text) {
		this.type = type;
		this.text = text;
	}

	/**
	 * Get the numeric value for this format
	 *
	 * @return The numeric value for this format
	 */
	public int getNumericValue() {
		return this.type;
	}

	/**
	 * Get the schedule event type from the numeric value
	 *
	 * @param type The numeric value for the event type
	 * @return The event type
	 */
	public static DeviceScheduleEventType getDeviceScheduleEventType(int type) {
		for (DeviceScheduleEventType s : DeviceScheduleEventType.values()) {
			if (type == s.getNumericValue()) {
				return s;
			}
		}

		// Any unmatched number maps to UNKNOWN rather than null.
		return DeviceScheduleEventType.UNKNOWN;
	}

	/**
	 * Returns the text representation of the event type (to be used by for example combo boxes)
	 */
	@Override
	public String toString() {
		return this.text;
	}

}

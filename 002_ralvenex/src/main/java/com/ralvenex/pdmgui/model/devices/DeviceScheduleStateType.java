package com.ralvenex.pdmgui.model.devices;

import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

/**
 * Enumeration of the state types
 */
public enum DeviceScheduleStateType {

	/**
	 * Translated texts are fixed when the enum class loads, so later language changes are not
	 * reflected.
	 */
	UNKNOWN(0, Translator.translate(TranslationId.DEV_SCHED_STATE_UNKNOWN)), IMMEDIATE(1, Translator.translate(TranslationId.DEV_SCHED_STATE_IMMED)), WHEN_IDLE(2, Translator.translate(TranslationId.DEV_SCHED_STATE_WHENIDLE)), WHEN_IDLE_IN_CHARGER(3, Translator.translate(TranslationId.DEV_SCHED_STATE_INCHARGER));
	private int type;
	private String text;

	/**
	 * Constructs the enumeration object for this format
	 *
	 * @param type The numeric value of the state type
	 * @param text The text representation of the state
	 */
	DeviceScheduleStateType(int type, String text) {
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
	 * Get the schedule state type from the numeric value
	 *
	 * @param type The numeric value for the state type
	 * @return The state type
	 */
	public static DeviceScheduleStateType getDeviceScheduleStateType(int type) {
		// Loops over all values and compares the numeric code, so the codes must stay unique.
		for (DeviceScheduleStateType s : DeviceScheduleStateType.values()) {
			if (type == s.getNumericValue()) {
				return s;
			}
		}

		// An unknown number yields UNKNOWN, never null.
		return DeviceScheduleStateType.UNKNOWN;
	}

	/**
	 * Returns the text representation of the state type (to be used by for example combo boxes)
	 */
	@Override
	public String toString() {
		return this.text;
	}
}

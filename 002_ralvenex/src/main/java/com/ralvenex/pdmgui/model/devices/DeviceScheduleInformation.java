package com.ralvenex.pdmgui.model.devices;

import java.util.Date;

/**
 * Schedule information for a device
 *
 */
public class DeviceScheduleInformation {

	// The type of the event
	private DeviceScheduleEventType eventType;
	// The state of the scheduled event
	private DeviceScheduleStateType stateType;
	// The date this event was scheduled for
	private Date scheduledTime;

	DeviceScheduleInformation(DeviceScheduleEventType eventType, DeviceScheduleStateType stateType, int scheduledTime) {
		this.eventType = eventType;
		this.stateType = stateType;

		// Scheuled is recieved in seconds since Jan. 1, 1970.
		// Date is ms since Jan. 1, 1970.
		this.scheduledTime = new Date(scheduledTime * 1000L);
	}

	/**
	 * Getter for the eventType
	 *
	 * @return eventType
	 */
	public DeviceScheduleEventType getEventType() {
		return eventType;
	}

    /**
     * Getter for the stateType
     *
     * @return stateType
     */
	public DeviceScheduleStateType getStateType() {
		return stateType;
	}

	/**
	 * Getter for the scheduled time
	 *
	 * @return scheduledTime
	 */
	public Date getScheduled() {
		return scheduledTime;
	}

	@Override
	public boolean equals(Object obj) {

		if (obj instanceof DeviceScheduleInformation) {
			DeviceScheduleInformation deviceScheduleInformation = (DeviceScheduleInformation) obj;

			// Only the event type matters, so schedules with different states or times count as
			// the same entry.
			if (eventType == deviceScheduleInformation.eventType) {
				return true;
			}
		}

		return false;

	}

	@Override
	public int hashCode() {
		// A constant hash keeps equals consistent but puts every entry in one bucket.
		return 0;
	}
}

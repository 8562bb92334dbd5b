/*
 * Holds one log entry received in string form. Its codes stay as strings and are interpreted by
 * the is... and get... methods. The constructor turns the time from seconds into a Date and copies
 * the flags into a set. Equality and the hash code depend only on logId, so two entries with the
 * same id count as one in sets and maps. The selection flag is the only state that can change
 * after construction.
 */
package com.ralvenex.pdmgui.model.logs;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;

public final class Log implements Serializable {
	private static final long serialVersionUID = -8798338846738082308L;

	/**
	 * The fields are not parsed into these enums. The methods below compare raw strings instead:
	 * logType "0" is normal and "1" is user notify, logLevel "3" is error, and eventStatus "1",
	 * "2" and "3" are failed, success and running.
	 */
	public static enum eLogType { typeNormal, typeUserNotify }
	public static enum eLogLevel { levelNone, levelInfo, levelWarning, levelError }
	public static enum eEventStatus { statusNone, statusFailed, statusSuccess, statusRunning }
	
	private String        logId;
	private Date          logTime;
	private String        logType;
	private String        deviceId;
	private String        number;
	private String        appName;
	private String        appVersion;
	private String        logLevel;
	private String        eventCode;
	private String        eventStatus;
	private String        logData1;
	private String        logData2;
	private HashSet<String> flags;
	private boolean		  isSelected;
	
	
	public Log(String logId, String logType, String timeString,
			String deviceId, String number, String appName, String appVersion,
			String logLevel, String[] flags, String eventCode,
			String eventStatus, String logData1, String logData2) {
		super();
		this.logId = logId;
		this.logType = logType;
		this.deviceId = deviceId;
		this.number = number;
		this.appName = appName;
		this.appVersion = appVersion;
		this.logLevel = logLevel;
		this.eventCode = eventCode;
		this.eventStatus = eventStatus;
		this.logData1 = logData1;
		this.logData2 = logData2;
		this.isSelected = false;
		
		this.flags = new HashSet<String>();
		
		// Duplicate flags collapse into a single entry in the set.
		for (String flag : flags) {
			this.flags.add(flag);
		}
		
		// The string is trimmed and parsed as whole seconds, and a non-numeric value throws
		// NumberFormatException. A value of zero or less leaves logTime null; for example, "90"
		// becomes new Date(90000).
		long tempTime = Long.parseLong(timeString.trim());
		if (tempTime > 0) {
			// change time from s to ms
			this.logTime = new Date(tempTime*1000);
		} else {
			this.logTime = null;
		}
	}

	/**
	 * Returns true if the log type is normal.
	 * @return Returns true if the log type is normal, else false.
	 */
	public boolean isLogTypeNormal() 
	{
		if (logType.isEmpty() == false) {
			if (logType.equals("0")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when logType is "1". An empty type is neither normal nor user notify.
	 */
	public boolean isLogTypeUserNotify() 
	{
		if (logType.isEmpty() == false) {
			if (logType.equals("1")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the event status is running.
	 * @return Returns true if the event status is running, else false.
	 */
	public boolean isStatusRunning() 
	{
		if (eventStatus.isEmpty() == false) {
			if (eventStatus.equals("3")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the log level is error.
	 * @return Returns true if the log level is error, else false.
	 */
	public boolean isError() 
	{
		if (logLevel.isEmpty() == false) {
			if (logLevel.equals("3")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @return the logId
	 */
	public String getLogId() {
		return logId;
	}


	/**
	 * @return the logType
	 */
	public String getLogType() {
		return logType;
	}


	/**
	 * @return the deviceId
	 */
	public String getDeviceId() {
		return deviceId;
	}


	/**
	 * @return the number
	 */
	public String getNumber() {
		return number;
	}


	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}


	/**
	 * @return the appVersion
	 */
	public String getAppVersion() {
		return appVersion;
	}


	/**
	 * @return the logLevel
	 */
	public String getLogLevel() {
		return logLevel;
	}
	
	public HashSet<String> getFlags() {
		return flags;
	}
	
	/**
	 * An unknown or empty event code maps to NONE, whose text is empty.
	 */
	public String getEventCodeString() {
		return LogEventType.getLogeEventType(this.eventCode).toString();
	}
	
	public String getEventInfoString() {
		// Software download shows logData1. App download and app delete show "name - version",
		// such as "abc - 1.2", or an empty string when the app name is empty. Every other code
		// gives an empty string.
		switch (LogEventType.getLogeEventType(this.eventCode)) {
		case SOFTWAREDOWLOAD:
			return this.getLogData1();
		case APPDOWNLOAD :
		case APPDELETE: 
			if (!this.getAppName().isEmpty()) 
			return (this.getAppName() +" - "+ this.getAppVersion());
			else {
				return "";
			}
		default:
			return "";
		}
		
	}

	public eEventStatus getEventStatus() {
		// Only "1" and "2" are mapped; every other value, including the running code "3", returns
		// statusNone. isStatusRunning is the check for "3".
		if (eventStatus.equals("1")) {
			return eEventStatus.statusFailed;
		} else if (eventStatus.equals("2")) {
			return eEventStatus.statusSuccess;
		}
		return eEventStatus.statusNone;
	}
	
	public String getLogData1() {
		return logData1;
	}
	
	public String getLogData2() {
		return logData2;
	}
	
	public boolean getSelected() {
		return isSelected;
	}
	
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	public boolean isCleared() {
		// An entry counts as cleared when its flags contain "c".
		if (this.flags.contains("c")) {
			return true;
		} else {
			return false;
		}
	}
	
	public Date getDate() {
		return logTime;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		
		if (o instanceof Log) {
			Log logToCompare = (Log) o;
			isEqual = this.getLogId().equals(logToCompare.getLogId());
		}		
		return isEqual;
	}
	
	/**
	 * Reads logId as a decimal int, for example "42" hashes to 42. This matches equals, because
	 * both depend only on logId.
	 */
	@Override
	public int hashCode() {
		return Integer.parseInt(this.logId);
	}
}

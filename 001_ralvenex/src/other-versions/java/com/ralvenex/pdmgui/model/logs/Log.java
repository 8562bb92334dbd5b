/*
 * Holds one device log entry that arrives as strings, and turns its coded fields into booleans,
 * enum values and display text for a UI. The constructor copies the strings, gathers the flag
 * array into a set and converts the seconds timestamp into a Date. Code strings are compared
 * literally, so "3" marks an error level or running status but " 3" does not. Event codes are
 * resolved through LogEventType, which supplies both the label and the case taken in
 * getEventInfoString. Identity for equals and hashCode rests on logId alone.
 */
package com.ralvenex.pdmgui.model.logs;

import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;

public final class Log implements Serializable {
	private static final long serialVersionUID = -8798338846738082308L;
	
	private String logId;
	private String logType;
	private String deviceId;
	private String number;
	private String appName;
	private String appVersion;
	private String logLevel;
	/**
	 * Duplicate entries in the constructor array collapse here, and the flag "c" marks a cleared
	 * entry.
	 */
	private HashSet<String> flags;
	private String eventCode;
	private String eventStatus;
	private String logData1;
	private String logData2;
	private Date logTime;
	/**
	 * UI selection state, which starts false and is the only field with a setter.
	 */
	private boolean isSelected;

	public static enum eLogType {
		typeNormal,
		typeUserNotify
	}

	public static enum eLogLevel {
		levelNone,
		levelInfo,
		levelWarning,
		levelError
	}
	
	public static enum eEventStatus {
		statusNone,
		statusFailed,
		statusSuccess,
		statusRunning
	}

	public Log(String logId, String logType, String logTimeStr, String deviceId, String number, String appName, 
				String appVersion, String logLevel, 
				String[] flags, String eventCode, String eventStatus, String logData1, String logData2) {
		this.logId = logId;
		this.logType = logType;				// 0 = normal, 1 = user notification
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
		// The flags array must be non-null, and each element is added as given.
		for (String flag : flags) {
			this.flags.add(flag);
		}
				
  	      	// logTimeStr holds seconds since the epoch and must parse as a long after trimming, or
  	      	// NumberFormatException is thrown; for example "90" gives a Date at 90000 ms, while
  	      	// "0" or a negative value leaves logTime null.
  	      	long milliTime = Long.parseLong(logTimeStr.trim());
	      	if (milliTime > 0) {
	      		logTime = new Date(milliTime * 1000);  // seconds since epoch to milliseconds
	      	}
		    else {
		    	logTime = null;
		    }
	}
	
	public boolean isLogTypeNormal() { 
		// A null logType throws NullPointerException, and any text other than exactly "0" yields
		// false.
		if (!logType.isEmpty() && logType.equals("0")) 
			return true; 
		return false; 
	}

	public boolean isLogTypeUserNotify() { 
		if (!logType.isEmpty() && logType.equals("1")) 
			return true; 
		return false; 
	}

	public boolean isStatusRunning() { 
		if (!eventStatus.isEmpty() && eventStatus.equals("3")) 
			return true; 
		return false; 
	}

	public boolean isError() { 
		if (!logLevel.isEmpty() && logLevel.equals("3")) 
			return true; 
		return false; 
	}

	public String getLogId() { return logId; }
	public String getLogType() { return logType; }
	public String getDeviceId() { return deviceId; }	
	public String getNumber() { return number; }	
	public String getAppName() { return appName; }
	public String getAppVersion() { return appVersion; }
	public String getLogLevel() { return logLevel; }
	public HashSet<String> getFlags() { return flags; }

	public String getEventCodeString() {
		LogEventType type = LogEventType.getLogeEventType(eventCode);
		return type.toString();
	}

	public String getEventInfoString() {
		// Example: code "2" with appName "X" and version "1.0" gives "X - 1.0"; an unknown code
		// maps to NONE and gives "".
		switch(LogEventType.getLogeEventType(eventCode)) {
		case SOFTWAREDOWLOAD:
			return getLogData1();
		case APPDOWNLOAD:
		case APPDELETE:
			if (!getAppName().isEmpty())
				return (getAppName() + " - " + getAppVersion());
			else
				return "";
		case CERTDOWNLOAD:
			return Translator.translate(TranslationId.LOG_EVENT_TYPE_CERT_DWNLD_FAIL);
		case NONE:
			return "";
		default:
			return "";
		}
	}

	public eEventStatus getEventStatus() { 
		// Only "1" and "2" map to a status; every other string, including "3", yields statusNone.
		if( eventStatus.equals("1") )
			return eEventStatus.statusFailed;
		else if( eventStatus.equals("2") )
			return eEventStatus.statusSuccess;
		else
			return eEventStatus.statusNone;
	}

	public String getLogData1() { return logData1; }
	public String getLogData2() { return logData2; }
	
	public boolean getSelected() {
		return isSelected;
	}	
	
	public void setSelected( boolean selected ) {
		isSelected = selected;
	}
	
	public boolean isCleared() {
		if (flags.contains("c")) {
			return true;
		}
		return false;
	}

	public Date getDate() {
		return logTime;
	}
	
	@Override
	public boolean equals(Object arg) {
		if(arg instanceof Log) {
			Log rhs = (Log) arg;
			return this.getLogId().equals(rhs.getLogId());
		}
		else
			return false;
	}
	
    @Override
    public int hashCode() {
        // logId must be a decimal int string or this throws NumberFormatException; equal ids parse
        // to equal hashes, which keeps this consistent with equals.
        return Integer.parseInt(logId);
    }

}

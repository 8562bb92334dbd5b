/*
 * Maps numeric download type codes to enum constants and gives each constant a fixed English
 * display label.
 */
package com.ralvenex.pdmgui.model.devices;

public enum DownloadType {
	UNKNOWN(0),
	SOFTWARE(1),
	PHONEBOOK(2),
	LANGUAGE(3)
	;
	
	private int type;
	
	DownloadType(int type) {
		this.type = type;
	}
	
	public int getNumericValue() {
		return type;
	}
	
	/**
	 * Scans every constant in turn; a code with no match, such as 7, yields UNKNOWN rather than
	 * null or an exception.
	 */
	public static DownloadType getDownloadType(int numericValue) {
		DownloadType[] types = DownloadType.values();
		for (DownloadType t : types) {
			if (numericValue == t.getNumericValue())
				return t;
		}
		
		return UNKNOWN;
	}
	
	@Override
	public String toString() {
		switch (this) {
			case LANGUAGE:
				return "Language";
				
			case PHONEBOOK:
				return "Phonebook";
				
			case SOFTWARE:
				return "Software";
				
			case UNKNOWN:
			default:
				return "Unknown";
		}
	}
}

/*
 * Holds one language file entry (a language name, the device types it serves and its filename) as
 * an importable file. Two entries are equal when their filenames match, and getDeviceTypes hands
 * out a copy of the array.
 */
package com.ralvenex.pdmgui.model.language;

import com.ralvenex.pdmgui.model.ImportableFile;

public class Language implements ImportableFile {
	private final String language;
	private final String[] deviceTypes;
	private final String filename;

	public Language(String language, String[] deviceTypes, String filename) {
		this.language = language;
		this.deviceTypes = deviceTypes;
		this.filename = filename;
	}

	public String getLanguage() {
		return language;
	}

	public String[] getDeviceTypes() {
		return deviceTypes.clone();
	}
	
	@Override
	public String getFilename() {
		return filename;
	}
	
	@Override
	public String toString() {
		return filename;
	}

	/**
	 * Filename alone decides equality, so entries with the same filename but a different language
	 * or different device types count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Language)
			return filename.equals(((Language)obj).filename);
		else
			return super.equals(obj);
	}
}

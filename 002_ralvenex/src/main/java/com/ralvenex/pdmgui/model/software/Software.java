/*
 * Value object for one software file from the server list, built from raw strings, with equality
 * decided by file name alone.
 */
package com.ralvenex.pdmgui.model.software;

import com.ralvenex.pdmgui.model.ImportableFile;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;

public class Software implements ImportableFile {
	String deviceType;

	String softwareVersion;

	ParameterVersion parameterVersion;

	String filename;

	SoftwareType softwareType;
	
	
	
	
	public Software(String deviceType, String version,
			String parameterVersion, String filename, SoftwareType type) {
		this.deviceType = deviceType;
		this.softwareVersion = version;
		// The raw parameter version string is wrapped once here; getShortParameterVersion only
		// delegates to it.
		this.parameterVersion = new ParameterVersion(parameterVersion);
		this.filename = filename;
		this.softwareType = type;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getFilename() {
		return filename;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public SoftwareType getSoftwareType() {
		return softwareType;
	}

	public String getShortParameterVersion() {
		return parameterVersion.getShortVersion();
	}
	
	public String toString() {
		return filename;
	}

	/**
	 * Matching a plain String by file name lets list lookups such as indexOf find entries by name;
	 * anything else falls back to identity.
	 */
	public boolean equals(Object o) {
		if (o instanceof Software) {
			return filename.equals(((Software)o).filename);
		}
		if (o instanceof String) {
			return filename.equals(o);
		}
		return super.equals(o);
	}
}

package com.ralvenex.pdmgui.model.definitions;

import com.ralvenex.pdmgui.model.parameters.ParameterVersion;

import java.io.Serializable;

/**
 * This is the key for a set of parameter definitions of a specific device_version
 */
class ParameterDefinitionKey implements Comparable<ParameterDefinitionKey>, Serializable {

	private static final long serialVersionUID = -2823927123004676063L;
	private final String deviceType;
	private final ParameterVersion parameterVersion;

	/**
	 * Construct a new ParameterDefinitionsKey
	 *
	 * @param deviceType:           String representing the type of the device this definition belongs to
	 * @param parameterVersionText: String defining the version of these definitions
	 */
	public ParameterDefinitionKey(String deviceType, String parameterVersionText) {
		// The version text is parsed into a ParameterVersion here, so both constructors produce
		// the same kind of key.
		this(deviceType, new ParameterVersion(parameterVersionText));
	}

	/**
	 * Construct a new ParameterDefinitionsKey
	 *
	 * @param deviceType:       String representing the type of the device this definition belongs to
	 * @param parameterVersion: Version of the parameter definitions for this deviceType
	 */
	public ParameterDefinitionKey(String deviceType, ParameterVersion parameterVersion) {
		this.deviceType = deviceType;
		this.parameterVersion = parameterVersion;
	}

	 /**
	 * Get the ParameterVersion of the corresponding ParameterDefinitions
	 *
	 * @return ParameterVersion
	 */
	public ParameterVersion getParameterVersion() {
		return this.parameterVersion;
	}

	/**
	 * Get the deviceType of the corresponding ParamterDefinitions
	 *
	 * @return The device type
	 */
	public String getDeviceType() {
		return this.deviceType;
	}

	/**
	 * Equals two keys. Both the deviceType and the parameterversion must be equal.
	 *
	 * @param obj The object to compare
	 * @return true if equal, false otherwise
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ParameterDefinitionKey) {
			ParameterDefinitionKey key = (ParameterDefinitionKey) obj;
			// Versions are matched with equalToVersion, not equals, so equality follows
			// ParameterVersion's own version rule.
			if ((key.deviceType.equals(this.deviceType) && key.getParameterVersion().equalToVersion(this.parameterVersion))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * We compare on the deivceType primarily and the Parameterversion secondarily
	 *
	 * @param key The key to comapre with
	 * @return an integer as per compare rules
	 */
	@Override
	public int compareTo(ParameterDefinitionKey key) {
		// The device type difference is doubled so it outweighs the version result only when that
		// result is -1, 0 or 1; for example "A" vs "B" gives -2, plus a version result of 1 still
		// leaves -1.
		int value = this.deviceType.compareTo(key.deviceType) * 2;
		value += this.parameterVersion.compareTo(key.parameterVersion);

		return value;
	}

	/**
	 * Required when overriding equals
	 *
	 * @return the value
	 */
	@Override
	public int hashCode() {
		// Hashes only the device type, which stays consistent with equals because equal keys
		// always share a device type.
		return deviceType.hashCode();
	}

	@Override
	public String toString() {
		return deviceType + ": " + parameterVersion.toString();
	}
}

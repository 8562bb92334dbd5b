package com.ralvenex.pdmgui.model.definitions;

import com.ralvenex.pdmgui.model.parameters.ParameterVersion;
import com.ralvenex.pdmgui.model.parameters.v2.CallNumberDataType;
import com.ralvenex.pdmgui.model.parameters.v2.CallNumberFormat;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability;
import com.ralvenex.pdmgui.model.parameters.v2.DeviceCapabilities;

/**
 * A definition file the server holds for one device type and parameter version, as listed by the
 * server. Two files are equal when device type and parameter version are equal, whatever their
 * revision, so a changed revision replaces the listed entry.
 */
public class DefinitionFile {

	private final DeviceInformation deviceInformation;
	private final ParameterVersion parameterVersion;
	private final String version;
	private final CallNumberFormat callNumberFormat;
	private final DeviceCapabilities capabilities;
	private final String filename;
	private final LicenseOption[] options;
	private final DownloadTarget[] downloadTargets;

	/**
	 * The revision is taken from the parameter version, for example "2.1.3" gives revision "3".
	 */
	public DefinitionFile(DeviceInformation deviceInformation, ParameterVersion parameterVersion, CallNumberFormat callNumberFormat,
			DeviceCapabilities capabilities, String filename, LicenseOption[] options, DownloadTarget[] downloadTargets) {
		this.deviceInformation = deviceInformation;
		this.parameterVersion = parameterVersion;
		// Only the revision cast to int becomes the version text, e.g. revision 3 gives "3".
		this.version = Integer.toString((int) parameterVersion.getRevision());
		this.callNumberFormat = callNumberFormat;
		this.capabilities = capabilities;
		this.filename = filename;
		this.options = options;
		this.downloadTargets = downloadTargets;
	}

	/**
	 * A file known only by name and versions, without capabilities, options or targets.
	 */
	public DefinitionFile(String deviceType, String version, String parameterVersion, String filename) {
		// Empty strings fill the other device fields; equals and hashCode need only the device
		// type and parameter version.
		this.deviceInformation = new DeviceInformation(deviceType, "", "", DeviceIdFormat.UNKNOWN);
		this.parameterVersion = new ParameterVersion(parameterVersion);
		this.version = version;
		this.callNumberFormat = new CallNumberFormat();
		this.capabilities = new DeviceCapabilities();
		this.filename = filename;
		// With no options, getOption returns null for every key.
		this.options = new LicenseOption[0];
		this.downloadTargets = new DownloadTarget[0];
	}

	public String getDeviceType() {
		return deviceInformation.getDeviceType();
	}

	/**
	 * The short version ("2.1"), or the hash for hash versions.
	 */
	public String getParameterVersion() {
		return parameterVersion.getShortVersion();
	}

	public String getVersion() {
		return version;
	}

	public String getFilename() {
		return filename;
	}

	public boolean hasCapability(DefinitionCapability.DefinitionCapabilityType capability) {
		return capabilities.hasCapability(capability);
	}

	public String getCapabilityAttribute(DefinitionCapability.DefinitionCapabilityType capability,
			DefinitionCapability.DefinitionCapabilityAttribute attribute) {
		return capabilities.getCapabilityAttribute(capability, attribute);
	}

	public LicenseOption[] getOptions() {
		// The array is returned as held, not copied; changes made by a caller show up in this
		// file.
		return options;
	}

	/**
	 * Returns the option with the given key, or null if this definition does not declare it.
	 */
	public LicenseOption getOption(String optionKey) {
		for (LicenseOption option : options) {
			// A declared option with a null key makes this throw; a null optionKey matches
			// nothing.
			if (option.getOption().equals(optionKey))
				return option;
		}
		return null;
	}

	public DownloadTarget[] getDownloadTargets() {
		// Returned as held, like getOptions.
		return downloadTargets;
	}

	/**
	 * Same device type and a parameter version this file can describe (same major version, this
	 * minor version not above the given one); two hash versions are always compatible.
	 */
	public boolean isCompatibleWith(String deviceType, String parameterVersion) {
		// Argument order matters: this file's version comes first here, but second in
		// canBeUpgradedFrom.
		return getDeviceType().equals(deviceType) && ParameterVersion.compatible(getParameterVersion(), parameterVersion);
	}

	/**
	 * True if something at currentParameterVersion can move to this file's parameter version: same
	 * device type, compatible, and not the same version.
	 */
	public boolean canBeUpgradedFrom(String deviceType, String currentParameterVersion) {
		return getDeviceType().equals(deviceType) && ParameterVersion.compatible(currentParameterVersion, getParameterVersion())
				&& !new ParameterVersion(currentParameterVersion).equalToVersion(parameterVersion);
	}

	public boolean isValidNumber(String prefix, String body) {
		return callNumberFormat.isValid(prefix, body);
	}

	public boolean isValidPrefix(String prefix) {
		return callNumberFormat.isValidPrefix(prefix);
	}

	public boolean isValidBody(String body) {
		return callNumberFormat.isValidBody(body);
	}

	public CallNumberDataType getCallNumberPrefixDataType() {
		return callNumberFormat.getPrefixDataType();
	}

	public CallNumberDataType getCallNumberBodyDataType() {
		return callNumberFormat.getBodyDataType();
	}

	public long getMinLength() {
		return callNumberFormat.getMinLength();
	}

	public long getMaxLength() {
		return callNumberFormat.getMaxLength();
	}

	public long getPrefixMinLength() {
		return callNumberFormat.getPrefixMinLength();
	}

	public long getPrefixMaxLength() {
		return callNumberFormat.getPrefixMaxLength();
	}

	public long getBodyMinLength() {
		return callNumberFormat.getBodyMinLength();
	}

	public long getBodyMaxLength() {
		return callNumberFormat.getBodyMaxLength();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DefinitionFile))
			return false;
		DefinitionFile other = (DefinitionFile) obj;
		// The revision is left out on purpose; hashCode must use exactly these two fields.
		return getDeviceType().equals(other.getDeviceType()) && getParameterVersion().equals(other.getParameterVersion());
	}

	@Override
	public int hashCode() {
		// Any field added here must also be compared in equals, or equal files would land in
		// different hash buckets.
		return getDeviceType().hashCode() * 31 + getParameterVersion().hashCode();
	}
}

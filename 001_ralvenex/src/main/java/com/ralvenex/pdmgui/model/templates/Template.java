package com.ralvenex.pdmgui.model.templates;

import com.ralvenex.pdmgui.model.HasParameters;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;

/**
 * Named set of device parameters for a given device type and parameter version.
 * 
 */
public final class Template implements HasParameters {
	private final String deviceType;
	private final String parameterVersion;
	private final String templateName;

	/**
	 * Creates a template.
	 * 
	 * @param templateName template name
	 * @param deviceType template device type
	 * @param parameterVersion device parameter version of template
	 */
	public Template(final String templateName, final String deviceType, final String parameterVersion) {
		this.deviceType = deviceType;
		this.parameterVersion = parameterVersion;
		this.templateName = templateName;
	}

	@Override
	public String getDeviceType() {
		return deviceType;
	}

	@Override
	public String getParameterVersion() {
		return parameterVersion;
	}

	public String getName() {
		return templateName;
	}

	/**
	 * Returns true, if template can be upgraded to given parameter version.
	 * 
	 * @param newParameterVersion parameter version to compare
	 * 
	 * @return true, if template can be upgraded to given parameter version
	 */
	public boolean canBeUpgradedTo(final String newParameterVersion) {
		// Upgrade keeps the template's own device type, so only the version check can fail.
		return isCompatibleWith(getDeviceType(), newParameterVersion);
	}

	/**
	 * Returns true, if template is compatible with given device type and
	 * parameter version.
	 * 
	 * @param deviceType device type to compare.
	 * @param otherParameterVersion parameter version to compare to
	 * 
	 * @return true, if template is compatible with given device type and
	 * parameter version
	 */
	public boolean isCompatibleWith(final String deviceType, final String otherParameterVersion) {
		// Device type must match exactly before versions are compared; a null deviceType argument
		// gives false, while a null stored device type throws.
		if (!getDeviceType().equals(deviceType)) {
			return false;
		}
		return ParameterVersion.compatible(parameterVersion, otherParameterVersion);
	}

	@Override
	public boolean equals(final Object o) {
		// compare object's name and class
		if (o instanceof Template) {
			// Equality rests on the template name only, so two templates with the same name but
			// different device type or parameter version are equal.
			return ((Template) o).templateName.equals(templateName);
		}
		// For any other type this falls back to identity comparison, which is false here.
		return super.equals(o);
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int hashCode() {
		// Hashes the name returned by toString, which keeps hashCode consistent with the name-only
		// equals.
		return toString().hashCode();
	}

}

package com.ralvenex.pdmgui.model.conversions;

/**
 * A parameter conversion file on the server: it converts the parameters of a device type from one
 * parameter version to another. Conversions with the same three keys are equal.
 */
public class ParameterConversion
{
	private final String deviceType;
	private final int parameterVersionFrom;
	private final int parameterVersionTo;

	/**
	 * The constructor is package-private, so instances are made inside this package.
	 */
	ParameterConversion(String deviceType, int parameterVersionFrom, int parameterVersionTo)
	{
		this.deviceType = deviceType;
		this.parameterVersionFrom = parameterVersionFrom;
		this.parameterVersionTo = parameterVersionTo;
	}

	public String getDeviceType()
	{
		return deviceType;
	}

	public int getParameterVersionFrom()
	{
		return parameterVersionFrom;
	}

	public int getParameterVersionTo()
	{
		return parameterVersionTo;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ParameterConversion))
			return false;
		ParameterConversion other = (ParameterConversion) obj;
		// equals and hashCode call methods on deviceType, so it must not be null.
		return deviceType.equals(other.deviceType) && parameterVersionFrom == other.parameterVersionFrom
				&& parameterVersionTo == other.parameterVersionTo;
	}

	@Override
	public int hashCode()
	{
		// Uses the same three fields as equals; 961 is 31 squared, so ("X", 1, 2) hashes to
		// "X".hashCode() + 31 + 1922.
		return deviceType.hashCode() + 31 * parameterVersionFrom + 961 * parameterVersionTo;
	}
}

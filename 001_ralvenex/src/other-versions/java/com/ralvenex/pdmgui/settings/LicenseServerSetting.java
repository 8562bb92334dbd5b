/*
 * Lists the license server keys kept in the registry, each with a value name, type, help text and
 * default. All constants share one registry path. LicenseServerSettings iterates values() and
 * reads each through that path and getName.
 */
package com.ralvenex.pdmgui.settings;

/**
 * Enum for storing the license server settings of the application
 */
public enum LicenseServerSetting implements RegistrySetting
{
	/**
	 * Read through isSet. Only a case-insensitive "true" enables it, and a missing registry value
	 * becomes "" and then the "false" default.
	 */
	COMMUNICATION_ENABLED(
	    "LicenseServerCommunicationEnabled",
	    Boolean.class,
	    "Enables license server communication",
	    "false"),
	/**
	 * The empty default keeps hasDefaultValue true, yet getString still returns an empty string
	 * when the registry holds no value.
	 */
	GET_URL(
	    "LicenseServiceGetUrl",
	    String.class,
	    "URL to license get service",
	    ""),
	REPLACE_QUERY_URL(
	    "LicenseServiceReplaceQueryURL",
	    String.class,
	    "URL to replace query service",
	    ""),
	REPLACE_URL(
	    "LicenseServiceReplaceURL",
	    String.class,
	    "URL to license replace service",
	    ""),
	;

	private String name;
	private Class<?> dataType;
	private String helpText;
	private String defaultValue;

	LicenseServerSetting(String name, Class<?> dataType, String helpText)
	{
		this(name, dataType, helpText, null);
	}

	LicenseServerSetting(String name, Class<?> dataType, String helpText, String defaultValue)
	{
		this.name = name;
		this.dataType = dataType;
		this.helpText = helpText;
		this.defaultValue = defaultValue;
	}

	/**
	 * @see com.ralvenex.pdmgui.settings.RegistrySetting#getPath()
	 */
	@Override
	public String getPath()
	{
		// All four constants resolve to this same key.
		return "Software\\ASAB\\Portable Device Manager\\LicenseServer";
	}

	/**
	 * @see com.ralvenex.pdmgui.settings.Setting#getName()
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * @see com.ralvenex.pdmgui.settings.Setting#getDataType()
	 */
	@Override
	public Class<?> getDataType()
	{
		return dataType;
	}

	/**
	 * @see com.ralvenex.pdmgui.settings.Setting#getHelpText()
	 */
	@Override
	public String getHelpText()
	{
		return helpText;
	}

	/**
	 * @see com.ralvenex.pdmgui.settings.Setting#getDefaultValue()
	 */
	@Override
	public String getDefaultValue()
	{
		return defaultValue != null ? defaultValue : "";
	}

	/**
	 * @see com.ralvenex.pdmgui.settings.Setting#hasDefaultValue()
	 */
	@Override
	public boolean hasDefaultValue()
	{
		return defaultValue != null;
	}
}

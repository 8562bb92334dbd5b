/*
 * Lists registry-backed configuration keys. Every constant reports the same registry path, and
 * getName gives the value name. ConfigurationSettings walks values() to load each one.
 */
package com.ralvenex.pdmgui.settings;

/**
 * Enum for storing the configuration settings of the application
 */
public enum ConfigurationSetting implements RegistrySetting
{
	/**
	 * Read through isSet: only a case-insensitive "true" enables it, and an empty registry value
	 * falls back to "false".
	 */
	FACTORY_EXPORT("FactoryExport", Boolean.class, "Enables the factory export menu option", "false"),
	/**
	 * Read through getInteger. An empty registry value falls back to "10000", which gives 10000. A
	 * value such as "abc" is non-empty, fails to parse and gives 0.
	 */
	MAX_DEVICES("MaxDevices", Integer.class, "Overrides the maximum number of devices", "10000");

	private String name;
	private Class<?> dataType;
	private String helpText;
	private String defaultValue;

	ConfigurationSetting(String name, Class<?> dataType, String helpText)
	{
		this(name, dataType, helpText, null);
	}

	ConfigurationSetting(String name, Class<?> dataType, String helpText, String defaultValue)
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
		// The same key serves every constant, so all these values sit side by side under one
		// registry key.
		return "Software\\ASAB\\Portable Device Manager\\Configuration";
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

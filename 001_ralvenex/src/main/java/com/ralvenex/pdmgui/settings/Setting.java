package com.ralvenex.pdmgui.settings;

/**
 * Interface for application settings objects
 */
public interface Setting
{
	/**
	 * Get the name, i.e. key, for the setting. Typically used if the setting is stored in a properties object
	 * @return The name
	 */
	public String getName();

	/**
	 * Get the data type of the setting
	 * @return The data type
	 */
	public Class<?> getDataType();

	/**
	 * Get a help string describing the setting
	 * @return The help text
	 */
	public String getHelpText();

	/**
	 * Get a string specifying the default value of the setting
	 * @return The default value
	 */
	public String getDefaultValue();

	/**
	 * Determine if setting has a default value
	 * @return <code>true</code> if setting has a default value
	 */
	public boolean hasDefaultValue();
}

package com.ralvenex.pdmgui.settings;

import com.ralvenex.pdmgui.model.ModelObject;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract class for the application settings
 */
public abstract class PdmSettings extends ModelObject
{
	private static final Logger logger = Logger.getLogger(PdmSettings.class.getName());

	private Properties properties;

	/**
	 * Constructor initializing properties.
	 */
	protected PdmSettings()
	{
		// Runs while the subclass is still being constructed, so loadProperties must not rely on
		// subclass instance fields.
		logger.info("Loading properties for: " + getClass().getCanonicalName());
		properties = loadProperties();
	}

	/**
	 * Load the properties. This method will be called on start up and on refresh
	 * @return Properties The properties object
	 */
	public abstract Properties loadProperties();

	public boolean isSet(Setting setting)
	{
		// Any value other than "true", ignoring case, counts as not set.
		return getString(setting).equalsIgnoreCase("true");
	}

	/**
	 * Get a property. This method will return the setting's default value if there is no value corresponding to the
	 * specified setting.
	 * @param setting The setting for the property
	 * @return String The corresponding value or the default value
	 */
	public String getString(Setting setting)
	{
		// A key present with an empty value also falls back below, so an empty string can never
		// override a non-empty default.
		String value = properties.getProperty(setting.getName(), setting.getDefaultValue());
		if (value == null || value.isEmpty())
		{
			value = setting.getDefaultValue();
		}
		return value;
	}

	/**
	 * Get an integer property. This method will return 0 if the value is not a valid integer.
	 * @param setting The setting for the property
	 * @return Integer The corresponding value or 0
	 */
	public int getInteger(Setting setting)
	{
		String value = getString(setting);
		try
		{
			// For example "10000" gives 10000, while "abc", an empty string, or a value beyond the
			// int range all give 0.
			return value != null ? Integer.parseInt(value) : 0;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * Set the property for the specified value
	 * @param setting The property setting
	 * @param value The property value to set
	 */
	public void setValue(Setting setting, String value)
	{
		String currentValue = properties.getProperty(setting.getName());
		// Setting a key to the value it already holds fires no change event.
		if (currentValue != null && currentValue.equals(value))
		{
			return;
		}

		logger.log(Level.CONFIG, "Setting \"" + setting.getName() + "\" to \"" + value + "\"");

		// Changes only the in-memory copy, and the next refresh reloads it and drops the change.
		properties.setProperty(setting.getName(), value);

		fireModelObjectChanged(setting, value);
	}

	/**
	 * Log all properties.
	 * @param properties The properties to log
	 */
	protected static void logSettings(Properties properties)
	{
		for (Object key : properties.keySet())
		{
			logger.log(Level.CONFIG, key + ": " + properties.get(key));
		}
	}

	@Override
	public void clear()
	{
	// empty
	}

	@Override
	public void refresh()
	{
		// Replaces the whole map, so values given through setValue are lost and no change event is
		// fired.
		properties = loadProperties();
	}
}

/*
 * Builds the configuration property set by reading one registry value for each
 * ConfigurationSetting constant and keying it by the constant's name. The set is then logged and
 * returned to the PdmSettings constructor or to refresh.
 */
package com.ralvenex.pdmgui.settings;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for holding configuration properties read from the registry
 */
public class ConfigurationSettings extends RegistrySettings
{
	private static final Logger logger = Logger.getLogger(ConfigurationSettings.class.getName());

	/**
	 * @see com.ralvenex.pdmgui.settings.PdmSettings#loadProperties()
	 */
	@Override
	public Properties loadProperties()
	{
		Properties properties = new Properties();

		logger.log(Level.INFO, "Loading configuration properties from registry");
		for (RegistrySetting setting : ConfigurationSetting.values())
		{
			// Properties rejects null values. getRegistryValue turns a missing registry value into
			// an empty string, and PdmSettings.getString later swaps that empty string for the
			// setting's default.
			properties.put(setting.getName(), getRegistryValue(setting));
		}
		logSettings(properties);

		return properties;
	}
}

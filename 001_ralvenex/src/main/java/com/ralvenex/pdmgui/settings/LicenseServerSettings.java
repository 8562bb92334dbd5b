/*
 * Builds the license server property set from the registry, one entry per LicenseServerSetting
 * constant keyed by its name, then logs it.
 */
package com.ralvenex.pdmgui.settings;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for holding license server properties read from the registry
 */
public class LicenseServerSettings extends RegistrySettings
{
	private static final Logger logger = Logger.getLogger(LicenseServerSettings.class.getName());

	/**
	 * @see com.ralvenex.pdmgui.settings.PdmSettings#loadProperties()
	 */
	@Override
	public Properties loadProperties()
	{
		Properties properties = new Properties();

		logger.log(Level.INFO, "Loading license server properties from registry");
		for (RegistrySetting setting : LicenseServerSetting.values())
		{
			// A missing value arrives as an empty string, so every constant gets a key. Callers
			// see the constant's default through getString.
			properties.put(setting.getName(), getRegistryValue(setting));
		}
		logSettings(properties);

		return properties;
	}
}

package com.ralvenex.pdmgui.settings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for loading properties from file
 */
public abstract class PdmPropertyFileSettings extends PdmSettings
{
	private static final Logger logger = Logger.getLogger(PdmPropertyFileSettings.class.getName());

	/**
	 * Get the stream for obtaining default settings.
	 * @return The stream obtained
	 */
	protected abstract InputStream getDefaultStream();

	/**
	 * Get the stream for obtaining debug settings
	 * @return The stream obtained
	 * @throws FileNotFoundException If stream could not be obtained
	 */
	protected abstract InputStream getDebugStream() throws FileNotFoundException;

	/**
	 * Load all settings.
	 * @return Properties
	 */
	@Override
	public Properties loadProperties()
	{
		Properties properties = new Properties();

		// First read default settings

		try
		{
			// Defaults load first so that debug values loaded later override them key by key.
			properties.load(getDefaultStream());
		}
		catch (IOException e)
		{
			logger.log(Level.SEVERE, "Failed to load default settings", e);
		}
		// Logged even when loading failed above.
		logger.log(Level.INFO, "Loaded default properties from file");

		// Optionally read in debug settings

		if (Config.isDebug())
		{
			logger.log(Level.INFO, "Initializing debug settings from file");
			try
			{
				// Any key present in the debug file replaces the default loaded for that key.
				properties.load(getDebugStream());
			}
			catch (FileNotFoundException e)
			{
				// A missing debug file is expected in debug mode and only logged at FINER.
				logger.finer("File containing debug settings not found");
			}
			catch (IOException e)
			{
				logger.warning("Unable to open file containing debug settings");
			}
		}

		logSettings(properties);

		return properties;
	}
}

/*
 * Keeps per-user GUI values in one Properties object, loaded from a data file in the client data
 * directory when getInstance first builds the instance. Getters read only memory. Each setter
 * updates memory under a lock on the Properties object and then rewrites the whole file. If
 * loading fails, the set starts empty, and the next setter writes a file holding only the values
 * then in memory.
 */
package com.ralvenex.pdmgui.settings;

import com.ralvenex.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class that holds the GUI specific user settings. The settings are stored in a file in the client data directory
 * and written back whenever a value is changed.
 */
public class UserSettings
{
	private static final Logger logger = Logger.getLogger(UserSettings.class.getName());

	/**
	 * Fixed once at class initialization from the client data directory.
	 */
	private static String userSettingsFilePath = Tools.getClientDataDirectory() + File.separator + "dmusersettings.dat";

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static UserSettings instance = null;

	private Properties props;

	public static UserSettings getInstance()
	{
		if (instance == null)
		{
			instance = new UserSettings();
		}

		return instance;
	}

	public boolean getBoolean(String key)
	{
		// An absent key is compared as an empty string and so reads as false.
		return props.getProperty(key, "").equalsIgnoreCase("true");
	}

	public boolean getBoolean(String key, boolean defaultVal)
	{
		// The default applies only when the key is absent. Any present value other than a
		// case-insensitive "true" gives false.
		boolean ret = defaultVal;
		String prop = props.getProperty(key);

		if (prop != null)
		{
			ret = prop.equalsIgnoreCase("true");
		}

		return ret;
	}

	public void setBoolean(String key, boolean val)
	{
		synchronized (props)
		{
			props.setProperty(key, val ? "true" : "false");
		}
		// Writes every property back to the file, not only the one just set.
		store();
	}

	public int getInteger(String key)
	{
		// A missing key passes null to Integer.parseInt, which throws NumberFormatException. A
		// non-numeric value throws it as well.
		return Integer.parseInt(props.getProperty(key));
	}

	public int getInteger(String key, int defaultVal)
	{
		int ret = defaultVal;
		String prop = props.getProperty(key);

		if (prop != null)
		{
			// The default covers only a missing key, so a present non-numeric value still throws
			// NumberFormatException.
			ret = Integer.parseInt(prop);
		}

		return ret;
	}

	public void setInteger(String key, int val)
	{
		synchronized (props)
		{
			props.setProperty(key, Integer.toString(val));
		}
		store();
	}

	public String getString(String key)
	{
		return props.getProperty(key);
	}

	public String getString(String key, String def)
	{
		// Returns def only when the key is absent. A stored empty string is returned as is.
		return props.getProperty(key, def);
	}

	public void setString(String key, String val)
	{
		synchronized (props)
		{
			props.setProperty(key, val);
		}
		store();
	}

	private void store()
	{
		synchronized (props)
		{
			// Truncates and rewrites the file on each call, and try-with-resources closes the
			// stream even if writing fails.
			try (FileOutputStream outStream = new FileOutputStream(userSettingsFilePath))
			{
				props.store(outStream, "DeviceManager GUI settings");
			}
			catch (FileNotFoundException e)
			{
				// Write failures are only printed, so the in-memory value stays changed even when
				// the file is not updated.
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	private UserSettings()
	{
		synchronized (this)
		{
			props = new Properties();

			// A missing file is logged only at FINE and leaves the set empty, so every getter with
			// a default returns that default.
			try (FileInputStream inStream = new FileInputStream(userSettingsFilePath))
			{
				props.load(inStream);
			}
			catch (FileNotFoundException e)
			{
				logger.log(Level.FINE, "Failed to load settings", e);
			}
			catch (IOException e)
			{
				// Any other read error is logged as severe, and the instance keeps whatever
				// entries were loaded before the error.
				logger.log(Level.SEVERE, "Failed to load settings", e);
			}
		}
	}
}

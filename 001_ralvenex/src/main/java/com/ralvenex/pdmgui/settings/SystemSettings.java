/*
 * Supplies the system configuration streams: a bundled classpath resource as the base, and, in
 * debug mode, a data file in the user's home directory whose entries override it.
 */
package com.ralvenex.pdmgui.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Class for system properties configuration
 */
public class SystemSettings extends PdmPropertyFileSettings
{
	public static String DEFAULT_SYSTEM_SETTINGS = "/com/ralvenex/pdmgui/configuration.properties";
	/**
	 * Resolved from the user.home system property, not the client data directory used for the
	 * branding debug file.
	 */
	public static String DEBUG_SETTINGS = System.getProperty("user.home") + File.separator + "dmdebugsettings.dat";

	/**
	 * @see com.ralvenex.pdmgui.settings.PdmPropertyFileSettings#getDebugStream()
	 */
	@Override
	protected InputStream getDebugStream() throws FileNotFoundException
	{
		return new FileInputStream(DEBUG_SETTINGS);
	}

	/**
	 * @see com.ralvenex.pdmgui.settings.PdmPropertyFileSettings#getDefaultStream()
	 */
	@Override
	protected InputStream getDefaultStream()
	{
		// Absolute resource path, resolved from the classpath root.
		return SystemSettings.class.getResourceAsStream(DEFAULT_SYSTEM_SETTINGS);
	}
}

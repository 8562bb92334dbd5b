/*
 * Supplies the two property streams for branding values: a classpath resource that the base class
 * loads first, and, when debug mode is on, a data file in the client data directory whose entries
 * are loaded over those defaults.
 */
package com.ralvenex.pdmgui.settings;

import com.ralvenex.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Class for brand properties configuration
 */
public class BrandSettings extends PdmPropertyFileSettings
{
	public static String DEFAULT_BRANDING = "/com/ralvenex/pdmgui/branding.properties";
	/**
	 * Built once during class initialization from the client data directory.
	 */
	public static String DEBUG_BRANDING = Tools.getClientDataDirectory() + File.separator + "dmdebugbranding.dat";

	/**
	 * @see com.ralvenex.pdmgui.settings.PdmPropertyFileSettings#getDebugStream()
	 */
	@Override
	protected InputStream getDebugStream() throws FileNotFoundException
	{
		// A missing file throws FileNotFoundException, which the base loader logs quietly and
		// treats as having no debug overrides.
		return new FileInputStream(DEBUG_BRANDING);
	}

	/**
	 * @see com.ralvenex.pdmgui.settings.PdmPropertyFileSettings#getDefaultStream()
	 */
	@Override
	protected InputStream getDefaultStream()
	{
		// The leading slash makes the path absolute, so it is resolved from the classpath root.
		return SystemSettings.class.getResourceAsStream(DEFAULT_BRANDING);
	}
}

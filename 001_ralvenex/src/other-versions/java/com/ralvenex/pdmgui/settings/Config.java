package com.ralvenex.pdmgui.settings;

import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for application configuration settings. The configuration settings class enable the application to get
 * required settings without needing to access the registry everytime.
 */
public class Config extends ModelObject
{
	private static final Logger logger = Logger.getLogger(Config.class.getName());

	private static String DEBUG_FILE = "pdmdebug.dev";

	/**
	 * Fixed to a drive root with a hard-coded Windows drive prefix, whatever File.separator says.
	 */
	private static String SYSTEM_DEBUG_FILE = "c:" + File.separator + DEBUG_FILE;
	private static String USER_DEBUG_FILE = System.getProperty("user.home") + File.separator + DEBUG_FILE;

	private static HashMap<Class<? extends Setting>, PdmSettings> properties = new HashMap<Class<? extends Setting>, PdmSettings>();
	private static boolean debugMode;

	/**
	 * Must be created before the static block runs, because the block builds an inner listener
	 * from this instance.
	 */
	private static Config instance = new Config();

	static
	{
		// Must be set before any settings object is created, since their constructors load
		// properties and check isDebug.
		debugMode = getDebugMode();
		properties.put(SystemSetting.class, new SystemSettings());
		properties.put(BrandSetting.class, new BrandSettings());
		properties.put(ConfigurationSetting.class, new ConfigurationSettings());
		// Keys are the enum classes, so a Setting whose class is not registered here makes
		// getSettings return null and the caller throw NullPointerException.
		properties.put(LicenseServerSetting.class, new LicenseServerSettings());

		// Forwards change events from every settings object to listeners of this one Config
		// instance.
		PropertyChangeListener listener = instance.new PropertyChangeListener();
		for (PdmSettings settings : properties.values())
		{
			settings.addListener(listener);
		}
	}

	/**
	 * Determines the debug mode, which is active if a debug file exists either in the system location or in the
	 * user's home directory.
	 * @return <code>true</code> if the debug mode is active, <code>false</code> otherwise
	 */
	public static boolean getDebugMode()
	{
		boolean result = false;

		if (new File(SYSTEM_DEBUG_FILE).exists())
		{
			result = true;
			logger.log(Level.INFO, "System debug file found");
		}
		else if (new File(USER_DEBUG_FILE).exists())
		{
			result = true;
			logger.log(Level.INFO, "User debug file found");
		}

		return result;
	}

	/**
	 * Get the instance of the Config object.
	 * @return instance object of Config
	 */
	private static Config getInstance()
	{
		return instance;
	}

	/**
	 * Add a PropertyListener.
	 * @param propertyListener The listener to add
	 */
	public static void addPropertyListener(ModelObjectListener propertyListener)
	{
		getInstance().addListener(propertyListener);
	}

	/**
	 * Get settings for a given setting class
	 * @param settingClass The class of the setting
	 * @return The settings object holding settings of that class
	 */
	private static PdmSettings getSettings(Class<? extends Setting> settingClass)
	{
		return properties.get(settingClass);
	}

	/**
	 * True only when the stored or default value equals "true", ignoring case.
	 */
	public static boolean isSet(Setting setting)
	{
		return getSettings(setting.getClass()).isSet(setting);
	}

	/**
	 * Get a property. This method will return the setting's default value if there is no value corresponding to the
	 * specified setting.
	 * @param setting The setting for the property
	 * @return String The corresponding value or the default value
	 */
	public static String getString(Setting setting)
	{
		return getSettings(setting.getClass()).getString(setting);
	}

	/**
	 * Get an integer property. This method will return 0 if the value is not a valid integer.
	 * @param setting The setting for the property
	 * @return Integer The corresponding value or 0
	 */
	public static Integer getInteger(Setting setting)
	{
		// The int from PdmSettings is boxed here, so the result is 0 rather than null for missing
		// or bad values.
		return getSettings(setting.getClass()).getInteger(setting);
	}

	/**
	 * Set the property for the specified value
	 * @param setting The property setting
	 * @param value The property value to set
	 */
	public static void setValue(Setting setting, String value)
	{
		getSettings(setting.getClass()).setValue(setting, value);
	}

	/**
	 * Checks if debug mode is on. This method will return false if debug mode is off
	 * @return boolean If true, debug mode is set to on and otherwise not
	 */
	public static boolean isDebug()
	{
		return debugMode;
	}

	/**
	 * The method gets the name to be used in the main window of the application. The name is either winpdm or syspdm
	 * name depending on if the application is run as a sysPDM or a winPDM and the values are set by the brand settings
	 * file.
	 * @return String
	 */
	public static String getApplicationName()
	{
		PdmSettings settings = getSettings(BrandSetting.class);
		// Reads SYSPDM from the system settings, but the title itself comes from the brand
		// settings.
		if (isSet(SystemSetting.SYSPDM))
		{
			return settings.getString(BrandSetting.APPLICATION_NAME_SYSPDM);
		}
		return settings.getString(BrandSetting.APPLICATION_NAME_WINPDM);
	}

	/**
	 * Reload all properties.
	 */
	public static void loadProperties()
	{
		// Recomputed first so that reloaded file settings see whether a debug file has appeared or
		// gone.
		debugMode = getDebugMode();
		for (PdmSettings settings : properties.values())
		{
			settings.refresh();
		}
		// Fired after every settings object has refreshed, so listeners see a consistent state.
		instance.fireModelObjectChanged();
	}

	private class PropertyChangeListener implements ModelObjectListener
	{
		/**
		 * @see com.ralvenex.pdmgui.model.ModelObjectListener#modelObjectChanged(ModelObject, Object, Object)
		 */
		@Override
		public void modelObjectChanged(ModelObject object, Object old, Object current)
		{
			// Passes only the old and current values on, so listeners see Config as the source and
			// not the inner settings object.
			fireModelObjectChanged(old, current);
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
		loadProperties();
	}
}

package com.ralvenex.pdmgui.settings;

import com.ralvenex.util.RegistryUtils;
import com.ralvenex.util.Tools;

/**
 * Abstract class for loading properties from the registry
 */
public abstract class RegistrySettings extends PdmSettings
{
	/**
	 * Reads a value for a specified registry setting from the Windows registry
	 * @param setting The registry settings to read
	 * @return The value, or an empty string if none is found
	 */
	public static String getRegistryValue(RegistrySetting setting)
	{
		// HKEY_LOCAL_MACHINE is always used, and a missing value becomes an empty string.
		return Tools.isNull(
		    RegistryUtils.readString(setting.getPath(), setting.getName(), "HKEY_LOCAL_MACHINE"),
		    "");
	}

	/**
	 * Writes a value for a specified registry setting to the Windows registry
	 * @param setting The registry setting to write to
	 * @param value The value to write
	 */
	public static void setRegistryValue(RegistrySetting setting, String value)
	{
		// Writes to the same hive and path that getRegistryValue reads from.
		RegistryUtils.setString(setting.getPath(), setting.getName(), "HKEY_LOCAL_MACHINE", value);
	}
}

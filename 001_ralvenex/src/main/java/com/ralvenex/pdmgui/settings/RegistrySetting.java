package com.ralvenex.pdmgui.settings;

/**
 * {@link Setting} that specifies data in the Windows registry
 */
public interface RegistrySetting extends Setting
{
	/**
	 * Get the Windows registry path to a specific {@link Setting}
	 * @return The path to a {@link Setting}
	 */
	public String getPath();
}

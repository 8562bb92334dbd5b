/*
 * Maps registry-backed settings to HKEY_LOCAL_MACHINE, choosing the access method from each
 * setting's declared data type: Integer and Boolean settings go through DWORD values and
 * everything else through string values. A static block fixes the base key once when the class
 * loads.
 */
package com.ralvenex.pdmgui.settings;

import com.ralvenex.util.RegistryUtils;
import com.ralvenex.util.Tools;

/**
 * Abstract base class for settings stored in the Windows registry.
 * <p>
 */
public abstract class RegistrySettings extends PdmSettings {

    /** The base path in the registry for the application settings. */
    public static String REGISTRY_BASE_PATH;
    
    static {
        // On a JVM whose os.arch contains "64", the path goes under Wow6432Node, the key where
        // 64-bit Windows keeps the registry view for 32-bit programs.
        if (Config.is64Bit()) {
            if (System.getProperty("os.arch").contains("64")) {
                REGISTRY_BASE_PATH = "Software\\Wow6432Node\\ASAB\\Portable Device Manager";
            } else {
                REGISTRY_BASE_PATH = "Software\\ASAB\\Portable Device Manager";
            }
        } else {
            REGISTRY_BASE_PATH = "Software\\ASAB\\Portable Device Manager";
        }
    }
    
    public static String getRegistryValue(RegistrySetting setting) {
        String value = "";
        if (setting.getDataType() == Integer.class) {
            String data = RegistryUtils.readDWORD(setting.getPath(), setting.getName(), "HKEY_LOCAL_MACHINE");
            try {
                // Integer.decode accepts hex, so a DWORD read back as "0x10" becomes "16";
                // unparsable data yields "".
                value = Integer.decode(data).toString();
            } catch (NumberFormatException nfe) {
                value = "";
            }
        } else if (setting.getDataType() == Boolean.class) {
            String data = RegistryUtils.readDWORD(setting.getPath(), setting.getName(), "HKEY_LOCAL_MACHINE");
            try {
                // Only a decoded value of exactly 1 gives "true"; "0x0" or "2" both give "false".
                value = Integer.decode(data).toString().equals("1") ? "true" : "false";
            } catch (NumberFormatException nfe) {
                value = "";
            }
        } else {
            value = RegistryUtils.readString(setting.getPath(), setting.getName(), "HKEY_LOCAL_MACHINE");
        }
        return Tools.isNull(value, "");
    }

    public static void setRegistryValue(RegistrySetting setting, String value) {
        if (setting.getDataType() == Integer.class) {
            RegistryUtils.setDWORD(setting.getPath(), setting.getName(), "HKEY_LOCAL_MACHINE", value);
        } else if (setting.getDataType() == Boolean.class) {
            // Case-insensitive "true" or "1" writes 1; any other text, such as "yes", writes 0,
            // and a null value throws here.
            String dwordValue = value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1") ? "1" : "0";
            RegistryUtils.setDWORD(setting.getPath(), setting.getName(), "HKEY_LOCAL_MACHINE", dwordValue);
        } else {
            RegistryUtils.setString(setting.getPath(), setting.getName(), "HKEY_LOCAL_MACHINE", value);
        }
    }
    
}

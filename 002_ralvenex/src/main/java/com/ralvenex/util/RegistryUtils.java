package com.ralvenex.util;

/**
 * Utility class to interact with Windows Registry.
 * 
 * 
 */
public class RegistryUtils {

    private static final String REG_COMMAND = "reg";
    private static final String REG_QUERY = "query";
    private static final String REG_ADD = "add";
    private static final String REGSTR_TOKEN = "REG_SZ";
    private static final String REGDWORD_TOKEN = "REG_DWORD";

    public static final String HKLM = "HKEY_LOCAL_MACHINE";
    public static final String HKCU = "HKEY_CURRENT_USER";

    public static String readRegistry(String location, String key, String hive, String type) {
        // Runs "reg query" on the quoted hive\location path and looks for the value name. The key
        // name is passed in quotes, so a name containing spaces stays a single argument.
        String output = ProcessTools.exec(REG_COMMAND + " " + REG_QUERY + " " + quoteString(hive + "\\" + location) + " /v " + quoteString(key));
        // The value is located by the first occurrence of the type token, for example "REG_SZ", in
        // the whole command output. If the type is missing, including when the command fails, an
        // empty string is returned.
        int p = output.indexOf(type);
        if (p == -1) return "";
        // Returns everything after the token, trimmed. A DWORD is returned as the text shown by
        // reg, for example "0x1", and is not parsed into a number.
        String value = output.substring(p + type.length()).trim();
        return value;

    }

    /**
     * Get a String value from a given entry point in the registry
     * 
     * @param location key path to the string value
     * @param key registry value to read
     * @param hive registry hive to load
     * @return string value from registry
     */
    public static String readString(String location, String key, String hive) {
        return readRegistry(location, key, hive, REGSTR_TOKEN);
    }

    /**
     * Get a DWORD value from a given entry point in the registry
     * 
     * @param location key path to the string value
     * @param key registry value to read
     * @param hive registry hive to load
     * @return string value from registry
     */
    public static String readDWORD(String location, String key, String hive) {
        return readRegistry(location, key, hive, REGDWORD_TOKEN);
    }

    private static String quoteString(String s) {
        return '"' + s + '"';
    }

    private static void setRegistry(String location, String key, String hive, String value, String type) {
        // The /f flag overwrites an existing value without a prompt. The key and data are wrapped
        // in double quotes, but quotes inside them are not escaped.
        ProcessTools.exec(REG_COMMAND + ' ' + REG_ADD + ' ' + quoteString(hive + '\\' + location) + " /v " + quoteString(key) + " /t " + type + " /d "
                + quoteString(value) + " /f ");
    }

    /**
     * Write a DWORD value to a given entry point in the registry
     * 
     * @param location key path to the string value
     * @param key registry value to write
     * @param hive registry hive to load
     * @param value registry value to write
     */
    public static void setDWORD(String location, String key, String hive, String value) {
        setRegistry(location, key, hive, value, REGDWORD_TOKEN);
    }

    /**
     * Write a String value to a given entry point in the registry
     * 
     * @param location key path to the string value
     * @param key registry value to write
     * @param hive registry hive to load
     * @param value registry value to write
     */
    public static void setString(String location, String key, String hive, String value) {
        setRegistry(location, key, hive, value, REGSTR_TOKEN);
    }
}

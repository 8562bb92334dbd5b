/*
 * Lists configuration values read from one registry key, each constant naming a registry value,
 * the type RegistrySettings uses to choose between DWORD and string access, a help text and an
 * optional default.
 */
package com.ralvenex.pdmgui.settings;

public enum ConfigurationSetting implements RegistrySetting {

    /**
     * Declared as String.class, so this flag is read and written as a registry string rather than
     * a DWORD despite its "false" default.
     */
    FACTORY_EXPORT(             "FactoryExport",                                       String.class, "Enables the factory export menu option", "false"),
    /**
     * Integer.class makes RegistrySettings read a DWORD and decode it; the default "10000" is
     * still kept as a string.
     */
    MAX_DEVICES(                "MaxDevices",                                          Integer.class, "Overrides the maximum number of devices", "10000");

    /** Name of the registry value. */
    private String name;
    /** Data type of this setting. */
    private Class<?> dataType;
    /** Help text describing the setting. */
    private String helpText;
    /** Default values for the setting. */
    private String defaultValue;
    
    ConfigurationSetting(String name, Class<?> dataType, String helpText) {
        this(name, dataType, helpText, null);
    }
    
    ConfigurationSetting(String name, Class<?> dataType, String helpText, String defaultValue) {
        this.name = name;
        this.dataType = dataType;
        this.helpText = helpText;
        this.defaultValue = defaultValue;
    }


    /**
     * @see com.ralvenex.pdmgui.settings.RegistrySetting#getPath()
     */
    @Override
    public String getPath() {
        // Every constant shares the same subkey under the architecture-dependent base path.
        return RegistrySettings.REGISTRY_BASE_PATH + "\\Configuration";
    }


    @Override
    public String getName() {
        return name;
    }


    @Override
    public Class<?> getDataType() {
        return dataType;
    }


    @Override
    public String getHelpText() {
        return helpText;
    }
    
    /**
     * @see com.ralvenex.pdmgui.settings.Setting#getDefaultValue()
     */
    @Override
    public String getDefaultValue() {
        return defaultValue != null ? defaultValue : "";
    }

    /**
     * @see com.ralvenex.pdmgui.settings.Setting#hasDefaultValue()
     */
    @Override
    public boolean hasDefaultValue() {
        return defaultValue != null;
    }

}

/*
 * Lists the license-server values stored under their own registry subkey, one enable flag and
 * three service URLs, with the same name, type, help-text and optional-default layout as the other
 * registry-backed setting enums.
 */
package com.ralvenex.pdmgui.settings;

public enum LicenseServerSetting implements RegistrySetting {
    
    /**
     * As a Boolean.class setting this is stored as a DWORD: RegistrySettings maps a stored 1 to
     * "true" and any other number to "false".
     */
    COMMUNICATION_ENABLED("LicenseServerCommunicationEnabled", Boolean.class, "Enables license server communication", "false"),
    /**
     * The URL constants have no default, so hasDefaultValue is false and getDefaultValue returns
     * "" for them.
     */
    GET_URL(              "LicenseServiceGetUrl",              String.class,  "URL to license get service"),
    REPLACE_QUERY_URL(    "LicenseServiceReplaceQueryURL",     String.class,  "URL to replace query service"),
    REPLACE_URL(          "LicenseServiceReplaceURL",          String.class,  "URL to license replace service");
    
    /** Name of the registry value. */
    private String name;
    /** Data type of this setting. */
    private Class<?> dataType;
    /** Help text describing the setting. */
    private String helpText;
    /** Default values for the setting. */
    private String defaultValue;
    
    LicenseServerSetting(String name, Class<?> dataType, String helpText) {
        this(name, dataType, helpText, null);
    }
    
    LicenseServerSetting(String name, Class<?> dataType, String helpText, String defaultValue) {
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
        // Built from REGISTRY_BASE_PATH at call time, so it follows whichever base path the
        // RegistrySettings static block selected.
        return RegistrySettings.REGISTRY_BASE_PATH + "\\LicenseServer";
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

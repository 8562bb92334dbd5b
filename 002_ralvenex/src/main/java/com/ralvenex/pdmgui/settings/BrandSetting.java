/*
 * Enumerates the branding and feature-toggle settings, each constant binding a dotted property
 * key, the Java type its value is meant to be read as, a help text and an optional default kept as
 * a string. Config registers a BrandSettings store under this enum's class and routes every lookup
 * for these constants there through the constant's getClass(). Constants must therefore stay
 * plain: a class body would make getClass() return an anonymous subclass that Config has no store
 * for. Config.getApplicationName picks between the two application-name constants according to
 * SystemSetting.SYSPDM.
 */
package com.ralvenex.pdmgui.settings;

public enum BrandSetting implements Setting {
    
    CUSTOMER_LOGO(                  "com.ralvenex.pdmgui.images.filePath.customerLogo",                                        String.class, "The file path to the customer logo"),
    CUSTOMER_NAME(                  "com.ralvenex.pdmgui.images.customerName",                                                 String.class, "The customer name used in branding"),
    APPLICATION_NAME_WINPDM(        "com.ralvenex.pdmgui.applicationName.winpdm",                                              String.class, "The main title of the application if run as WinPDM"),
    APPLICATION_NAME_SYSPDM(        "com.ralvenex.pdmgui.applicationName.syspdm",                                              String.class, "The main title of the application if run as SysPDM"),
    ABOUT_TEXT(                     "com.ralvenex.pdmgui.about.text",                                                          String.class, "The text displayed in the about box"),
    /**
     * The empty-string default makes hasDefaultValue true here, unlike the constants without a
     * fourth argument, even though getDefaultValue returns "" in both cases.
     */
    ABOUT_COPYRIGHT(                "com.ralvenex.pdmgui.about.copyright",                                                     String.class, "The copyright notice displayed in the about box", ""),
    ENABLE_PHONEBOOK_TXT_IMPORT(    "com.ralvenex.pdmgui.settings.enablePhonebookTxtImport",                                   Boolean.class, "Allow .txt files to be imported as phonebook under file handling"),
    ENABLE_CONTACTS_IMPORT(         "com.ralvenex.pdmgui.settings.enableContactsImport",                                       Boolean.class, "Allow .txt files to be imported as contacts in a Number"),
    /**
     * Boolean defaults are kept as the strings "true" or "false"; this is the only toggle here
     * that defaults to enabled.
     */
    ENABLE_COMPANY_PHONEBOOK_UPLOAD("com.ralvenex.pdmgui.settings.enableCompanyPhonebookUpload",                               Boolean.class, "Allow company phonebook to be uploaded to a device", "true"),
    ENABLE_LICENSING(               "com.ralvenex.pdmgui.presentation.enableLicensing",                                        Boolean.class, "Enable license related GUI options", "false"),
    ENABLE_USER_CERTIFICATES(       "com.ralvenex.pdmgui.presentation.enableUserCertificates",                                 Boolean.class, "Enable GUI options for editing of user certificates", "false"),
    INCLUDE_HOME_NUMBER_IN_EXPORT(  "com.ralvenex.pdmgui.export.includeHomeNumberInExport",                                    Boolean.class, "Include home number in vSim export file", "false"),
    ENABLE_COM_PORT_SETTINGS(       "com.ralvenex.pdmgui.presentation.showComPortSettings",                                    Boolean.class, "Show COM port settings in Preferences", "false"),
    ENABLE_DEVICE_PARAMETER_EDIT(   "com.ralvenex.pdmgui.settings.enableDeviceParameters",                                     Boolean.class, "Enable GUI for editing of device parameters", "false"),
    ENABLE_APPS(                    "com.ralvenex.pdmgui.presentation.enableApps",                                             Boolean.class, "Enable app related GUI options", "false"),
    TLS_ENABLE(                     "com.ralvenex.pdmgui.remote.enableTls",                                                    Boolean.class, "Connect to the server over TLS (SysPDM only)", "false");

    /** Path where this value is stored. */
    private String path;
    /** Data type of this setting. */
    private Class<?> dataType;
    /** Help text describing the setting. */
    private String helpText;
    /** Default values for the setting. */
    private String defaultValue;
    
    BrandSetting(String path, Class<?> dataType, String helpText) {
        // Constants declared with three arguments land here and get a null default, which is what
        // hasDefaultValue and getDefaultValue test.
        this(path, dataType, helpText, null);
    }
    
    BrandSetting(String path, Class<?> dataType, String helpText, String defaultValue) {
        this.path = path;
        this.dataType = dataType;
        this.helpText = helpText;
        this.defaultValue = defaultValue;
    }
        

    @Override
    public String getName() {
        // Returns the dotted key itself; these settings have no separate short name.
        return path;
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
        // A null default is reported as "", so this method alone cannot tell no default from an
        // empty one; hasDefaultValue makes that distinction.
        return defaultValue != null ? defaultValue : "";
    }

    /**
     * @see com.ralvenex.pdmgui.settings.Setting#hasDefaultValue()
     */
    @Override
    public boolean hasDefaultValue() {
        // True for every constant given a fourth argument, including ABOUT_COPYRIGHT whose default
        // is empty.
        return defaultValue != null;
    }

}

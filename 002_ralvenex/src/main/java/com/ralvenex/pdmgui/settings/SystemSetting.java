/*
 * Enumerates the system-level settings, each constant binding a dotted property key, the Java type
 * its value is read as, a help text and an optional default kept as a string. Config keeps a
 * SystemSettings store under this enum's class and sends every lookup for these constants there
 * via the constant's getClass(), so constants must not get class bodies. Most entries are Boolean
 * flags with no default; the defaults present are strings such as "localhost" and "10153", with
 * any conversion done by the store behind Config.getInteger.
 */
package com.ralvenex.pdmgui.settings;

public enum SystemSetting implements Setting {

    SHUTDOWN_ON_CLOSE(            "com.ralvenex.pdmgui.shutdownOnClose",                                      Boolean.class, "Send a shutdown signal to the server when the application closes"),
    USE_ENCRYPTION(               "com.ralvenex.pdmgui.remote.useEncryption",                                 Boolean.class, "Encrypt the communication between client and server"),
    ENABLE_SITES(                 "com.ralvenex.pdmgui.presentation.enableSites",                             Boolean.class, "Enable site management"),
    SHOW_ONLINE_WIZARD(           "com.ralvenex.pdmgui.presentation.showWizardOnOnline",                      Boolean.class, "Show the online wizards when new devices and vSim come online"),
    SHOW_RECONNECT_DIALOG(        "com.ralvenex.pdmgui.presentation.showReconnectDialog",                     Boolean.class, "Display the reconnecting dialog when the connection to the server is lost"),
    SHOW_LOGIN(                   "com.ralvenex.pdmgui.presentation.showLogin",                               Boolean.class, "Always display the login box on startup"),
    VERSION(                      "com.ralvenex.pdmgui.version",                                              String.class, "The version of the application", "Developer release"),
    /**
     * Config.getApplicationName checks this flag to decide whether the SysPDM or the WinPDM title
     * from BrandSetting is shown.
     */
    SYSPDM(                       "com.ralvenex.pdmgui.syspdm",                                               Boolean.class, "Apply SysPDM settings"),
    DEFAULT_USERNAME(             "com.ralvenex.pdmgui.defaultUsername",                                      String.class, "The default username"),
    DEFAULT_PASSWORD(             "com.ralvenex.pdmgui.defaultPassword",                                      String.class, "The default password"),
    SERVER_ADDRESS(               "com.ralvenex.pdmgui.serverAddress",                                        String.class, "The IPv4 address to the server", "localhost"),
    /**
     * The default is held as the string "10153"; Config.getInteger hands this constant to the
     * SystemSettings store for the numeric value.
     */
    SERVER_PORT(                  "com.ralvenex.pdmgui.serverPort",                                           Integer.class, "The port number that the server is listening to", "10153"),
    EDIT_INIT_FROM_CALL_NO(       "com.ralvenex.pdmgui.parameters.editInitFromCallNo",                        Boolean.class, "Make the init-by-call-number parameters editable"),
    SHOW_INVISIBLE_PARAMETERS(    "com.ralvenex.presentation.parameters.showInvisibleParameters",             Boolean.class, "false"),
    MULTIPLE_EDIT_WINDOWS(        "com.ralvenex.pdmgui.presentation.taskbar.multipleEditWindows",             Boolean.class, "Display separate taskbar icons for edit windows"),
    MODAL_EDIT_WINDOWS(           "com.ralvenex.pdmgui.presentation.modalEditWindows",                        Boolean.class, "Make parameter edit windows modal"),
    ENABLE_EDT_MONITORING(        "com.ralvenex.pdmgui.enableEdtMonitoring",                                  Boolean.class, "Enable event monitoring for tasks that take longer than usual on the EDT. Requires a restart"),
    SHOW_PRESELECT_PARAMETERS(    "com.ralvenex.pdmgui.templates.showPreselectParameters",                    Boolean.class, "Always show the parameter template predefined selection box in the edit template window"),
    ENABLE_USERFILES(             "com.ralvenex.pdmgui.presentation.fileHandling.enableUserFiles",            Boolean.class, "Enables user file management"),
    DEFAULT_TRANSLATION(          "com.ralvenex.pdmgui.presentation.defaultTranslation",                      String.class,  "The default translation used in by the application", "English"),
    DEFAULT_LANGUAGE(             "com.ralvenex.pdmgui.presentation.defaultLanguage",                         String.class,  "The lowercase two-letter ISO-639 language code used as default", "en"),
    DEFAULT_COUNTRY(              "com.ralvenex.pdmgui.presentation.defaultCountry",                          String.class,  "The uppercase two-letter ISO-3166 country code used as default", "EN"),
    LOG_PING(                     "com.ralvenex.pdmgui.remote.logPing",                                       Boolean.class, "Enable logging for ping requests"),
    AUTOLAUNCH_LOG_VIEWER(        "com.ralvenex.pdmgui.debug.autoLaunchLogViewer",                            Boolean.class, "Launch the log viewer when automatically when the application starts"),
    /**
     * One of the two Boolean constants here with an explicit "false" default, NISM being the
     * other; the remaining Boolean flags have none, and hasDefaultValue separates the two groups.
     */
    SHOW_LICENSE_IMPORT_MENUITEM( "com.ralvenex.pdmgui.presentation.licenses.showImportMenuOption",           Boolean.class, "Displays a license import menu option on the context menu in license panel", "false"),
    NISM(                         "com.ralvenex.pdmgui.nism",                                                 Boolean.class, "Enables execution paths normally only used by NISM", "false"),
    ABOUT_THIRD_PARTY_LICENSES(   "com.ralvenex.pdmgui.about.thirdPartyLicenses",                             String.class,  "The license ackknowledgements showed in the about box");

    /** Path where this value is stored. */
    private String path;
    /** Data type of this setting. */
    private Class<?> dataType;
    /** Help text describing the setting. */
    private String helpText;
    /** Default values for the setting. */
    private String defaultValue;
    
    /**
     * Delegates with a null default, the marker that hasDefaultValue and getDefaultValue test.
     */
    SystemSetting(String path, Class<?> dataType, String helpText) {
        this(path, dataType, helpText, null);
    }
    
    /**
     * Fields are assigned once here and only read afterwards through the getters.
     */
    SystemSetting(String path, Class<?> dataType, String helpText, String defaultValue) {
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
        // A missing default becomes "", so a caller that needs to tell absence from an empty
        // default must ask hasDefaultValue.
        return defaultValue != null ? defaultValue : "";
    }

    /**
     * @see com.ralvenex.pdmgui.settings.Setting#hasDefaultValue()
     */
    @Override
    public boolean hasDefaultValue() {
        // True for the eight constants declared with four arguments: VERSION, SERVER_ADDRESS,
        // SERVER_PORT, the translation, language and country entries, SHOW_LICENSE_IMPORT_MENUITEM
        // and NISM.
        return defaultValue != null;
    }

}

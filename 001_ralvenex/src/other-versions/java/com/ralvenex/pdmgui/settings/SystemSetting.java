/*
 * Lists the system configuration keys read from the system property files, covering connection,
 * presentation, language and debug options. Each constant carries its dotted property key, the
 * type its value is parsed as, help text and an optional default. Config maps this enum class to
 * its SystemSettings instance, so isSet, getString and getInteger on these constants look up
 * getName in that object's Properties.
 */
package com.ralvenex.pdmgui.settings;

/**
 * Enum for storing the system settings of the application
 */
public enum SystemSetting
    implements
        Setting
{
	/**
	 * Has no default: if the property files omit this key, getString yields an empty string and
	 * isSet yields false.
	 */
	SHUTDOWN_ON_CLOSE(
	    "com.ralvenex.pdmgui.shutdownOnClose",
	    Boolean.class,
	    "Send a shutdown signal to the server when the application closes"),
	USE_ENCRYPTION(
	    "com.ralvenex.pdmgui.remote.useEncryption",
	    Boolean.class,
	    "Encrypt the communication between client and server"),
	ENABLE_SITES(
	    "com.ralvenex.pdmgui.presentation.enableSites",
	    Boolean.class,
	    "Enable site management"),
	SHOW_ONLINE_WIZARD(
	    "com.ralvenex.pdmgui.presentation.showWizardOnOnline",
	    Boolean.class,
	    "Show the online wizards when new devices and vSim come online"),
	SHOW_RECONNECT_DIALOG(
	    "com.ralvenex.pdmgui.presentation.showReconnectDialog",
	    Boolean.class,
	    "Display the reconnecting dialog when the connection to the server is lost"),
	SHOW_LOGIN(
	    "com.ralvenex.pdmgui.presentation.showLogin",
	    Boolean.class,
	    "Always display the login box on startup"),
	/**
	 * Applies when the property files leave the version key absent or empty.
	 */
	VERSION(
	    "com.ralvenex.pdmgui.version",
	    String.class,
	    "The version of the application",
	    "Developer release"),
	/**
	 * Config.getApplicationName tests this flag to choose between the two brand application-name
	 * keys.
	 */
	SYSPDM(
	    "com.ralvenex.pdmgui.syspdm",
	    Boolean.class,
	    "Apply SysPDM settings"),
	/**
	 * Has no default, so an unset username reads as an empty string.
	 */
	DEFAULT_USERNAME(
	    "com.ralvenex.pdmgui.defaultUsername",
	    String.class,
	    "The default username"),
	DEFAULT_PASSWORD(
	    "com.ralvenex.pdmgui.defaultPassword",
	    String.class,
	    "The default password"),
	/**
	 * Falls back to "localhost" when the property is absent or empty.
	 */
	SERVER_ADDRESS(
	    "com.ralvenex.pdmgui.serverAddress",
	    String.class,
	    "The IPv4 address to the server",
	    "localhost"),
	/**
	 * Read through getInteger. An absent or empty value falls back to "10153" and gives 10153. A
	 * non-numeric value such as "x" is non-empty and is kept, so parsing fails and the result is
	 * 0, not the default.
	 */
	SERVER_PORT(
	    "com.ralvenex.pdmgui.serverPort",
	    Integer.class,
	    "The port number that the server is listening to",
	    "10153"),

	EDIT_INIT_FROM_CALL_NO(
	    "com.ralvenex.pdmgui.parameters.editInitFromCallNo",
	    Boolean.class,
	    "Make the init-by-call-number parameters editable"),
	SHOW_INVISIBLE_PARAMETERS(
	    "com.ralvenex.presentation.parameters.showInvisibleParameters",
	    Boolean.class,
	    "false"),
	MULTIPLE_EDIT_WINDOWS(
	    "com.ralvenex.pdmgui.presentation.taskbar.multipleEditWindows",
	    Boolean.class,
	    "Display separate taskbar icons for edit windows"),
	MODAL_EDIT_WINDOWS(
	    "com.ralvenex.pdmgui.presentation.modalEditWindows",
	    Boolean.class,
	    "Make parameter edit windows modal"),

	ENABLE_EDT_MONITORING(
	    "com.ralvenex.pdmgui.enableEdtMonitoring",
	    Boolean.class,
	    "Enable event monitoring for tasks that take longer than usual on the EDT. Requires a restart"),

	SHOW_PRESELECT_PARAMETERS(
	    "com.ralvenex.pdmgui.templates.showPreselectParameters",
	    Boolean.class,
	    "Always show the parameter template predefined selection box in the edit template window"),

	ENABLE_USERFILES(
	    "com.ralvenex.pdmgui.presentation.fileHandling.enableUserFiles",
	    Boolean.class,
	    "Enables user file management"),

	/**
	 * Falls back to "English" when the key is unset.
	 */
	DEFAULT_TRANSLATION(
	    "com.ralvenex.pdmgui.presentation.defaultTranslation",
	    String.class,
	    "The default translation used in by the application",
	    "English"),
	/**
	 * Falls back to "en" when the key is unset.
	 */
	DEFAULT_LANGUAGE(
	    "com.ralvenex.pdmgui.presentation.defaultLanguage",
	    String.class,
	    "The lowercase two-letter ISO-639 language code used as default",
	    "en"),
	DEFAULT_COUNTRY(
	    "com.ralvenex.pdmgui.presentation.defaultCountry",
	    String.class,
	    "The uppercase two-letter ISO-3166 country code used as default",
	    "EN"),

	LOG_PING(
	    "com.ralvenex.pdmgui.remote.logPing",
	    Boolean.class,
	    "Enable logging for ping requests"),
	AUTOLAUNCH_LOG_VIEWER(
	    "com.ralvenex.pdmgui.debug.autoLaunchLogViewer",
	    Boolean.class,
	    "Launch the log viewer when automatically when the application starts"),

	/**
	 * Takes an explicit "false" default, so hasDefaultValue is true, unlike the flags built with
	 * three arguments.
	 */
	ENABLE_ADVANCED_REMOTE_CONTROL(
	    "com.ralvenex.pdmgui.deviceSimulatorRemoteControl.enableAdvancedModeOption",
	    Boolean.class,
	    "Enables to advanced mode checkbox in the device simulator remote control window",
	    "false"),

	SHOW_LICENSE_IMPORT_MENUITEM(
	    "com.ralvenex.pdmgui.presentation.licenses.showImportMenuOption",
	    Boolean.class,
	    "Displays a license import menu option on the context menu in license panel",
	    "false"),
	;

	/**
	 * Holds the dotted property key returned by getName.
	 */
	private String path;
	private Class<?> dataType;
	private String helpText;
	private String defaultValue;

	/**
	 * Passes a null default, which the getters below report as no default.
	 */
	private SystemSetting(String path, Class<?> dataType, String helpText)
	{
		this(path, dataType, helpText, null);
	}

	private SystemSetting(String path, Class<?> dataType, String helpText, String defaultValue)
	{
		this.path = path;
		this.dataType = dataType;
		this.helpText = helpText;
		this.defaultValue = defaultValue;
	}

	/**
	 * @see com.ralvenex.pdmgui.settings.Setting#getName()
	 */
	@Override
	public String getName()
	{
		return path;
	}

	/**
	 * @see com.ralvenex.pdmgui.settings.Setting#getDataType()
	 */
	@Override
	public Class<?> getDataType()
	{
		return dataType;
	}

	/**
	 * @see com.ralvenex.pdmgui.settings.Setting#getHelpText()
	 */
	@Override
	public String getHelpText()
	{
		return helpText;
	}

	/**
	 * @see com.ralvenex.pdmgui.settings.Setting#getDefaultValue()
	 */
	@Override
	public String getDefaultValue()
	{
		// Returns an empty string for constants without a default, so callers get a non-null
		// value.
		return defaultValue != null ? defaultValue : "";
	}

	/**
	 * @see com.ralvenex.pdmgui.settings.Setting#hasDefaultValue()
	 */
	@Override
	public boolean hasDefaultValue()
	{
		return defaultValue != null;
	}
}

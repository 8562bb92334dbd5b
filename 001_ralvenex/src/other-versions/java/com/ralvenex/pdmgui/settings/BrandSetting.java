/*
 * Lists the branding and feature-toggle keys read from the branding property files, each with its
 * property key, expected type, help text and optional default. Config maps this enum class to its
 * BrandSettings instance. Lookups on these constants therefore go to BrandSettings, which uses
 * getName as the Properties key.
 */
package com.ralvenex.pdmgui.settings;

/**
 * Enum for storing the brand settings of the application
 */
public enum BrandSetting
    implements
        Setting
{
	/**
	 * Built with three arguments, so it has no default: hasDefaultValue is false and
	 * getDefaultValue returns an empty string.
	 */
	CUSTOMER_LOGO(
	    "com.ralvenex.pdmgui.images.filePath.customerLogo",
	    String.class,
	    "The file path to the customer logo"),
	CUSTOMER_NAME(
	    "com.ralvenex.pdmgui.images.customerName",
	    String.class,
	    "The customer name used in branding"),
	APPLICATION_NAME_WINPDM(
	    "com.ralvenex.pdmgui.applicationName.winpdm",
	    String.class,
	    "The main title of the application if run as WinPDM"),
	APPLICATION_NAME_SYSPDM(
	    "com.ralvenex.pdmgui.applicationName.syspdm",
	    String.class,
	    "The main title of the application if run as SysPDM"),
	ABOUT_TEXT(
	    "com.ralvenex.pdmgui.about.text",
	    String.class,
	    "The text displayed in the about box"),
	/**
	 * The explicit empty default makes hasDefaultValue true, although getDefaultValue returns the
	 * same empty string as a constant without a default.
	 */
	ABOUT_COPYRIGHT(
	    "com.ralvenex.pdmgui.about.copyright",
	    String.class,
	    "The copyright notice displayed in the about box",
	    ""),

	ENABLE_PHONEBOOK_TXT_IMPORT(
	    "com.ralvenex.pdmgui.settings.enablePhonebookTxtImport",
	    Boolean.class,
	    "Allow .txt files to be imported as phonebook under file handling"),
	ENABLE_CONTACTS_IMPORT(
	    "com.ralvenex.pdmgui.settings.enableContactsImport",
	    Boolean.class,
	    "Allow .txt files to be imported as contacts in a Number"),
	/**
	 * Defaults to true, so isSet reports it enabled when the property is absent or empty, and
	 * disabled only by a value other than a case-insensitive "true".
	 */
	ENABLE_COMPANY_PHONEBOOK_UPLOAD(
	    "com.ralvenex.pdmgui.settings.enableCompanyPhonebookUpload",
	    Boolean.class,
	    "Allow company phonebook to be uploaded to a device",
	    "true"),

	/**
	 * Defaults to false, so the licensing options stay off unless a property file sets "true".
	 */
	ENABLE_LICENSING(
	    "com.ralvenex.pdmgui.presentation.enableLicensing",
	    Boolean.class,
	    "Enable license related GUI options",
	    "false"),

	ENABLE_USER_CERTIFICATES(
	    "com.ralvenex.pdmgui.presentation.enableUserCertificates",
	    Boolean.class,
	    "Enable GUI options for editing of user certificates",
	    "false"),
	;

	/**
	 * Holds the full dotted property key that getName returns.
	 */
	private String path;
	private Class<?> dataType;
	private String helpText;
	private String defaultValue;

	/**
	 * Delegates with a null default, which hasDefaultValue and getDefaultValue read as no default.
	 */
	private BrandSetting(String path, Class<?> dataType, String helpText)
	{
		this(path, dataType, helpText, null);
	}

	private BrandSetting(String path, Class<?> dataType, String helpText, String defaultValue)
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
		// Turns a missing default into an empty string, so this getter never returns null.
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

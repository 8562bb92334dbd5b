/*
 * Collects the tag names, operation words and fixed values used in the XML messages, so that every
 * reader and writer spells each one the same way. Every field is a static final String set from a
 * literal. That makes each field a compile-time constant that the compiler copies into each class
 * using it, so a changed value only takes effect after those classes are recompiled. Several
 * constants share the same text, so a string alone cannot always say which constant produced it.
 */
package com.ralvenex.pdmgui.constants;

public final class TagConstants {
    // Portable tag constants
    public static final String PORTABLE_TAG = "portable";
    /**
     * Both "portable" and "p" name the portable item, so code that looks up one form does not find
     * elements written with the other.
     */
    public static final String PORTABLE_SHORT_TAG = "p";
    public static final String PORTABLE_LIST_TAG = "portablelist";
    public static final String PORTABLES_TAG = "portables";
    public static final String TYPE = "type";
    public static final String OPERATION = "operation";
    public static final String DATA_TAG = "data";
    public static final String ERROR_TEXT = "errortext";
    public static final String DEVICES_TAG = "devices";

    // Device tag constants
    public static final String DEVICE_TAG = "device";

    // Callno tag constants
    public static final String CALLNO_TAG = "callno";
    /**
     * Unlike most values here, this one is mixed case; XML names are case-sensitive, so "idformat"
     * would not match it.
     */
    public static final String CALL_ID_FORMAT = "idFormat";

    // User tag constants
    public static final String USER_ID = "userid";
    public static final String PASSWORD = "password";
    public static final String ACCESS_PERMISSION = "accesspermission";

    // Site tag constants
    public static final String SITE_ID = "siteid";
    public static final String SITE_ID_CURRENT = "siteidcurrent";
    public static final String SITE_DESCRIPTION = "sitedescription";
    public static final String SITE_PREFIX = "prefix";
    public static final String SITE_DATA = "sitedata";

    // Portable add tag constants
    public static final String PORTABLE_ADD = "add";

    // Portable delete tag constants
    public static final String OPERATION_DELETE = "delete";

    /**
     * The constant names and their texts differ here, e.g. PORTABLE_CONFLICT holds
     * "deviceidchanged"; messages only ever carry the text.
     */
    public static final String PORTABLE_CONFLICT = "deviceidchanged";
    public static final String PORTABLE_PARAMETERSUPDATED = "parametersupdated";

    // Portable edit tag constants
    public static final String OPERATION_EDIT = "edit";
    public static final String PORTABLE_START_CALL_NO = "startcallno";
    public static final String PORTABLE_END_CALL_NO = "endcallno";

    // Portable new tag constants
    public static final String OPERATION_NEW = "new";

    // Login tag constants
    public static final String LOGIN = "login";

    // Logoff tag constants
    public static final String LOGOFF = "logoff";

    /**
     * DEVICE_TYPE below shares its text "devicetype" with BASELINE_DEVICETYPE further down, so
     * both resolve to the same element name.
     */
    public static final String STATUS = "status";
    public static final String DEVICE_TYPE = "devicetype";
    public static final String DEVICE_ID_TAG = "deviceid";
    public static final String DEVICE_SERIAL_NUMBER = "serialnumber";
    public static final String FIRMWARE_VERSION = "firmwareversion";
    /**
     * Matches the 2.0 export name for the definition file version in ExportConstants, while the
     * 2.1 and 2.2 exports use "parameterVersion" and "definitionFileVersion".
     */
    public static final String PARAMETER_VERSION = "parameterversion";
    public static final String PORTABLE_UNIT_ID = "unitid";

    // Parameters tag constants
    public static final String FROM_TAG = "from";
    public static final String TO_TAG = "to";
    public static final String PARAMETERS = "parameters";

    // Certificates tag constants
    public static final String CERTIFICATES = "certificates";

    // Contacts tag constants
    public static final String CONTACTS = "contacts";

    // Parameter tag constants
    public static final String PARAMETER = "parameter";
    public static final String CERTIFICATE = "certificate";
    public static final String DEFINITION = "definition";
    // Incoming
    public static final String SYMBOLIC_NAME = "symbolic_name";
    // Export
    public static final String SYMBOLIC_NAME_EXPORT = "symbolicName";

    /**
     * Incoming messages carry the parameter key as "symbolic_name" while exports use
     * "symbolicName", so a key read from one form must be written back under the other constant;
     * PARAM_VALUE's "value" is also the text of SETTING_VALUE and VALUE.
     */
    public static final String PARAM_VALUE = "value";

    // Change Password tags
    public static final String PASSWORD_NEW = "newpassword";
    public static final String PASSWORD_CONFIRM = "confirmpassword";

    // Firmware tags
    public static final String FIRMWARE = "firmware";

    // Vsim associate tags
    public static final String ASSOCIATE = "associate";
    public static final String EXISTING_PORTABLE = "existingportable";
    public static final String SYNCHRONIZE = "sync";

    // Site import/export tag constants
    public static final String SITES = "sites";
    public static final String SITE = "site";
    public static final String VERSION = "version";

    // Parameter definition file tag constants
    public static final String PARAMETER_CONVERSION_FROM = "parameterversionfrom";
    public static final String PARAMETER_CONVERSION_TO = "parameterversionto";

    // Template ID tag
    public static final String TEMPLATE_ID = "templateid";
    public static final String TEMPLATES = "templates";

    // File transfer tag constants
    public static final String TEMPLATE = "template";
    public static final String FILE = "file";
    public static final String FILENAME = "filename";
    public static final String FILEDATA = "filedata";
    public static final String ENTRIES = "entries";
    public static final String MAX_PORTABLES = "maxportables";
    public static final String LICENSE = "license";

    // Subscription tags
    public static final String SUBSCRIPTION_NEW = "new";
    /**
     * These three and SUBSCRIPTION_NEW hold the same texts as OPERATION_NEW, OPERATION_DELETE and
     * OPERATION_EDIT, so the two sets are equal when compared by value.
     */
    public static final String SUBSCRIPTION_DELETE = "delete";
    public static final String SUBSCRIPTION_EDIT = "edit";

    //Language tags
    public static final String LANGUAGE = "language";
    public static final String LOCALE = "locale";

    //License tags
    public static final String LICENSE_OPTIONS = "licenseoptions";
    public static final String BLOCK_FILEDOWNLOAD = "blockfiledownload";
    public static final String BASELINE_ENABLED = "baselineenabled";
    /**
     * Named as an "enabled" flag, but its text is "licensemoveallowed", and that text is what gets
     * matched.
     */
    public static final String LICENSE_MOVE_ENABLED = "licensemoveallowed";
    public static final String OLD_SERIAL_NUMBER = "oldserialnumber";
    public static final String NEW_SERIAL_NUMBER = "newserialnumber";
    public static final String OPTIONS = "options";
    public static final String LICENSE_SERVER_COMMUNICATION_ENABLED =
            "licenseservercommunicationenabled";

    public static final String EMPTY_STRING = "";

    /**
     * Same text as SITE_PREFIX, so both name one element.
     */
    public static final String PREFIX = "prefix";
    public static final String BODY = "body";

    public static final String DOWNLOAD_URL = "downloadurl";
    public static final String DOWNLOAD_TIME = "downloadtime";
    public static final String DOWNLOAD_TYPE = "downloadtype";

    // Default new software type
    public static final String ACTIVATE_NEW_SOFTWARE = "activatenewsoftware";

    // Generic settings tags
    public static final String SETTINGS = "settings";
    public static final String SETTING = "setting";
    public static final String SETTING_NAME = "name";
    public static final String SETTING_VALUE = "value";

    // Software upgrade types
    public static final String SOFTWARE_UPGRADE = "SoftwareUpgrade";
    /**
     * Upgrade types are written in PascalCase, unlike the lowercase tags elsewhere; String.equals
     * is case-sensitive, so "softwareupgrade" would not match SOFTWARE_UPGRADE.
     */
    public static final String SOFTWARE_UPGRADE_RETRY = "SoftwareUpgradeRetry";
    public static final String SOFTWARE_UPGRADE_DELETE = "SoftwareUpgradeDelete";
    public static final String SOFTWARE_UPGRADE_CANCEL = "SoftwareUpgradeCancel";
    public static final String SOFTWARE_UPGRADE_INIT = "SoftwareUpgradeInit";

    // Baseline
    public static final String BASELINES = "baselines";
    public static final String BASELINE = "baseline";
    /**
     * The baseline child names reuse the texts of DEVICE_TYPE, TEMPLATE and LANGUAGE, so they look
     * the same as those tags elsewhere.
     */
    public static final String BASELINE_DEVICETYPE = "devicetype";
    public static final String BASELINE_SOFTWARE = "software";
    public static final String BASELINE_TEMPLATE = "template";
    public static final String BASELINE_LANGUAGE = "language";

    //Filedownload status values
    public static final String SUCCESS = "100";
    /**
     * The download status values here and SUCCESS above are numeric codes held as strings and
     * compared as text: "100".equals(SUCCESS) holds, but "0100" or the int 100 does not match
     * unless it is first converted.
     */
    public static final String FAILED = "101";
    public static final String IN_PROGRESS = "102";
    public static final String PENDING = "103";
    public static final String DELAYED = "104";
    public static final String NO_STATUS = "105";

    //Filedownload operation types
    public static final String ADD = "Add";
    /**
     * ADD above is "Add" with a capital A while DELETE is lowercase and equals OPERATION_DELETE; a
     * case-sensitive comparison treats PORTABLE_ADD's "add" and "Add" as different words.
     */
    public static final String DELETE = "delete";

    // Permission values
    public static final String SERVICE_USER = "serviceuser";
    public static final String ADMIN_USER = "adminuser";
    public static final String COMMON_USER = "commonuser";
    public static final String SYSADMIN = "sysadmin";
    public static final String ADMIN = "admin";
    public static final String USER = "user";

    // Export request timeout
    public static final String EXPORT_REQ_TIMEOUT = "120000";

    /**
     * The timeout above is stored as the text "120000", so it must be parsed before any numeric
     * use (Integer.parseInt gives 120000); this class does not fix its unit.
     */
    public static final String EXPORT_PATH = "path";
    public static final String EXPORT_TAG = "export";
    public static final String VALUE = "value";

    /**
     * Mixed-case "protocolVersion" matches the 2.1 and 2.2 spelling in ExportConstants, not the
     * 2.0 "protocolversion".
     */
    public static final String PROTOCOL_VERSION = "protocolVersion";
}

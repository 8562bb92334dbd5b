/*
 * Collects the string names the program uses as tags and keys, plus a few fixed values for
 * statuses, roles and upgrade actions. Each is a compile-time constant, so its text is copied into
 * every class that uses it, and a change takes effect there only after that class is recompiled.
 * Several constants under different names hold the same text, such as "id", "type", "value" and
 * "delete". Matching on the string alone cannot tell those uses apart, and editing one constant
 * leaves its twins on the old text.
 */
package com.ralvenex.pdmgui.constants;

/**
 * The class is final and has only static fields, so code reads its values directly without an
 * instance.
 */
public final class TagConstants {

    public final static String PORTABLE_TAG = "portable";
    /**
     * Short forms pair with longer ones: "p" with PORTABLE_TAG, DEVICE_ID_SHORT_TAG "id" with
     * DEVICE_ID_TAG "deviceid", and "cs"/"c" for capabilities.
     */
    public final static String PORTABLE_SHORT_TAG = "p";
    public final static String PORTABLE_LIST_TAG = "portablelist";
    public final static String PORTABLES_TAG = "portables";
    public final static String TYPE = "type";
    public final static String OPERATION = "operation";
    public final static String DATA_TAG = "data";
    public final static String ERROR_TEXT = "errortext";
    public final static String DEVICES_TAG = "devices";
    public final static String DEVICE_TAG = "device";


    public final static String CALLNO_TAG = "callno";
    /**
     * VSIMID_TAG, DEVICE_ID_SHORT_TAG and LOG_ID all hold "id", so renaming the text here alone
     * leaves the other two unchanged.
     */
    public final static String VSIMID_TAG = "id";
    /**
     * This value is camel case, as are PROTOCOL_VERSION, FILE_INFO_LIST, FILE_INFO and
     * SYMBOLIC_NAME_EXPORT; an equals comparison needs that exact capitalisation.
     */
    public static final String CALL_ID_FORMAT = "idFormat";
    public final static String USER_ID = "userid";
    public final static String PASSWORD = "password";
    public final static String ACCESS_PERMISSION = "accesspermission";
    public final static String REALM = "realm";
    public final static String NONCE = "nonce";
    public final static String URI = "uri";
    public final static String RESPONSE = "response";

    //Digest authentication fields
    public final static String QOP = "qop";
    public final static String NC = "nc";
    public final static String CNONCE = "cnonce";

    public final static String SESSION = "session";
    public final static String CAPABILITIES_SHORT_TAG = "cs";
    public final static String CAPABILITY_SHORT_TAG = "c";

    //Site info
    public final static String SITE_ID = "siteid";
    public final static String SITE_ID_CURRENT = "siteidcurrent";
    public final static String SITE_DESCRIPTION = "sitedescription";
    /**
     * SITE_PREFIX and PREFIX further down both hold "prefix".
     */
    public final static String SITE_PREFIX = "prefix";
    public final static String SITE_DATA = "sitedata";

    //Portable info
    public final static String PORTABLE_ADD = "add";
    /**
     * OPERATION_DELETE, SUBSCRIPTION_DELETE and DELETE all hold "delete". OPERATION_NEW and
     * OPERATION_EDIT share their text with SUBSCRIPTION_NEW and SUBSCRIPTION_EDIT.
     */
    public final static String OPERATION_DELETE = "delete";
    public final static String OPERATION_MODULE_DELETE = "moduledelete";
    /**
     * The text differs from the constant's name, so a search of the code for this value must use
     * "deviceidchanged".
     */
    public static final String PORTABLE_CONFLICT = "deviceidchanged";
    public final static String OPERATION_EDIT = "edit";

    public final static String PORTABLE_START_CALL_NO = "startcallno";
    public static final String PORTABLE_END_CALL_NO = "endcallno";
    public static final String PORTABLE_DESCRIPTION = "description";
    public static final String OPERATION_NEW = "new";

    //various
    public static final String LOGIN = "login";
    public static final String LOGOFF = "logoff";
    public final static String STATUS = "status";
    /**
     * This key uses an underscore, unlike the run-together lower-case names around it.
     */
    public static final String MAX_DEVICES_REPORT = "max_devs_report";

    //Device info
    public static final String DEVICE_TYPE = "devicetype";
    /**
     * DEVICE_ID_TAG and LOG_DEVICE_ID both hold "deviceid"; DEVICE_TYPE and BASELINE_DEVICETYPE
     * both hold "devicetype".
     */
    public static final String DEVICE_ID_TAG = "deviceid";
    public static final String DEVICE_ID_SHORT_TAG = "id";
    public static final String DEVICE_SERIAL_NUMBER = "serialnumber";
    public static final String DEVICE_DESCRIPTION = "devicedescription";

    public static final String FIRMWARE_VERSION = "firmwareversion";
    public final static String PARAMETER_VERSION = "parameterversion";
    /**
     * FIRMWARE_TYPE, TYPE and APP_TYPE_TAG all hold "type". SOFTWARE_TYPE_FIRMWARE and FIRMWARE
     * both hold "firmware".
     */
    public static final String FIRMWARE_TYPE = "type";
    public static final String SOFTWARE_TYPE_FIRMWARE = "firmware";
    public static final String SOFTWARE_TYPE_BOOT = "boot";

    public static final String PORTABLE_UNIT_ID = "unitid";
    public static final String FROM_TAG = "from";
    public static final String TO_TAG = "to";

    public static final String PARAMETERS = "parameters";
    public static final String CERTIFICATES = "certificates";
    public static final String CONTACTS = "contacts";
    public static final String PARAMETER = "parameter";
    public static final String CERTIFICATE = "certificate";
    public static final String DEFINITION = "definition";

    /**
     * The two symbolic-name keys differ in form, underscore versus camel case, so a value stored
     * under one is not found under the other.
     */
    public static final String SYMBOLIC_NAME = "symbolic_name";
    public static final String SYMBOLIC_NAME_EXPORT = "symbolicName";
    /**
     * PARAM_VALUE, SETTING_VALUE and VALUE all hold "value".
     */
    public static final String PARAM_VALUE = "value";
    public static final String PARAM_ACTION = "action";

    public static final String PASSWORD_NEW = "newpassword";
    public static final String PASSWORD_CONFIRM = "confirmpassword";

    public static final String FIRMWARE = "firmware";
    public static final String ASSOCIATE = "associate";
    public static final String EXISTING_PORTABLE = "existingportable";
    public static final String SYNCHRONIZE = "sync";
    public static final String SITES = "sites";
    public static final String SITE = "site";
    /**
     * VERSION and APP_VERSION_TAG both hold "version"; FILENAME and APP_FILENAME_TAG both hold
     * "filename".
     */
    public static final String VERSION = "version";
    public static final String PARAMETER_CONVERSION_FROM = "parameterversionfrom";
    public static final String PARAMETER_CONVERSION_TO = "parameterversionto";
    public static final String TEMPLATE_ID = "templateid";
    public static final String TEMPLATES = "templates";
    public static final String TEMPLATE = "template";
    public static final String FILE = "file";
    public static final String FILENAME = "filename";
    public static final String FILEDATA = "filedata";
    public static final String FILEOWNER ="fileowner";
    public static final String ENTRIES = "entries";
    public static final String MAX_PORTABLES = "maxportables";
    public static final String LICENSE = "license";
    public static final String SUBSCRIPTION_NEW = "new";
    public static final String SUBSCRIPTION_DELETE = "delete";
    public static final String SUBSCRIPTION_EDIT = "edit";
    public final static String LANGUAGE = "language";
    public static final String LOCALE = "locale";

    public final static String TIMEOUT = "timeout";

    public final static String APPS_TAG = "apps";
    public final static String APP_TAG = "app";
    public final static String APP_PACKAGENAME_TAG = "packagename";
    public final static String APP_VERSION_TAG = "version";
    public final static String APP_TYPE_TAG = "type";
    public final static String APP_FILENAME_TAG = "filename";

    public static final String LOGS_TAG = "logs";
    public static final String LOG_TAG = "log";
    public static final String LOG_ID = "id";
    public static final String LOG_DEVICE_ID = "deviceid";

    public static final String LICENSE_OPTIONS = "licenseoptions";
    public static final String BLOCK_FILEDOWNLOAD = "blockfiledownload";
    public static final String BASELINE_ENABLED = "baselineenabled";
    public static final String LICENSE_MOVE_ENABLED = "licensemoveallowed";
    public static final String LICENSED_OPTION_BITS = "optionbits";
    public static final String OLD_SERIAL_NUMBER = "oldserialnumber";
    public static final String NEW_SERIAL_NUMBER = "newserialnumber";
    public static final String OPTIONS = "options";
    public static final String CONFIG = "config";
    public static final String LICENSE_SERVER_COMMUNICATION_ENABLED = "licenseservercommunicationenabled";



    public static final String WINPDM = "winpdm";
    public static final String SYSPDM = "syspdm";

    public static final String ENVIRONMENT = "environment";
    public static final String AVAILABLE_COM_PORTS = "availablecomports";

    // Vsim capabilities
    public static final String VSIM_CAPABILITY_SHARED_DEVICE = "shareddevice";
    public static final String VSIM_CAPABILITY_SHARED_USER = "shareduser";
    public static final String VSIM_CAPABILITY_SHARED_LIMITED_DEVICE = "sharedlimiteddevice";
    public static final String VSIM_CAPABILITY_IMMUTABLE_USERID = "immutable";

    //deviceCapabilities
    public static final String DEVICE_CAPABILITY_RESET_PENDING = "resetpending";
    public static final String DEVICE_CAPABILITY_DESCRIPTION_LOCKED = "desclock";
    public static final String DEVICE_CAPABILITY_DEVICE_LOCKED = "locked";

    //String
    public final static String EMPTY_STRING = "";

    public final static String PREFIX = "prefix";

    public final static String BODY = "body";

    public final static String DOWNLOAD_URL = "downloadurl";

    public final static String DOWNLOAD_TIME = "downloadtime";

    public final static String DOWNLOAD_TYPE = "downloadtype";

    public final static String ACTIVATE_NEW_SOFTWARE = "activatenewsoftware";

    public final static String SETTINGS = "settings";
    public final static String SETTING = "setting";
    public final static String SETTING_NAME = "name";
    public final static String SETTING_VALUE = "value";

    /**
     * These values start with a capital and run words together, unlike the lower-case tags; an
     * equals comparison must match that case exactly.
     */
    public final static String SOFTWARE_UPGRADE = "SoftwareUpgrade";
    public final static String SOFTWARE_UPGRADE_RETRY = "SoftwareUpgradeRetry";
    public final static String SOFTWARE_UPGRADE_DELETE = "SoftwareUpgradeDelete";
    public final static String SOFTWARE_UPGRADE_CANCEL = "SoftwareUpgradeCancel";
    public final static String SOFTWARE_UPGRADE_INIT = "SoftwareUpgradeInit";


    public static final String BASELINES = "baselines";
    public static final String BASELINE = "baseline";
    /**
     * BASELINE_DEVICETYPE, BASELINE_TEMPLATE and BASELINE_LANGUAGE repeat the text of DEVICE_TYPE,
     * TEMPLATE and LANGUAGE.
     */
    public static final String BASELINE_DEVICETYPE = "devicetype";
    public static final String BASELINE_SOFTWARE = "software";
    public static final String BASELINE_BOOT = "bootsoftware";
    public static final String BASELINE_TEMPLATE = "template";
    public static final String BASELINE_LANGUAGE = "language";

    /**
     * These result values are strings of digits, not ints. They compare with equals against text
     * and match none of the int codes in StatusConstants without conversion.
     */
    public static final String SUCCESS = "100";
    public static final String FAILED = "101";
    public static final String IN_PROGRESS = "102";
    public static final String PENDING = "103";
    public static final String DELAYED = "104";
    public static final String NO_STATUS = "105";

    public static final String ADD = "Add";
    public static final String DELETE = "delete";


    // User management fields

    public static final String SERVICE_USER = "serviceuser";
    /**
     * The three user kinds and the three roles below are separate sets of strings, and no value in
     * one set equals a value in the other.
     */
    public static final String ADMIN_USER = "adminuser";
    public static final String COMMON_USER = "commonuser";

    public static final String SYSADMIN = "sysadmin";
    public static final String ADMIN = "admin";
    public static final String USER = "user";

    // Parameter export

    public static final String EXPORT_REQ_TIMEOUT = "120000";
    public static final String EXPORT_PATH = "path";
    public static final String EXPORT_TAG = "export";

    public static final String VALUE = "value";

    public static final String PROTOCOL_VERSION = "protocolVersion";
    public static final String EVENT_TYPE = "event";

    public static final String FILE_INFO_LIST = "fileInfoList";
    public static final String FILE_INFO = "fileInfo";


}

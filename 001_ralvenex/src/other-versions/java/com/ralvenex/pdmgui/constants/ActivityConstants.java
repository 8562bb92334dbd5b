/*
 * Maps numeric activity identifiers to named constants and back. Each constant stores its number.
 * asInt gives that number, and get turns a number into its constant, falling back to UNKNOWN for
 * any number that no constant carries.
 */
package com.ralvenex.pdmgui.constants;

public enum ActivityConstants {
    /**
     * UNKNOWN is also the fallback returned by get, so get(0) and get of any unlisted number give
     * the same result and cannot be told apart.
     */
    UNKNOWN(0),
    PING(900),
    VSIM_LIST(1001),
    DOWNLOAD_PARAMETER(1003),
    LOGIN(1010),
    PASSWORD_CHANGE(1011),
    SITE_CREATE(1020),
    SITE_LIST(1021),
    SITE_OPEN(1022),
    SITE_DELETE(1023),
    SITE_EDIT(1024),
    SITE_IMPORT(1025),
    SITE_EXPORT(1026),
    DEFINITION_IMPORT(1030),
    DEFINITION_DELETE(1031),
    DEFINITION_SUBSCRIPTION(1032),
    CONVERSION_LIST(1040),
    CONVERSION_SUBSCRIPTION(1041),
    CONVERSION_IMPORT(1042),
    CONVERSION_DELETE(1043),
    VSIM_CREATE(1051),
    VSIM_DELETE(1052),
    VSIM_ASSOCIATE(1053),
    DEFINITION_GET(1054),
    DEVICE_RESET(1055),
    VSIM_COPY(1056),
    VSIM_RENAME(1057),
    VSIM_REFRESH(1058),
    VSIM_SAVE(1059),
    VSIM_SUBSCRIPTION(1100),
    VSIM_GET_PARAMETERS(1200),
    VSIM_SAVE_PARAMETERS(1201),
    VSIM_GET_CERTIFICATES(1210),
    VSIM_SAVE_CERTIFICATE(1211),
    VSIM_SAVE_CONTACTS(1251),
    VSIM_COPY_CONTACTS(1252),
    DEFINITION_LIST(1300),
    SHUTDOWN(1500),
    SETTINGS_GET(1501),
    SETTINGS_SAVE(1502),
    SETTINGS_SUBSCRIPTION(1503),
    TEMPLATE_LIST(1600),
    TEMPLATE_RUN(1601),
    TEMPLATE_CREATE(1602),
    TEMPLATE_CREATE_FROM_VSIM(1603),
    TEMPLATE_GET(1604),
    TEMPLATE_DELETE(1605),
    TEMPLATE_SAVE(1606),
    TEMPLATE_SUBSCRIPTION(1607),
    TEMPLATE_COPY(1608),
    TEMPLATE_RENAME(1609),
    EXPORT_PARAM(1650),
    DEVICE_LIST(1700),
    DEVICELIST_SUBSCRIPTION(1701),
    DEVICE_UPGRADE(1702),
    DEVICE_CANCEL_UPGRADE(1703),
    DEVICE_RETRY_UPGRADE(1704),
    DEVICE_DELETE(1705),
    SOFTWARE_IMPORT(1706),
    SOFTWARE_LIST(1707),
    SOFTWARE_DELETE(1708),
    DEVICE_ADD(1709),
    SOFTWARE_SUBSCRIPTION(1710),
    DEVICE_ASSIGN(1711),
    DEVICE_ENABLE(1712),
    DEVICE_GET_PARAMETERS(1720),
    DEVICE_SAVE_PARAMETERS(1721),
    DEVICE_GET_CERTIFICATES(1722),
    FILEDOWNLOAD_LIST(1750),
    FILEDOWNLOAD_SUBSCRIPTION(1751),
    LANGUAGE_LIST(1800),
    LANGUAGE_SUBSCRIPTION(1801),
    LANGUAGE_IMPORT(1802),
    LANGUAGE_DELETE(1803),
    PHONEBOOK_LIST(1900),
    PHONEBOOK_SUBSCRIPTION(1901),
    PHONEBOOK_IMPORT(1902),
    PHONEBOOK_DELETE(1903),
    USERFILE_LIST(2000),
    USERFILE_SUBSCRIPTION(2001),
    USERFILE_IMPORT(2002),
    USERFILE_DELETE(2003),
    USERFILE_EXPORT(2004),
    BASELINE_LIST(2100),
    BASELINE_SUBSCRIPTION(2101),
    BASELINE_SET(2102),
    BASELINE_RUN(2103),
    DEVICE_LICENSE_LIST(2200),
    DEVICE_LICENSE_SUBSCRIPTION(2201),
    DEVICE_LICENSE_IMPORT(2202),
    DEVICE_LICENSE_DELETE(2203),
    DEVICE_LICENSE_REFRESH(2204),
    DEVICE_LICENSE_REPLACE(2205),
    DEVICE_LICENSE_GET_REPLACE_TARGETS(2206),
    TRANSLATION_GET(3000),
    TRANSLATION_LIST(3001),
    TRANSLATION_IMPORT(3002),
    TRANSLATION_DELETE(3003),
    TEST_CLEAR(9000);

    /**
     * Every constant has a different identifier, so get matches at most one constant; because get
     * returns the first match, a new constant that reused a number would be hidden behind the one
     * declared earlier.
     */
    private final int activityId;

    ActivityConstants(final int activityIdIn) {
        this.activityId = activityIdIn;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose identifier equals
     * id. The cost grows with the number of constants, and each call copies the values array.
     * Example: get(1601) returns TEMPLATE_RUN, while get(1004), which falls between
     * DOWNLOAD_PARAMETER and LOGIN, returns UNKNOWN.
     */
    public static ActivityConstants get(final int id) {
        for (final ActivityConstants activity : values()) {
            if (activity.activityId == id) {
                return activity;
            }
        }
        return UNKNOWN;
    }

    /**
     * Reverses get for every listed constant: get(x.asInt()) returns x, and UNKNOWN.asInt() is 0.
     */
    public int asInt() {
        return activityId;
    }
}

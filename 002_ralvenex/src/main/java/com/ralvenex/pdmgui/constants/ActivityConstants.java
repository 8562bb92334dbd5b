/*
 * Gives each activity a fixed integer id and converts in both directions: get turns an incoming
 * number into a constant, and asInt turns a constant back into its number. The ids are distinct
 * and grouped in numeric blocks by subject, with gaps between them. A number not declared here is
 * still a legal int, and get answers it with UNKNOWN rather than throwing.
 */
package com.ralvenex.pdmgui.constants;

public enum  ActivityConstants {
    /**
     * get returns UNKNOWN for any id with no match, and it also matches 0 itself. A caller
     * therefore cannot tell a real 0 from an unrecognised id by the result alone.
     */
    UNKNOWN                 (0),
    PING                    (900),
    
    /**
     * Ids are not contiguous: 1002 and 1004 to 1009 have no constant, so get(1002) yields UNKNOWN.
     */
    VSIM_LIST               (1001),
    DOWNLOAD_PARAMETER      (1003), 
    LOGIN                   (1010),
    PASSWORD_CHANGE         (1011),
    SITE_CREATE             (1020),
    SITE_LIST               (1021),
    SITE_OPEN               (1022),
    SITE_DELETE             (1023),
    SITE_EDIT               (1024),
    SITE_IMPORT             (1025),
    SITE_EXPORT             (1026),
    DEFINITION_IMPORT       (1030),
    DEFINITION_DELETE       (1031),
    DEFINITION_SUBSCRIPTION (1032),
    CONVERSION_LIST         (1040),
    CONVERSION_SUBSCRIPTION (1041),
    CONVERSION_IMPORT       (1042),
    CONVERSION_DELETE       (1043),
    VSIM_CREATE             (1051),
    VSIM_DELETE             (1052),
    VSIM_ASSOCIATE          (1053),
    DEFINITION_GET          (1054),
    DEVICE_RESET            (1055),
    VSIM_COPY               (1056),
    VSIM_RENAME             (1057),
    VSIM_REFRESH            (1058),
    VSIM_SAVE               (1059),
    VSIM_LOCK               (1060),
    VSIM_UNLOCK             (1061),
    VSIM_DESCRIPTION        (1062),
    DEFINITION_MINIMUM_GET  (1063),
    VSIM_SUBSCRIPTION       (1100),
    VSIM_GET_PARAMETERS     (1200),
    VSIM_SAVE_PARAMETERS    (1201),
    PARAMETERS_SUBSCRIPTION (1205),
    VSIM_GET_CERTIFICATES   (1210),
    VSIM_SAVE_CERTIFICATE   (1211),
    VSIM_SAVE_CONTACTS      (1251),
    VSIM_COPY_CONTACTS      (1252),
    VSIM_GET_CONTACTS       (1253),
    DEFINITION_LIST         (1300),
    SHUTDOWN                (1500),
    SETTINGS_GET            (1501),
    SETTINGS_SAVE           (1502),
    SETTINGS_SUBSCRIPTION   (1503),
    TEMPLATE_LIST           (1600),
    TEMPLATE_RUN            (1601),
    TEMPLATE_CREATE         (1602),
    TEMPLATE_CREATE_FROM_VSIM (1603),
    TEMPLATE_GET            (1604),
    TEMPLATE_DELETE         (1605),
    TEMPLATE_SAVE           (1606),
    TEMPLATE_SUBSCRIPTION   (1607),
    TEMPLATE_COPY           (1608),
    TEMPLATE_RENAME         (1609),
    EXPORT_PARAM            (1650),
    DEVICE_LIST             (1700),
    DEVICELIST_SUBSCRIPTION (1701),
    DEVICE_UPGRADE          (1702),
    DEVICE_CANCEL_UPGRADE   (1703),
    DEVICE_RETRY_UPGRADE    (1704),
    DEVICE_DELETE           (1705),
    SOFTWARE_IMPORT         (1706),
    SOFTWARE_LIST           (1707),
    SOFTWARE_DELETE         (1708),
    DEVICE_ADD              (1709),
    SOFTWARE_SUBSCRIPTION   (1710),
    DEVICE_ASSIGN           (1711),
    DEVICE_ENABLE           (1712),    
    DEVICE_DESCRIPTION      (1713), 
    DEVICE_GET_PARAMETERS   (1720),
    DEVICE_SAVE_PARAMETERS  (1721),
    DEVICE_GET_CERTIFICATES (1722),
    DEVICE_SAVE_CERTIFICATE (1723),
    DEVICE_GET_CERTIFICATES_V2 (1724),
    DEVICE_COMPATIBLE_TYPE  (1725),
    DEVICE_DELETE_CERTIFICATE (1726),
    FILEDOWNLOAD_LIST       (1750),
    FILEDOWNLOAD_SUBSCRIPTION (1751),
    LANGUAGE_LIST           (1800),
    LANGUAGE_SUBSCRIPTION   (1801),
    LANGUAGE_IMPORT         (1802),
    LANGUAGE_DELETE         (1803),
    PHONEBOOK_LIST          (1900),
    PHONEBOOK_SUBSCRIPTION  (1901),
    PHONEBOOK_IMPORT        (1902),
    PHONEBOOK_DELETE        (1903),
    USERFILE_LIST           (2000),
    USERFILE_SUBSCRIPTION   (2001),
    USERFILE_IMPORT         (2002),
    USERFILE_DELETE         (2003),
    USERFILE_EXPORT         (2004),
    BASELINE_LIST           (2100),
    BASELINE_SUBSCRIPTION   (2101),
    BASELINE_SET            (2102),
    BASELINE_RUN            (2103),
    BASELINE_GET_CERTIFICATES (2104),
    BASELINE_SAVE_CERTIFICATE (2105),
    BASELINE_CANCEL         (2106),
    DEVICE_LICENSE_LIST     (2200),
    DEVICE_LICENSE_SUBSCRIPTION (2201),
    DEVICE_LICENSE_IMPORT   (2202),
    DEVICE_LICENSE_DELETE   (2203),
    DEVICE_LICENSE_REFRESH  (2204),
    DEVICE_LICENSE_REPLACE  (2205),
    DEVICE_LICENSE_GET_REPLACE_TARGETS  (2206),
    GENERIC_FILE_LIST             (2300),
    GENERIC_FILE_DOWNLOAD_INIT    (2301),
    GENERIC_FILE_DELETE           (2302),
    GENERIC_FILE_IMPORT           (2303),
    GENERIC_FILE_SUBSCRIPTION     (2304),
    DEVICE_REBOOT                 (2400),
    DEVICE_REBOOT_CANCEL          (2401),
    DEVICE_SCHEDULE_LIST          (2500),
    DEVICE_SCHEDULE_SUBSCRIPTION  (2501), 
    DEVICE_LOCK                   (2600),
    DEVICE_LOCK_CANCEL                   (2601),
    DEVICE_UNLOCK                        (2700),
    APP_LIST                      (2800),
    APP_SUBSCRIPTION              (2801),
    APP_IMPORT                    (2802),
    APP_DELETE                    (2803),
    APP_VERSION_LIST              (2804),
    APP_DEVICE_DELETE             (2805),
    LOG_LIST_ERRORS               (2900),
    LOG_SUBSCRIPTION_ERRORS       (2901),
    LOG_GET_ALL                   (2902),
    LOG_CLEAR                     (2903),
    LOG_CLEAR_ALL                 (2904),
    LOG_DELETE                    (2905),
    LOG_DELETE_ALL                (2906),
    LOG_SUBSCRIPTION_STATUS_INFO  (2907),

    /**
     * The translation block ends at 3003, the highest id of any group except the 9000 block below.
     */
    TRANSLATION_GET           (3000),
    TRANSLATION_LIST          (3001),
    TRANSLATION_IMPORT        (3002),
    TRANSLATION_DELETE        (3003),
    
    TEST_CLEAR                (9000),
    TEST_DB                   (9001),
    TEST_FILE                 (9002);

    /**
     * Each constant carries this int; get compares against it and asInt returns it. Changing a
     * value here changes the number every caller matches or produces for that activity.
     */
    private final int activityId;

    /**
     * An enum constructor runs only for the constants declared above, so the set of ids is fixed
     * at compile time.
     */
    private ActivityConstants(int activityId){
        this.activityId = activityId;
    }

    /**
     * Scans the constants in declaration order and returns the first whose id equals the argument.
     * Because every id here is distinct, a match is unique; a new constant that repeated an id
     * would be unreachable through this method. For example, get(1022) returns SITE_OPEN and
     * get(42) returns UNKNOWN.
     */
    public static ActivityConstants get(int id){
        // values() returns a new array on each call, so every lookup copies and walks all
        // constants, and its cost grows with the number declared.
        for(ActivityConstants activity: ActivityConstants.values()){
            if(activity.activityId == id){
                return activity;
            }
        }
        return ActivityConstants.UNKNOWN;
    }
    
    /**
     * Returns the number get accepts, so get(x.asInt()) gives back x for every constant, including
     * UNKNOWN through its id 0.
     */
    public int asInt(){
        return activityId;
    }
}

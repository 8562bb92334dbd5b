/*
 * Names the elements of a parameter export file for each supported format version. The nested v21
 * and v22 classes extend the base class and redeclare only the names that changed. A static field
 * with the same name hides the inherited one, and the class named in the access decides at compile
 * time which field is read. For example, ExportConstants.v22.SYMBOLIC_NAME yields "key", while
 * ExportConstants.v22.CALLNO is not redeclared and yields the base "callno".
 */
package com.ralvenex.pdmgui.constants;

public class ExportConstants {
    /**
     * V2.0
     */
    public static String SUPPORTED_VERSION = "2.0";
    public static String PROTOCOL_VERSION = "protocolversion";
    public static String DEVICES = "portables";
    public static String TEMPLATES = "templates";
    public static String DEVICE = "portable";
    public static String TEMPLATE = "template";
    public static String DEVICE_TYPE = "devicetype";
    public static String DEFINITION_FILE_VERSION = "parameterversion";
    public static String PARAMETER = "parameter";
    public static String SYMBOLIC_NAME = "symbolicName";
    public static String VALUE = "value";
    public static String CALLNO = "callno";
    public static String NAME = "name";

    /**
     * V2.1
     */
    public static class v21 extends ExportConstants {
        public static String SUPPORTED_VERSION = "2.1";
        /**
         * Only the letter case of these three names differs from 2.0; DEVICES, TEMPLATES and the
         * other names still come from the base class.
         */
        public static String PROTOCOL_VERSION = "protocolVersion";
        public static String DEVICE_TYPE = "deviceType";
        public static String DEFINITION_FILE_VERSION = "parameterVersion";
    }

    /**
     * V2.2
     */
    public static class v22 extends ExportConstants {
        public static String SUPPORTED_VERSION = "2.2";
        public static String DM_EXPORT = "dmExport";
        public static String PROTOCOL_VERSION = "protocolVersion";
        public static String DEVICE = "device";
        public static String TEMPLATE = "template";
        public static String DEVICE_TYPE = "deviceType";
        public static String ID = "id";
        public static String DEFINITION_FILE_VERSION = "definitionFileVersion";
        public static String PARAMETER = "parameter";
        public static String SYMBOLIC_NAME = "key";
        public static String VALUE = "value";
    }
}

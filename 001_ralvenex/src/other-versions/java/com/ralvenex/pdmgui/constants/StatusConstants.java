/*
 * Defines integer status codes. The values from 200 to 503 coincide with HTTP status numbers,
 * while the small values further down report parameter file, device and database errors.
 */
package com.ralvenex.pdmgui.constants;

public final class StatusConstants {
    /**
     * -1 lies outside both the small error codes and the HTTP-style range.
     */
    public static final int UNDEFINED = -1;
    public static final int RESPONSE_OK = 200;
    public static final int BAD_REQUEST = 400;
    public static final int UNAUTHORIZED = 401;
    public static final int LICENSE_ERROR = 402;
    public static final int FORBIDDEN = 403;
    public static final int RESOURCE_NOT_FOUND = 404;
    public static final int NETWORK_ERROR = 406;
    public static final int REQUEST_TIMED_OUT = 408;
    public static final int NOT_IMPLEMENTED = 501;
    public static final int SERVICE_UNAVAILABLE = 503;

    // Parameter file constants
    public static final int PARAMETER_DEFINITION_NOT_FOUND = 10;
    public static final int INVALID_PARAMETER_DEFINITION = 11;
    public static final int PARAMETER_DEFINITION_PARSE_ERROR = 12;
    public static final int PARAMETER_DEFINITION_EMPTY = 13;

    // Portable status constants
    public static final int DEVICE_NOT_LOGGED_IN = 14;

    //DB Access Layer constants
    public static final int INVALID_DATA = 1;
    /**
     * All codes in the class are distinct, so a number maps to at most one constant; as static
     * final literals, they are copied into the classes that use them at compile time.
     */
    public static final int NO_SITE_DB = 22;
    public static final int SHUTDOWN_FAILED = 23;
    public static final int DB_ERROR = 2;
}

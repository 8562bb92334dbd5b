/*
 * Maps tag strings to license flags: getLicense scans every constant for an exact, case-sensitive
 * match on its tag and returns null when none fits, including for a null tag.
 */
package com.ralvenex.pdmgui.model.loginhandling;

public enum LicenseOption {

    FILEDOWNLOAD_DISABLED("blockfiledownload"),
    BASELINE_ENABLED("baselineenabled"),
    LICENSE_MOVE_ENABLED("licensemoveallowed");

    private String tagConstant;

    private LicenseOption(String tagConstant) {
        this.tagConstant = tagConstant;
    }

    public static LicenseOption getLicense(String tagConstant) {
        for (LicenseOption licenseOption : LicenseOption.values()) {
            if (licenseOption.tagConstant.equals(tagConstant)) {
                return licenseOption;
            }
        }
        return null;
    }
}

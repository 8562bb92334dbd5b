/*
 * Keeps the licenses granted at login in a list; setLicenses clears it before parsing each tag, so
 * only the latest set counts, and hasLicense compares by identity, which suffices for enum
 * constants.
 */
package com.ralvenex.pdmgui.model.loginhandling;

import java.util.ArrayList;
import java.util.Set;

class ModuleLicenseManager {

    private ArrayList<LicenseOption> licenses;

    public ModuleLicenseManager() {
        licenses = new ArrayList<LicenseOption>();
    }

    void setLicenses(Set<String> licenseTags) {
        licenses.clear();
        for (String licenseOption : licenseTags) {
            setLicense(licenseOption);
        }
    }

    boolean hasLicense(LicenseOption licenseType) {
        for (LicenseOption option : licenses) {
            if (option == licenseType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tags without a matching LicenseOption come back as null and are skipped.
     */
    private void setLicense(String licenseTag) {
        LicenseOption option = LicenseOption.getLicense(licenseTag);
        if (option != null) {
            licenses.add(option);
        }
    }

    /**
     * A new array is built on each call, so changing it does not change the list.
     */
    LicenseOption[] getLicenses() {
        LicenseOption[] result = new LicenseOption[licenses.size()];
        licenses.toArray(result);
        return result;
    }

    public void clear() {
        licenses.clear();
    }

}

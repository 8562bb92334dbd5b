/*
 * Keeps the licenses from the login reply as LicenseOption values, each mapped through
 * LicenseOption.getLicense; strings it maps to null are skipped. The option bits are stored as
 * given, in a separate Long.
 */
package com.ralvenex.pdmgui.model.loginhandling;

import java.util.ArrayList;
import java.util.Set;

/**
 * Manages module license options.
 */
class ModuleLicenseManager {
    
    private ArrayList<LicenseOption> licenses;
    private Long licensedOptionBits;
    
	public ModuleLicenseManager() {
		licenses = new ArrayList<LicenseOption>();
	}

	/**
	 * Replaces rather than merges: the earlier list is cleared first.
	 */
	void setLicenses(Set<String> licenses) {
		this.licenses.clear();
		for(String license : licenses) {
			setLicense(license);
		}
	}
	
	boolean hasLicense(LicenseOption option) {
		for(LicenseOption license : licenses) {
			if(license == option) {
				return true;
			}
		}
		return false;
	}
	
	private void setLicense(String license) {
		LicenseOption licenseOption = LicenseOption.getLicense(license);
		
		if(licenseOption != null) {
			licenses.add(licenseOption);
		}			
	}
	
	LicenseOption[] getLicenses() {
		return licenses.toArray(new LicenseOption[licenses.size()]);
	}

    public void setLicensedOptionBits(Long licensedOptionBits) {
        this.licensedOptionBits = licensedOptionBits;
        
    }

    public Long GetLicensedOptionBits() {
        return this.licensedOptionBits;
    }

    /**
     * Empties the license list but leaves the option bits as they are.
     */
    public void clear() {
        licenses.clear();
    }
}

package com.ralvenex.pdmgui.model.baselines;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Class Baseline.
 */
public class Baseline  {

    private final String deviceType;
    private final String softwareFile;
    private final String bootSoftwareFile;
    private final String languageFile;
    private final String template;
    private final Set<String> apps;
    private final List<String> certificateIds;


    /**
     * Instantiates a new baseline.
     *
     * @param deviceType
     *            the device type
     * @param softwareFile
     *            the software file
     * @param languageFile
     *            the language file
     * @param template
     *            the template
     * @param bootSoftwareFile
     *            the boot software file
     */
    public Baseline(final String deviceType, final String softwareFile,
                    final String languageFile, final String template, final String bootSoftwareFile) {

        this.deviceType = deviceType;
        this.softwareFile = softwareFile;
        this.languageFile = languageFile;
        this.template = template;
        this.bootSoftwareFile = bootSoftwareFile;

        apps = new HashSet<>();
        certificateIds = new ArrayList<>();

    }


    /**
     * Instantiates a new baseline
     */
    public Baseline(final String deviceType,
                    final String softwareFile,
                    final String languageFile,
                    final String template,
                    final String bootSoftwareFile,
                    final String[] appNames,
                    final String[] certificateIdNames) {

        this.deviceType = deviceType;
        this.softwareFile = softwareFile;
        this.languageFile = languageFile;
        this.template = template;
        this.bootSoftwareFile = bootSoftwareFile;

        // Both collections must exist before the setters below run, because they clear and fill
        // them.
        apps = new HashSet<>();
        certificateIds = new ArrayList<>();
        setApps(appNames);
        setCertificateIds(certificateIdNames);
    }


    /**
     * Sets the apps.
     *
     * @param appNames
     *            the new apps
     */
    public void setApps(final String[] appNames) {
        // Replaces the whole set; a null array leaves the baseline with no apps.
        apps.clear();
        if (appNames != null) {
            for (String app : appNames) {
                setApp(app);
            }
        }
    }


    /**
     * Sets the app.
     *
     * @param app
     *            the new app
     */
    public void setApp(final String app) {
        if (!apps.contains(app)) {
            apps.add(app);
        }
    }


    /**
     * Sets the certificate ids.
     *
     * @param certificateIdNames
     *            the new certificate ids
     */
    public void setCertificateIds(final String[] certificateIdNames) {
        // Replaces the whole list; a null array leaves the baseline with no certificate ids.
        certificateIds.clear();
        if (certificateIdNames != null) {
            for (String certificateId : certificateIdNames) {
                setCertificateId(certificateId);
            }
        }
    }


    /**
     * Sets the certificate id.
     *
     * @param certificateId
     *            the new certificate id
     */
    public void setCertificateId(final String certificateId) {
        // The contains check keeps the list free of duplicates, so it behaves as an ordered set.
        if (!certificateIds.contains(certificateId)) {
            certificateIds.add(certificateId);
        }
    }


    /**
     * Removes the certificate id.
     *
     * @param certificateId
     *            the certificate id
     */
    public void removeCertificateId(final String certificateId) {
        // The loop breaks right after removing, because continuing to iterate the modified list
        // would throw ConcurrentModificationException.
        for (final String id : certificateIds) {
            if (id.equals(certificateId)) {
                certificateIds.remove(id);
                break;
            }
        }
    }
    /**
     * Removes the app.
     *
     * @param appRelativePath
     *            the app relative path
     */
    public void removeApp(final String appRelativePath) {
        if (apps.contains(appRelativePath)) {
            apps.remove(appRelativePath);
        }
    }


    /**
     * Gets the apps.
     *
     * @return the apps
     */
    public String[] getApps() {
        return apps.toArray(new String[apps.size()]);
    }


    /**
     * Gets the certificate ids.
     *
     * @return the certificate ids
     */
    public String[] getCertificateIds() {
        return certificateIds.toArray(new String[certificateIds.size()]);
    }


    /**
     * Gets the apps count.
     *
     * @return the apps count
     */
    public int getAppsCount() {
        return apps.size();
    }


    /**
     * Gets the certificates count.
     *
     * @return the certificates count
     */
    public int getCertificatesCount() {
        return certificateIds.size();
    }


    public boolean isEmpty() {

        // A baseline is empty only when all four file fields are null or blank and it has no apps
        // and no certificate ids; deviceType is not considered.
        boolean empty = isEmptyString(bootSoftwareFile) &&
                isEmptyString(softwareFile) &&
                isEmptyString(languageFile) &&
                isEmptyString(template);

        if (getAppsCount() > 0) {
            empty = false;
        }

        if (getCertificatesCount() > 0) {
            empty = false;
        }

        return empty;
    }


    /**
     * Gets the device type.
     *
     * @return the device type
     */
    public String getDeviceType() {
        return deviceType;
    }


    /**
     * Gets the software file.
     *
     * @return the software file
     */
    public String getSoftwareFile() {
        // Returns an empty string instead of null, so callers can compare the result without a
        // null check.
        if (hasSoftware()) {
            return softwareFile;
        } else {
            return "";
        }
    }


    /**
     * Gets the boot software file.
     *
     * @return the boot software file
     */
    public String getBootSoftwareFile() {
        if (hasBootSoftware()) {
            return bootSoftwareFile;
        } else {
            return "";
        }
    }


    /**
     * Gets the language file.
     *
     * @return the language file
     */
    public String getLanguageFile() {
        if (hasLanguage()) {
            return languageFile;
        } else {
            return "";
        }
    }


    /**
     * Gets the template name.
     *
     * @return the template name
     */
    public String getTemplateName() {
        if (hasTemplate()) {
            return template;
        } else {
            return "";
        }
    }


    /**
     * Checks for software.
     *
     * @return true, if successful
     */
    public boolean hasSoftware() {
        return !isEmptyString(softwareFile);
    }


    /**
     * Checks for boot software.
     *
     * @return true, if successful
     */
    public boolean hasBootSoftware() {
        return !isEmptyString(bootSoftwareFile);
    }


    /**
     * Checks for language.
     *
     * @return true, if successful
     */
    public boolean hasLanguage() {
        return !isEmptyString(languageFile);
    }


    /**
     * Checks for template.
     *
     * @return true, if successful
     */
    public boolean hasTemplate() {
        return !isEmptyString(template);
    }


    /**
     * Checks for app.
     *
     * @param appFilename
     *            the app filename
     * @return true, if successful
     */
    public boolean hasApp(final String appFilename) {
        return apps.contains(appFilename);
    }


    /**
     * Checks for certificate id.
     *
     * @param certificateId
     *            the certificate id
     * @return true, if successful
     */
    public boolean hasCertificate(final String certificateId) {
        return certificateIds.contains(certificateId);
    }


    /**
     * Helper to return if String is empty
     *
     * @param string the string to check
     * @return true, if the string is null or has no characters
     */
    private static boolean isEmptyString(final String string) {
        return ((string == null) || (string.length() == 0));
    }


    /**
     * Identical.
     *
     * @param baseline
     *            the baseline
     * @return true, if successful
     */
    public boolean identical(final Baseline baseline) {
        // Compares through the getters, so a null and an empty file name count as the same;
        // deviceType must be non-null on both sides or this throws.
        boolean result = this.getDeviceType().equals(baseline.getDeviceType())
                && this.getSoftwareFile().equals(baseline.getSoftwareFile())
                && this.getLanguageFile().equals(baseline.getLanguageFile())
                && this.getTemplateName().equals(baseline.getTemplateName())
                && this.getBootSoftwareFile().equals(baseline.getBootSoftwareFile());
        if (result) {
            // Equal sizes plus every local entry found in the other side means both hold the same
            // set, since neither collection keeps duplicates.
            if (this.apps.size() != baseline.getAppsCount()) {
                return false;
            } else {
                if (this.apps.size() != 0) {
                    for (final String app : this.apps) {
                        if (!baseline.hasApp(app)) {
                            return false;
                        }
                    }
                }
            }
            // Certificate order is ignored here, so two baselines listing the same ids in a
            // different order are identical.
            if (this.certificateIds.size() != baseline.getCertificatesCount()) {
                return false;
            } else {
                if (this.certificateIds.size() != 0) {
                    for (final String certId : this.certificateIds) {
                        if (!baseline.hasCertificate(certId)) {
                            return false;
                        }
                    }
                }
            }
        }
        return result;
    }


    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Only deviceType is hashed, matching equals(); a null device type throws here.
        return deviceType.hashCode();
    }


    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        // Two baselines with the same device type are equal even when their files, apps or
        // certificates differ.
        if (obj instanceof Baseline) {
            return deviceType.equals(((Baseline) obj).deviceType);
        }
        // For a non-Baseline argument this falls back to identity, which is always false.
        return super.equals(obj);
    }


    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return deviceType + ": "
                + "Software: " + softwareFile + ", "
                + "Boot: " + bootSoftwareFile + ", "
                + "Language: " + languageFile + ", "
                + "Template: " + template;
    }

}

/*
 * Holds one device type's configured software file, language file and template name as an
 * immutable value. The getters report a missing file or template as an empty string. identical()
 * compares all four values after that normalisation, while equals() and hashCode() use the device
 * type alone, so a hash set keeps one baseline per device type.
 */
package com.ralvenex.pdmgui.model.baselines;

public class Baseline {

    private final String deviceType;

    private final String softwareFile;

    private final String languageFile;

    private final String template;

    public Baseline(String deviceType, String softwareFile, String languageFile, String template) {
        this.deviceType = deviceType;
        this.softwareFile = softwareFile;
        this.languageFile = languageFile;
        this.template = template;
    }

    /**
     * True only when all four fields are null or empty, device type included.
     */
    public boolean isEmpty() {
        return isEmptyString(deviceType) && isEmptyString(softwareFile) && isEmptyString(languageFile)
                && isEmptyString(template);
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getSoftwareFile() {
        // Null and "" both come back as "", so callers always get a non-null string they can
        // compare or show.
        if (hasSoftware()) {
            return softwareFile;
        } else {
            return "";
        }
    }

    public String getLanguageFile() {
        if (hasLanguage()) {
            return languageFile;
        } else {
            return "";
        }
    }

    public String getTemplateName() {
        if (hasTemplate()) {
            return template;
        } else {
            return "";
        }
    }

    public boolean hasSoftware() {
        return !isEmptyString(softwareFile);
    }

    public boolean hasLanguage() {
        return !isEmptyString(languageFile);
    }

    public boolean hasTemplate() {
        return !isEmptyString(template);
    }

    private static boolean isEmptyString(String s) {
        // Treats only null and zero length as empty, so a string of spaces counts as a real value.
        return s == null || s.length() == 0;
    }

    /**
     * Compares the normalised getter values one by one, so a null software file matches an empty
     * one; unlike equals(), a difference in any file name makes two baselines differ.
     */
    public boolean identical(Baseline baseline) {
        return this.getDeviceType().equals(baseline.getDeviceType())
                && this.getSoftwareFile().equals(baseline.getSoftwareFile())
                && this.getLanguageFile().equals(baseline.getLanguageFile())
                && this.getTemplateName().equals(baseline.getTemplateName());
    }

    /**
     * Two baselines are equal if they have the same device type.
     */
    @Override
    public int hashCode() {
        // Matches equals(), so contains() and remove() on a HashSet find an entry by device type
        // whatever its files are.
        return deviceType.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Baseline) {
            Baseline bl = (Baseline) obj;
            return deviceType.equals(bl.deviceType);
        }
        // Reached only when obj is not a Baseline, so the identity check inherited from Object can
        // only be false here.
        return super.equals(obj);
    }

    @Override
    public String toString() {
        // Reads the raw fields rather than the getters, so a missing part prints as "null", e.g.
        // "Software: null", instead of as an empty string.
        StringBuilder b = new StringBuilder();
        b.append(deviceType);
        b.append(": ");

        b.append("Software: ");
        b.append(softwareFile);
        b.append(", ");

        b.append("Language: ");
        b.append(languageFile);
        b.append(", ");

        b.append("Template: ");
        b.append(template);

        return b.toString();
    }

}

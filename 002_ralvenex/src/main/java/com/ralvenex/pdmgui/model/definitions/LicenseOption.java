package com.ralvenex.pdmgui.model.definitions;

/**
 * A licence option a definition file declares: the option key and its description. Options are
 * equal when their keys are equal.
 */
public class LicenseOption {

    private final String option;
    private final String description;

    public LicenseOption(String option, String description) {
        this.option = option;
        this.description = description;
    }

    public String getOption() {
        return option;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object obj) {
        // The description is ignored, so two options with one key and different texts are equal. A
        // null key makes equals and hashCode throw.
        return obj instanceof LicenseOption && ((LicenseOption) obj).option.equals(option);
    }

    @Override
    public int hashCode() {
        return option.hashCode();
    }
}

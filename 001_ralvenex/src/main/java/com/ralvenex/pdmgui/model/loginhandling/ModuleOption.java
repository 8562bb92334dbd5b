/*
 * Maps tag strings to module options; parse returns the constant whose tag equals the given string
 * exactly, or null when none does, including for a null argument.
 */
package com.ralvenex.pdmgui.model.loginhandling;

public enum ModuleOption {
    LICENSE_SERVER_COMMUNICATION_ENABLED("licenseservercommunicationenabled");

    private String tagConstant;

    private ModuleOption(String tagConstant) {
        this.tagConstant = tagConstant;
    }

    public static ModuleOption parse(String tagConstant) {
        for (ModuleOption option : ModuleOption.values()) {
            if (option.tagConstant.equals(tagConstant)) {
                return option;
            }
        }
        return null;
    }
}

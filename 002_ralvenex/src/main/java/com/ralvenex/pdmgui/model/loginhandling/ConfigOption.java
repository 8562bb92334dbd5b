/*
 * Maps the lowercase tags in a config list to enum constants. parse compares each constant's tag
 * by equals and returns null when no constant matches.
 */
package com.ralvenex.pdmgui.model.loginhandling;

public enum ConfigOption {

    WINPDM("winpdm"),
    SYSPDM("syspdm");
    
    private String tagConstant;
    
    ConfigOption(String tagConstant) {
        this.tagConstant = tagConstant;
    }
    
    public static ConfigOption parse(String tagConstant) {
        for(ConfigOption aConfigOption : ConfigOption.values()) {
            if(aConfigOption.tagConstant.equals(tagConstant)) {
                return aConfigOption;
            }
        }
        return null;
    }
}

/*
 * Keeps the module options granted at login in a list; setOptions clears it before parsing each
 * tag, so only the latest set counts, while hasOption and getOptions read that list.
 */
package com.ralvenex.pdmgui.model.loginhandling;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class ModuleOptionsManager {

    private List<ModuleOption> options;

    public ModuleOptionsManager() {
        options = new ArrayList<ModuleOption>();
    }

    void setOptions(Set<String> moduleOptions) {
        options.clear();
        for (String moduleOption : moduleOptions) {
            setOption(moduleOption);
        }
    }

    boolean hasOption(ModuleOption moduleOption) {
        for (ModuleOption option : options) {
            if (option == moduleOption) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unknown tags parse to null and are dropped, so they never reach the list and an empty set
     * leaves it empty.
     */
    private void setOption(String optionTag) {
        ModuleOption option = ModuleOption.parse(optionTag);
        if (option != null) {
            options.add(option);
        }
    }

    ModuleOption[] getOptions() {
        ModuleOption[] result = new ModuleOption[options.size()];
        options.toArray(result);
        return result;
    }

    public void clear() {
        options.clear();
    }

}

/*
 * Holds the config options from the last login reply. setConfig replaces the list with the tags
 * that ConfigOption.parse recognises and skips the rest, and isSet checks membership by identity.
 */
package com.ralvenex.pdmgui.model.loginhandling;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ModuleConfigManager {
    
    private List<ConfigOption> configOptions;
    
    ModuleConfigManager() {
        this.configOptions = new ArrayList<>();
    }

    /**
     * An empty set leaves no option set. A tag that appears twice is added twice, which does not
     * change what isSet returns.
     */
    void setConfig(Set<String> configs) {
        this.configOptions.clear();
        for(String config : configs) {
            setOption(config);
        }
    }
    
    boolean isSet(ConfigOption option) {
        for(ConfigOption configOption : configOptions) {
            if(configOption == option)
                return true;
        }
        return false;
    }
    
    private void setOption(String config) {
        ConfigOption configOption = ConfigOption.parse(config);
        if(configOption != null) {
            configOptions.add(configOption);
        }
    }
    
    ConfigOption[] getOptions() {
        return configOptions.toArray(new ConfigOption[configOptions.size()]);
    }

    public void clear() {
        configOptions.clear();
    }
}

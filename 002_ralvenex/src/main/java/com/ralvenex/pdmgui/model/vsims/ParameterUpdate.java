package com.ralvenex.pdmgui.model.vsims;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;

/**
 * Class for holding parameter update information
 */
public class ParameterUpdate {

    private final Set<Vsim> vsims;
    private final long timestamp;
    private final Map<String, String> parameters;

    /**
     * Constructor for ParameterUpdate
     * @param vsims the vsims
     * @param parameters the parameter update
     */
    public ParameterUpdate(Set<Vsim> vsims, Map<String, String> parameters) {
        // The map and set are stored as given, so the caller's later changes show through the
        // getters.
        this.parameters = parameters;
        this.vsims = vsims;
        // Stamped with the creation time of this update, not the time the server sent it.
        timestamp = Calendar.getInstance().getTimeInMillis();
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public Set<Vsim> getVsims() {
        return vsims;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

package com.ralvenex.pdmgui.model.parameters;

/**
 * The various access rights a parameter can have when it is presented through
 * the parameter framework Access rights are comparable through the natural
 * ordinal (declaration) order
 */
public enum ParameterRights {

    /**
     * Declaration order is meaningful: ordinal comparisons rely on it, so new values must keep
     * this order.
     */
    UNKNOWN, READ, READWRITE, DISABLED, HIDDEN;

    /**
     * Given a string, return the appropriate ParameterRights enum value
     * 
     * @param s
     *            String denoting access rights to be parsed
     * @return parsed ParameterRights value
     */
    public static ParameterRights getRights(String s) {
        // s must not be null.
        String upper = s.toUpperCase();
        // Try version 1 first
        if (s.length() <= 2) {
            if (upper.contains("R") && upper.contains("W")) {
                return ParameterRights.READWRITE;
            } else if (upper.contains("R")) {
                return ParameterRights.READ;
            } else if (upper.contains("D")) {
                return ParameterRights.DISABLED;
            }
            return ParameterRights.UNKNOWN;
        }
        // Assume version 2, prioritize
        if (upper.equals("READWRITE")) {
            return ParameterRights.READWRITE;
        } else if (upper.contains("READONLY")) {
            return ParameterRights.READ;
        } else if (upper.contains("DISABLED")) {
            return ParameterRights.DISABLED;
        } else if (upper.contains("HIDDEN")) {
            return ParameterRights.HIDDEN;
        }
        return ParameterRights.UNKNOWN;
    }
}

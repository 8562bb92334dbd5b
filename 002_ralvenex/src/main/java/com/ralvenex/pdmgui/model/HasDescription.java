package com.ralvenex.pdmgui.model;

/**
 * Read only access to object description.
 *
 */

public interface HasDescription {
    /**
     * Returns the human-readable description; callers get no way to change it through this
     * interface.
     */
    String getDescription();
}

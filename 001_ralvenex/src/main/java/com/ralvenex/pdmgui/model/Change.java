package com.ralvenex.pdmgui.model;

/**
 * Enumeration for the changed that can be made to entities at the server and communicated to the client
 */
public enum Change
{
    /**
     * Constant names are sent over the wire or compared by name, so renaming or reordering may
     * break the server protocol.
     */
    ADD,
    NEW,
    LOGIN,
    LOGOFF,
    DELETED,
    MODIFIED,
    CONFLICT
}

package com.ralvenex.pdmgui.model.settings;

/**
 * A server setting as a name/value pair. Two settings are equal when their names are equal, so a
 * changed value replaces the stored entry of the same name.
 */
public final class ServerSetting {
    private final String name;
    /**
     * The value may change because it is not part of equals or hashCode, so a stored setting keeps
     * its place in a set or map.
     */
    private String value;

    public ServerSetting(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    @Override
    public boolean equals(final Object o) {
        // A null name makes equals and hashCode throw NullPointerException.
        return o instanceof ServerSetting && ((ServerSetting) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}

/*
 * Key identifying a parameter definition by device type plus parameter version, usable in hashed
 * and sorted collections and serializable. A string version is first wrapped in a
 * ParameterVersion, so both constructors end up holding the same form.
 */
package com.ralvenex.pdmgui.model.definitions;

import com.ralvenex.pdmgui.model.parameters.ParameterVersion;

import java.io.Serializable;

class ParameterDefinitionKey implements Comparable<ParameterDefinitionKey>, Serializable {
    private static final long serialVersionUID = -2823927123004676063L;

    private final String deviceType;
    private final ParameterVersion parameterVersion;

    public ParameterDefinitionKey(String deviceType, String parameterVersion) {
        this(deviceType, new ParameterVersion(parameterVersion));
    }

    public ParameterDefinitionKey(String deviceType, ParameterVersion parameterVersion) {
        this.deviceType = deviceType;
        this.parameterVersion = parameterVersion;
    }

    public ParameterVersion getParameterVersion() {
        return parameterVersion;
    }

    public String getDeviceType() {
        return deviceType;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ParameterDefinitionKey) {
            ParameterDefinitionKey key = (ParameterDefinitionKey) other;
            // Versions match through equalToVersion, not object identity, so keys built from
            // separate ParameterVersion objects can still be equal.
            return (key.deviceType.equals(deviceType) && key.getParameterVersion().equalToVersion(parameterVersion));
        }
        return false;
    }

    /**
     * Compare two keys, the device type comparison weighs double the version comparison
     */
    @Override
    public int compareTo(ParameterDefinitionKey other) {
        // With equal types the first term is 0, so for example two "DPU2" keys are ordered purely
        // by their versions.
        return deviceType.compareTo(other.deviceType) * 2 + parameterVersion.compareTo(other.parameterVersion);
    }

    @Override
    public int hashCode() {
        // Hashing only the device type keeps equal keys in the same bucket whatever equalToVersion
        // treats as equal.
        return deviceType.hashCode();
    }
    
    @Override
    public String toString() {
        return deviceType + ": " + parameterVersion.getLongVersion();
    }
}

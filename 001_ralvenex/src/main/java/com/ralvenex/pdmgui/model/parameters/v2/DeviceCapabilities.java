/*
 * Collects DefinitionCapability objects built from capability names, optionally with attribute
 * maps, and answers lookups by capability type. Names that match no DefinitionCapabilityType are
 * skipped without any report.
 */
package com.ralvenex.pdmgui.model.parameters.v2;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceCapabilities {
    private ArrayList<DefinitionCapability> definitionCapabilities;

    public DeviceCapabilities() {
        definitionCapabilities = new ArrayList<DefinitionCapability>();
    }

    public DeviceCapabilities(ArrayList<String> capabilities) {
        this();

        for(String s: capabilities) {
            try {
                // An unknown name makes valueOf throw, and that entry is skipped; a duplicate name
                // adds a second capability, but lookups only ever reach the first one.
                DefinitionCapability definitionCapability = new DefinitionCapability(DefinitionCapability.DefinitionCapabilityType.valueOf(s));
                definitionCapabilities.add(definitionCapability);
            }
            catch(IllegalArgumentException ignored) {
            }
        }
    }

    public DeviceCapabilities(HashMap<String, HashMap<String, String>> capabilities) {
        this();

        for(String s: capabilities.keySet()) {
                try {
                    // An unknown attribute name in the inner map makes setAttributes throw the
                    // same exception, so the whole capability is dropped, not just that attribute.
                    DefinitionCapability definitionCapability = new DefinitionCapability(DefinitionCapability.DefinitionCapabilityType.valueOf(s));
                    definitionCapability.setAttributes(capabilities.get(s));
                    definitionCapabilities.add(definitionCapability);
                }
                catch(IllegalArgumentException ignored) {}
        }
    }

    public boolean hasCapability(DefinitionCapability.DefinitionCapabilityType capabilityType) {
        for(DefinitionCapability definitionCapability: definitionCapabilities) {
            if(definitionCapability.getDefinitionCapabilityType().equals(capabilityType)) {
                return true;
            }
        }

        return false;
    }

    public String toString() {
        return definitionCapabilities.toString();
    }

    public String getCapabilityAttribute(DefinitionCapability.DefinitionCapabilityType capabilityType, DefinitionCapability.DefinitionCapabilityAttribute capabilityAttribute) {
        // The first capability of the requested type is used. Both an absent attribute on it and
        // an absent capability throw IllegalArgumentException, so callers can use hasCapability to
        // tell the two cases apart.
        for(int i = 0; i < definitionCapabilities.size(); i++) {
            if(definitionCapabilities.get(i).getDefinitionCapabilityType().equals(capabilityType)) {
                return definitionCapabilities.get(i).getAttributeValue(capabilityAttribute);
            }
        }
        throw new IllegalArgumentException("No such capability: " + capabilityType.toString());
    }
}

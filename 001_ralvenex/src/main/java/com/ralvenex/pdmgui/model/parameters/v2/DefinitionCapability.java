/*
 * Describes one capability of a device definition together with a map of attribute values. The
 * constructor seeds the map with defaults for the phonebook and message-buffer types. setAttribute
 * can only change keys that are already in the map, whereas setAttributes may add any known
 * attribute name. getAttributeValue throws for keys that are absent, so the seeding plus any
 * setAttributes call decides which attributes can be read.
 */
package com.ralvenex.pdmgui.model.parameters.v2;

import java.util.HashMap;

public class DefinitionCapability {
    public enum DefinitionCapabilityType {
        companyPhonebook,
        personalPhonebook,
        translatable,
        disableCentralizedManagement,
        incomingMessageBuffer,
        userCertificates,
        noParameters,
        apps,
        certificateFiles,
        primaryDatabase,
        forceEditOnCreate,
        lockable,
        rebootable,
        bootSoftware,
        QRCode
    }

    /**
     * Each constant carries a default string; maxChars uses the no-argument constructor and so
     * defaults to "".
     */
    public enum DefinitionCapabilityAttribute {
        maxEntries("500"),
        maxSize("0"),
        firstEntryNumber("1"),
        maxChars;

        private String defaultValue;
        DefinitionCapabilityAttribute(){
            this.defaultValue = "";
        }

        DefinitionCapabilityAttribute(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        public String getDefaultValue() {
            return this.defaultValue;
        }
    }


    private DefinitionCapabilityType capabilityType;
    private HashMap<DefinitionCapabilityAttribute, String> attributes;

    DefinitionCapability(DefinitionCapabilityType capabilityType) {
        this.capabilityType = capabilityType;
        attributes = new HashMap<DefinitionCapabilityAttribute, String>();
        // companyPhonebook gets maxEntries "500"; personalPhonebook gets maxEntries "250" and
        // firstEntryNumber "1"; incomingMessageBuffer gets maxSize "0" and then falls through to
        // the personal phonebook entries. Every other type starts empty, so hasAttributes returns
        // false.
        switch(capabilityType) {
            case companyPhonebook:
                attributes.put(DefinitionCapabilityAttribute.maxEntries, DefinitionCapabilityAttribute.maxEntries.getDefaultValue());
                break;
            case incomingMessageBuffer:
                attributes.put(DefinitionCapabilityAttribute.maxSize, DefinitionCapabilityAttribute.maxSize.getDefaultValue());
                // falls through: also gets the personal phonebook attributes
            case personalPhonebook:
                attributes.put(DefinitionCapabilityAttribute.maxEntries, "250");
                attributes.put(DefinitionCapabilityAttribute.firstEntryNumber, DefinitionCapabilityAttribute.firstEntryNumber.getDefaultValue());
                break;
            default:
                break;
        }
    }

    public DefinitionCapabilityType getDefinitionCapabilityType() {
        return capabilityType;
    }

    public void setAttribute(DefinitionCapabilityAttribute capabilityAttribute, String  value) {
        // Only keys that are already present can be set; for example, setAttribute(maxChars, "20")
        // on a companyPhonebook capability throws.
        if(!attributes.containsKey(capabilityAttribute)) {
            throw new IllegalArgumentException("No such attribute: " + capabilityAttribute);
        }

        attributes.put(capabilityAttribute, value);
    }

    public void setAttributes(HashMap<String, String> capabilities) {
        for(String key : capabilities.keySet()) {
            // valueOf throws IllegalArgumentException for an unknown name, and entries already put
            // stay in the map; HashMap iteration order is unspecified, so which entries those are
            // can vary.
            attributes.put(DefinitionCapabilityAttribute.valueOf(key), capabilities.get(key));
        }
    }

    public String getAttributeValue(DefinitionCapabilityAttribute attribute) {
        // This checks only for the key, so a key mapped to null passes and returns null.
        if(!attributes.containsKey(attribute)) {
            throw new IllegalArgumentException("No such attribute: " + attribute);
        }

        return attributes.get(attribute);
    }

    public boolean hasAttributes() {
        return attributes.size() > 0;
    }
}

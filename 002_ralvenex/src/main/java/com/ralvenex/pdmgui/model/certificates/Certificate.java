package com.ralvenex.pdmgui.model.certificates;

/**
 * A certificate slot on a device: a trusted (root) or an application certificate with the id the
 * device gave it, -1 while the slot holds none.
 */
public class Certificate extends com.ralvenex.pdmgui.model.parameters.v2.Certificate {

    private static final long serialVersionUID = -6010823460416839911L;

    public enum eCertType {
        trustedCert, applicationCert
    }

    private final eCertType type;
    /**
     * The id stays -1 from construction until setId is called; no other shown code changes it.
     */
    private long id = -1;

    public Certificate(String name, boolean isEditable, boolean isVisible, eCertType type) {
        super(name, name, isEditable, isVisible);
        this.type = type;
    }

    public eCertType getType() {
        return type;
    }

    /**
     * The type as the save request names it: "trusted" or "application".
     */
    public String getTypeAsString() {
        // Every type other than trustedCert maps to "application", so a new enum constant would be
        // sent as an application certificate.
        return type == eCertType.trustedCert ? "trusted" : "application";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayString(String displayString) {
        displayValue = displayString;
    }
}

/*
 * Holds one device certificate variable: its id, display name, raw certificate text and edit and
 * visibility flags fixed at construction. setCertificate stores the data and derives the display
 * text from the parsed subject name, and clearCertificate resets both. getPublicCertificate parses
 * the stored data again on every call.
 */
package com.ralvenex.pdmgui.model.parameters.v2;

import com.ralvenex.pdmgui.model.certificates.CertificateParser;
import com.ralvenex.pdmgui.model.parameters.DeviceVariable;

public class Certificate implements DeviceVariable {
    private static final long serialVersionUID = 9051521029904599707L;

    /**
     * The id passed to the constructor; it is returned as the DeviceVariable symbolic name.
     */
    private final String symbolicName;
    protected String name;
    private String certificateData;
    /**
     * Null until setCertificate or clearCertificate runs; getDisplayValue turns null into "".
     */
    protected String displayValue;
    private boolean isEditable;
    private boolean isVisible;

    public Certificate(String id, String name, boolean isEditable, boolean isVisible) {
        symbolicName = id;
        this.name = name;
        this.isEditable = isEditable;
        this.isVisible = isVisible;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public String getSymbolicName() {
        return symbolicName;
    }

    @Override
    public String getDataValue() {
        return certificateData;
    }

    public void clearCertificate() {
        certificateData = null;
        displayValue = "";
    }

    /**
     * The data is stored even when parsing fails; in that case the display text is empty while
     * hasData still returns true for non-empty input.
     */
    public void setCertificate(String certificateData) {
        this.certificateData = certificateData;
        CertificateParser parser = new CertificateParser();
        if(!parser.parsePKCS7(certificateData)) {
            displayValue = "";
        }
        else {
            displayValue = parser.getSubjectName();
        }

    }

    /**
     * The certificate part of the stored data, without a private key; null if it does not parse.
     */
    public String getPublicCertificate() {
        CertificateParser parser = new CertificateParser();
        // A new parser is created on each call, so nothing from setCertificate is reused or
        // cached.
        return parser.parsePKCS7(certificateData) ? parser.getPublicPEM() : null;
    }

    public boolean hasData() {
        // Both null (never set, or cleared) and an empty string count as having no data.
        return certificateData != null && !certificateData.isEmpty();
    }

    @Override
    public String getDisplayValue() {
        return displayValue != null ? displayValue : "";
    }

    public boolean isEditable() {
        return isEditable;
    }

    public boolean isVisible() {
        return isVisible;
    }

    @Override
    public String toString() {
        return symbolicName + ": " + getDisplayValue();
    }
}

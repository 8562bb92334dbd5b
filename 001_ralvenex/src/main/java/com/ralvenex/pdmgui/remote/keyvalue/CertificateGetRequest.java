package com.ralvenex.pdmgui.remote.keyvalue;

import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Node;

/**
 * Abstract base class for requests for reading certificates from PDM (all
 * certificates or just the specified ones)
 * 
 */
public abstract class CertificateGetRequest extends AbstractRequest {

    /**
     * No data is added to the xml
     */
    @Override
    protected void dataToXml(Node parent) {
        // No operation

    }
}

/*
 * Reads the id the server gives a saved certificate, which sits in the certid child of a nested
 * data element.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import org.w3c.dom.Element;

/**
 * Response to save a certificate request.
 */
public class DeviceSaveCertificateResponse extends AbstractResponse {
    public Integer id;  //< Id to pass to devices.
        
    public DeviceSaveCertificateResponse(Element body) {
        super(body);
    }

    @Override
    public void parseXml(Element data) {
        // Walks data, then data, then certid; Integer.valueOf throws NumberFormatException when
        // that text is not a decimal integer.
        id = Integer.valueOf(DomUtils.getNodeValue(DomUtils.getFirstChildElementByName(
                DomUtils.getFirstChildElementByName(data, "data"), "certid")));
    }

}

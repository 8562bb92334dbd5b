package com.ralvenex.pdmgui.remote.keyvalue;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

/**
 * Response to a specific request to store key/value pairs on PDM
 * 
 * 
 */
public class ParameterSaveResponse extends AbstractResponse {

    /**
     * Creates a new {@code ParameterSaveResponse} object by given response
     * data
     * 
     * @param data
     */
    public ParameterSaveResponse(Element data) {
        super(data);
    }

    /**
     * No custom data to parse
     * 
     * @param data
     *            the response data to parse
     */
    @Override
    public void parseXml(Element data) {
        // Nothing to be done here (not even result processing, because that's
        // already done by the base class)
    }
}

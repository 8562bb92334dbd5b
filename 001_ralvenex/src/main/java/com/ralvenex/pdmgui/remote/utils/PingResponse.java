/*
 * Response to a ping; parseXml reads nothing, so the object holds no fields beyond the base
 * response.
 */
package com.ralvenex.pdmgui.remote.utils;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class PingResponse extends AbstractResponse {

    public PingResponse(Element parentElem) {
        super(parentElem);
    }

    @Override
    public void parseXml(Element data) {
        // No data in response.
    }

}

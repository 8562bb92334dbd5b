/*
 * Server reply to an application delete. parseXml reads nothing, so only what the base response
 * holds is available.
 */
package com.ralvenex.pdmgui.remote.apps;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class AppDeleteResponse extends AbstractResponse
{
    public AppDeleteResponse(Element data) {
        super(data);
    }

    @Override
    public void parseXml(Element data) {

    }
}

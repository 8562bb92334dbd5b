package com.ralvenex.pdmgui.remote.licenses;

import com.ralvenex.util.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is used when reading and parsing the responses from PDM after
 * subscriptions about device licenses
 * 
 * @see DeviceLicenseListResponse
 * 
 */
public class DeviceLicenseSubscriptionResponse extends DeviceLicenseListResponse {

    private String operation;

    /**
     * @param response
     *            the subscription response data
     * @see DeviceLicenseListResponse
     */
    public DeviceLicenseSubscriptionResponse(Element response) {
        super(response);
    }

    /**
     * Parses response structure for {@code <operation>}
     * 
     * @param response
     *            the response data to parse
     */
    @Override
    public void parseXml(Element response) {
        // The operation defaults to an empty string, never null, when no operation element is
        // present.
        this.operation = "";
        NodeList operations = response.getElementsByTagName("operation");
        if (operations.getLength() > 0) {
            this.operation = DomUtils.getNodeValue(operations.item(0));
        }
        // The license list is parsed after the operation is read.
        super.parseXml(response);
    }

    /**
     * @return the current operation
     */
    public String getOperation() {
        return operation;
    }
}

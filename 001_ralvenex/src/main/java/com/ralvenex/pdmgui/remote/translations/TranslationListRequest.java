/*
 * Builds a request for the list of translation languages, which carries only an empty data element
 * under the given node and the TRANSLATION_LIST activity.
 */
package com.ralvenex.pdmgui.remote.translations;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TranslationListRequest extends AbstractRequest {

    @Override
    protected void dataToXml(Node node) {
        // No data needed.
        Document doc = node.getOwnerDocument();
        Element data = doc.createElement("data");
        node.appendChild(data);
    }

    @Override
    protected ActivityConstants getActivityId() {
        return ActivityConstants.TRANSLATION_LIST;
    }

}

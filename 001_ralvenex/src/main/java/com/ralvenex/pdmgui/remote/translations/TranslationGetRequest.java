/*
 * Builds a request for one translation language: dataToXml appends to the given node a data
 * element whose only child is a language element, and getActivityId tags it as TRANSLATION_GET.
 */
package com.ralvenex.pdmgui.remote.translations;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TranslationGetRequest extends AbstractRequest {
    private String language;

    @Override
    protected void dataToXml(Node node) {
        // For this kind of request, the desired language must be included.
        Document doc = node.getOwnerDocument();
        Element data = doc.createElement("data");

        Element languageElem = doc.createElement("language");
        languageElem.appendChild(doc.createTextNode(language));
        data.appendChild(languageElem);

        node.appendChild(data);
    }

    /**
     * Call before serialization; the value is read only when dataToXml runs.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    @Override
    protected ActivityConstants getActivityId() {
        return ActivityConstants.TRANSLATION_GET;
    }
}

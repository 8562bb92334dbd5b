/*
 * Builds a translation-delete request whose body is a data element holding one language element.
 * setLanguage must run before dataToXml, which reads the stored field directly.
 */
package com.ralvenex.pdmgui.remote.translations;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TranslationDeleteRequest extends AbstractRequest {
    
    private String language;      // used when deleting language

    @Override
    protected void dataToXml(Node node) {
        Document doc = node.getOwnerDocument();
        Element data = doc.createElement("data");
        
        // language
        Element languageElem = doc.createElement("language");
        languageElem.appendChild(doc.createTextNode(language));
        data.appendChild(languageElem);
        
        // data is attached only after its child is filled, so the caller's node receives the
        // finished subtree in one append.
        node.appendChild(data);
    }

    @Override
    protected ActivityConstants getActivityId() {
        return ActivityConstants.TRANSLATION_DELETE;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

}

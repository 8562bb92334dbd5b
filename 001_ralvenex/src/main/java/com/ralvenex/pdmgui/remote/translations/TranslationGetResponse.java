package com.ralvenex.pdmgui.remote.translations;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * Response to a translation request; the translation file comes as the reply's attachment.
 */
public class TranslationGetResponse extends AbstractResponse {

    private byte[] xmlData;

    public TranslationGetResponse(Element xmlElement) {
        super(xmlElement);
    }

    @Override
    public void parseXml(Element xmlElement) {
    }

    /**
     * The translation file as received, empty when the reply has no attachment.
     */
    public synchronized byte[] getXmlData() {
        // Read only on the first call; later calls return the same array instance. Synchronized so
        // two first calls cannot both read the attachment.
        if (xmlData == null) {
            try {
                xmlData = hasAttachment() ? getAttachment().readAllBytes() : new byte[0];
            } catch (IOException e) {
                // A failed read is kept as an empty array and is never retried.
                xmlData = new byte[0];
            }
        }
        return xmlData;
    }
}

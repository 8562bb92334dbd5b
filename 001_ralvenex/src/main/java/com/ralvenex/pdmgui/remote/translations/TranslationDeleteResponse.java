/*
 * Response to a translation delete, parsed entirely by the inherited file-delete response from the
 * given element.
 */
package com.ralvenex.pdmgui.remote.translations;

import com.ralvenex.pdmgui.remote.filehandling.FileDeleteResponse;

import org.w3c.dom.Element;

public class TranslationDeleteResponse extends FileDeleteResponse {
    public TranslationDeleteResponse(Element parentElem) {
        super(parentElem);
    }
}

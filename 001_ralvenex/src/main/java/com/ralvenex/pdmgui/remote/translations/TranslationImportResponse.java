/*
 * Response to a translation import, parsed wholly by the inherited file-import response from the
 * given element.
 */
package com.ralvenex.pdmgui.remote.translations;

import com.ralvenex.pdmgui.remote.filehandling.FileImportResponse;

import org.w3c.dom.Element;

public class TranslationImportResponse extends FileImportResponse {
    public TranslationImportResponse(Element parentElem) {
        super(parentElem);
    }
}

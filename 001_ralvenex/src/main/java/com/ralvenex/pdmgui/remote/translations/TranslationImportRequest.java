/*
 * Sends a source file as a translation import, reusing the file-import request and tagging it
 * TRANSLATION_IMPORT.
 */
package com.ralvenex.pdmgui.remote.translations;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.filehandling.FileImportRequest;

import java.io.File;

import org.w3c.dom.Element;

public class TranslationImportRequest extends FileImportRequest {
    public TranslationImportRequest(File srcFile) {
        super(srcFile);
    }

    @Override
    protected ActivityConstants getActivityId() {
        return ActivityConstants.TRANSLATION_IMPORT;
    }

    /**
     * Adds nothing to the data element, so only what the file-import request itself writes is
     * sent.
     */
    @Override
    protected void addRequestData(Element data) {
    }
}

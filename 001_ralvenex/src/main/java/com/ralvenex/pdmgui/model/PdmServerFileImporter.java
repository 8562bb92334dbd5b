package com.ralvenex.pdmgui.model;

import java.io.File;

/**
 * Implementations import on the server asynchronously and report completion through the returned
 * transaction.
 */
public interface PdmServerFileImporter {
    /**
     * Imports the file on the server
     * @param selectedFile File it gets as a parameter
     * @return Returns a transaction object to be able to set listeners and get changes
     */
    public Transaction<Object> importFile(File selectedFile);
}

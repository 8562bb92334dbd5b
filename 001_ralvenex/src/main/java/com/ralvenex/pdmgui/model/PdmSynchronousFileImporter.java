/*
 * Imports an array of files one at a time, starting each import only after the previous one
 * reports DONE, and reports the combined result through one outer transaction. begin() starts the
 * file at the current index and registers this object as a listener on the per-file transaction it
 * gets back; each status change on that transaction then drives the next step.
 */
package com.ralvenex.pdmgui.model;

import java.io.File;

public class PdmSynchronousFileImporter implements ModelObjectListener {
    private final Transaction<Object> transaction;
    private PdmServerFileImporter importer;
    private final File[] selectedFiles;
    /**
     * Position of the file being imported; it advances only on DONE.
     */
    private int index = 0;
    private Transaction<Object> intermediateTransaction;


    public PdmSynchronousFileImporter(
            PdmServerFileImporter importer,
            File[] selectedFiles,
            Transaction<Object> transaction) {
        this.selectedFiles = selectedFiles;
        this.transaction = transaction;
        this.importer = importer;
    }

    /**
     * Must only be called after begin(), which stores the transaction read here. WORKING matches
     * no case, so nothing happens until the next change.
     */
    public void modelObjectChanged(ModelObject modelObject, Object oldValue, Object newValue) {
        // TIMEOUT and NOSPACE end the outer transaction with the same status.
        // ERROR stops the sequence without starting further files.
        switch (intermediateTransaction.getStatus()) {
        case ERROR:
            transaction.setStatus(Transaction.Status.ERROR);
            break;
        case NOSPACE:
        case TIMEOUT:
            transaction.setStatus(intermediateTransaction.getStatus());
            break;
        case DONE:
            index++;
            begin();
            break;
        }
    }

    public void begin() {
        // With an empty array the outer transaction is set to DONE at once.
        if(index < selectedFiles.length) {
            intermediateTransaction = importer.importFile(selectedFiles[index]);
            intermediateTransaction.addListener(this);
        } else {
            transaction.setStatus(Transaction.Status.DONE);
        }
    }

}

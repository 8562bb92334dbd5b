package com.ralvenex.pdmgui.presentation.vsims;

/**
 * ImportedContactsFile that has also information about the number of rows in the csv file and the format version which is either old or new.
 *
 */
public class ImportedCsvContactsFile extends ImportedContactsFile {

    /**
     * Zero until the importer sets the row count.
     */
    private int rowsInFile = 0;

    private boolean newFormat;

    public ImportedCsvContactsFile() {
        // Files are treated as old format unless marked otherwise.
        newFormat = false;
    }

    public int getNumberOfRowsInFile() {
        return rowsInFile;
    }

    public void setNumberOfRowsInFile(int rowsInFile) {
        this.rowsInFile = rowsInFile;
    }

    public void setNewFormat(boolean newFormat) {
        this.newFormat = newFormat;
    }

    public boolean hasNewFormat() {
        return newFormat;
    }
}

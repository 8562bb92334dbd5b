/*
 * Contract for reading a contacts file into an ImportedContactsFile; implementations here may
 * return null.
 */
package com.ralvenex.pdmgui.model.vsims.external;

import com.ralvenex.pdmgui.presentation.vsims.ImportedContactsFile;

import java.io.File;

public interface VsimContactsImporter {

	public ImportedContactsFile importFile(File fileToImport);

}

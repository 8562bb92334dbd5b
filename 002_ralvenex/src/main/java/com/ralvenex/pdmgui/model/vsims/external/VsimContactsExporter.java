package com.ralvenex.pdmgui.model.vsims.external;

import com.ralvenex.pdmgui.model.vsims.Contact;

import java.io.File;
import java.util.List;

/**
 * Writes contacts to a file in one external format.
 */
public interface VsimContactsExporter {

	/**
	 * @return true if the export succeeded
	 */
	public boolean export(List<Contact> contacts, File file);

}

/*
 * Parses vCard-style text into contacts, one contact per BEGIN:VCARD ... END:VCARD block, and
 * reads back the FN and TEL prefixes that VsimContactsVcardExporter writes. Each line is matched
 * by its prefix, and the text after its first colon becomes the value. Lines inside a block that
 * match no prefix are skipped. An I/O failure ends parsing without an error, and the contacts
 * collected so far are returned.
 */
package com.ralvenex.pdmgui.model.vsims.external;

import com.ralvenex.pdmgui.model.parameters.ContactDefinition.ContactType;
import com.ralvenex.pdmgui.model.vsims.Contact;
import com.ralvenex.pdmgui.presentation.vsims.ImportedContactsFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VsimContactsVcardImporter implements VsimContactsImporter {

	@Override
	public ImportedContactsFile importFile(File fileToImport) {
		ImportedContactsFile importedFile = new ImportedContactsFile();
		boolean readHeaderV2 = true;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(fileToImport));
			Integer row = 0;

			String data = null;
			while ((data = in.readLine()) != null) {
				row++;
				if (readHeaderV2) {
					if (!data.equals(VsimContactsVcardExporter.HEADER))
						continue;
					// The line right after the header must start with VERSION:. If it does not,
					// the outer loop goes on scanning from the following line, so the rejected
					// line is never checked as a header.
					data = in.readLine();
					row++;
					if (data == null || !data.startsWith(VsimContactsVcardExporter.VERSION)) {
						continue;
					}
				}
				Map<ContactType, String> details = new HashMap<ContactType, String>();
				// Details pile up until the footer. If the file ends before the footer, the
				// partial contact is still added below.
				while ((data = in.readLine()) != null) {
					row++;
					if (data.equals(VsimContactsVcardExporter.FOOTER)) {
						readHeaderV2 = true;
						break;
					} else { // Read details
						if (data.startsWith(VsimContactsVcardExporter.FULLNAME))
							details.put(ContactType.NAME, extractData(data));
						else if (data.startsWith(VsimContactsVcardExporter.HOME))
							details.put(ContactType.HOME_NUMBER, extractData(data));
						else if (data.startsWith(VsimContactsVcardExporter.WORK))
							details.put(ContactType.WORK_NUMBER, extractData(data));
						else if (data.startsWith(VsimContactsVcardExporter.CELL))
							details.put(ContactType.MOBILE_NUMBER, extractData(data));
						else if (data.startsWith(VsimContactsVcardExporter.OTHER))
							details.put(ContactType.OTHER_NUMBER, extractData(data));
						// else do nothing, just continue parsing
					}
				}
				importedFile.addContact(new Contact(details));
			}
		} catch (FileNotFoundException e) {
			// ignore and return empty contacts list
		} catch (IOException e) {
			// ignore and return empty contacts list
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return importedFile;
	}

	/**
	 * Extract the data part of a string in vCard format.
	 * 
	 * @param field The string to extract data from.
	 * 
	 * @return The data part of the string.
	 */
	private String extractData(String field) {
		// Splits at the first colon, so "TEL;WORK;VOICE:12:34" yields "12:34". A line with no
		// colon yields an empty string.
		int indexOfColon = field.indexOf(":");
		if (indexOfColon < 0) {
			return "";
		} else {
			return field.substring(indexOfColon + 1);
		}
	}

}

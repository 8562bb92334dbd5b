/*
 * Reads a contacts file whose first line is "VERSION" followed by a separator character and two
 * more fields, and whose second line names the columns. Each later row is split on that separator,
 * matched to the column names and turned into a Contact. Number columns are checked with
 * VsimContactsNumberValidator; a rejected number is recorded as invalid while the rest of the row
 * is kept. A missing file or a malformed header returns a result not marked as new format. A read
 * failure part way returns the contacts gathered so far.
 */
package com.ralvenex.pdmgui.model.vsims.external;

import com.ralvenex.pdmgui.model.parameters.ContactDefinition;
import com.ralvenex.pdmgui.model.vsims.Contact;
import com.ralvenex.pdmgui.presentation.vsims.ImportedCsvContactsFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VsimContactsCsvImporter implements VsimContactsImporter {

	public VsimContactsCsvImporter() {
	}

	@Override
	public ImportedCsvContactsFile importFile(File file) {
		ImportedCsvContactsFile result = new ImportedCsvContactsFile();
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String header = br.readLine();
			String columns = br.readLine();

			if ((header == null) || (header.isEmpty())
					|| (!header.startsWith("VERSION"))) {
				// Probably old file
				return result;
			} else {
				String separatorChar = getSeparatorCharacter(header);
				if (separatorChar.isEmpty()) {
					return result;
				}
				if (getVersion(header).isEmpty()) {
					return result;
				}
			}
			if ((columns == null) || (columns.isEmpty())) {
				return result;
			}
			// If we get here, we have a valid file.
			result.setNewFormat(true);
			// \Q and \E quote the separator, so a regex symbol such as "|" or "." splits
			// literally.
			String[] topRow = columns.split("\\Q"
					+ getSeparatorCharacter(header) + "\\E");

			String row;
			if (columns.length() == 0) {
				return result;
			}

			// Read lines until end of file
			Integer lineNo = 0;
			while ((row = br.readLine()) != null) {
				lineNo++;
				Map<ContactDefinition.ContactType, String> currentContactFields = new HashMap<ContactDefinition.ContactType, String>();

				// Rows holding \Q or \E are skipped but still counted in lineNo.
				if ((row.contains("\\Q")) || (row.contains("\\E"))) {
					// Don't accept expression characters like \\Q in name or
					// number
					continue;
				}

				// The -1 limit keeps trailing empty fields, so "Bob;;" gives three columns and
				// still matches a three-column header.
				String[] cols = row.split(
						("\\Q" + getSeparatorCharacter(header) + "\\E"), -1);
				if (topRow.length != cols.length) {
					continue;
				}

				for (int i = 0; i < cols.length; i++) {
					// A column name outside the known set maps to null, and its values are stored
					// under a null key in the HashMap.
					ContactDefinition.ContactType contactType = getContactType(topRow[i]);

					// Validating fields with content
					if (!cols[i].isEmpty()) {
						if ((contactType == ContactDefinition.ContactType.HOME_NUMBER)
								|| (contactType == ContactDefinition.ContactType.MOBILE_NUMBER)
								|| (contactType == ContactDefinition.ContactType.WORK_NUMBER)
								|| (contactType == ContactDefinition.ContactType.OTHER_NUMBER)) {
							if (!VsimContactsNumberValidator
									.validateNumber(cols[i])) {
								// Don't accept numbers with invalid characters
								result.addInvalidNumber(cols[i]);
							} else {
								currentContactFields.put(contactType, cols[i]);
							}
						} else {
							currentContactFields.put(contactType, cols[i]);
						}
					}
				}
				Contact currentContact = new Contact(currentContactFields);
				result.addContact(currentContact);
			}
			// Counts every data row read, including rows skipped for escape markers or a wrong
			// column count.
			result.setNumberOfRowsInFile(lineNo);
		} catch (FileNotFoundException e) {
			return result;
		} catch (IOException e) {
			return result;
		}
		return result;
	}

	private ContactDefinition.ContactType getContactType(String str) {
		if (str.equals("Name")) {
			return ContactDefinition.ContactType.NAME;
		}
		if (str.equals("Home")) {
			return ContactDefinition.ContactType.HOME_NUMBER;
		}
		if (str.equals("Mobile")) {
			return ContactDefinition.ContactType.MOBILE_NUMBER;
		}
		if (str.equals("Work")) {
			return ContactDefinition.ContactType.WORK_NUMBER;
		}
		if (str.equals("Ring signal")) {
			return ContactDefinition.ContactType.RING_SIGNAL;
		}
		if (str.equals("Other")) {
			return ContactDefinition.ContactType.OTHER_NUMBER;
		}
		if (str.equals("Default")) {
			return ContactDefinition.ContactType.DEFAULT;
		}
		return null;
	}

	private String getSeparatorCharacter(String str) {
		// The separator is the character directly following "VERSION"
		int startIndex = "VERSION".length();
		// A header of just "VERSION" has no separator and gives an empty string, which makes
		// importFile return early.
		if (str.length() < (startIndex + 1)) {
			return "";
		} else {
			return str.substring(startIndex, startIndex + 1);
		}
	}

	private String getVersion(String str) {
		String x = getSeparatorCharacter(str);
		// For "VERSION;1;0" the split gives "VERSION", "1" and "0", so the version is "1". Split
		// drops a trailing empty field, so "VERSION;1;" gives two parts and fails.
		String[] splitHeader = str.split("\\Q" + x + "\\E");
		if (splitHeader.length != 3) {
			// VERSION*digit*digit does not match expectation
			return "";
		}
		return splitHeader[1];
	}

}

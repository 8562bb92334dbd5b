package com.ralvenex.pdmgui.model.vsims.external;

import com.ralvenex.pdmgui.model.parameters.ContactDefinition.ContactType;
import com.ralvenex.pdmgui.model.vsims.Contact;
import com.ralvenex.pdmgui.presentation.vsims.ImportedCsvContactsFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the format written by VsimContactsCsvExporter: a header "VERSION;1.0;..." whose fifth
 * character is the separator, a line of column names, then one contact per row.
 */
public class VsimContactsCsvImporter implements VsimContactsImporter {
	@Override
	public ImportedCsvContactsFile importFile(File fileToImport) {
		ImportedCsvContactsFile importedFile = new ImportedCsvContactsFile();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(fileToImport));
			String version = in.readLine();
			String legends = in.readLine();

			// check file format
			if (version == null || version.isEmpty() || !version.startsWith(VsimContactsCsvExporter.VERSION)) {
				return importedFile;
			}
			String separator = getSeparatorCharacter(version);
			if (separator.isEmpty()) {
				return importedFile;
			}
			version = getVersion(version);
			if (version.isEmpty()) {
				return importedFile;
			}
			if (legends == null || legends.isEmpty()) {
				return importedFile;
			}
			importedFile.setNewFormat(true);
			// The separator is quoted so characters that are special in regular expressions, such
			// as "|" or ".", are matched literally.
			String[] fields = legends.split("\\Q" + separator + "\\E");

			if (legends.length() == 0) {
				return importedFile;
			}
			Integer rowIndex = 0;
			String row = null;
			while ((row = in.readLine()) != null) {
				rowIndex++;
				Map<ContactType, String> details = new HashMap<ContactType, String>();
				// Rows containing the quote markers are skipped because they would break the
				// quoted split pattern.
				if (row.contains("\\Q") || row.contains("\\E")) {
					continue;
				}
				// The limit -1 keeps trailing empty fields, so "Bob;;;" yields four columns and
				// still matches a four-column legend.
				String[] data = row.split("\\Q" + separator + "\\E", -1);
				if (fields.length != data.length) {
					continue;
				}
				for (int i = 0; i < data.length; i++) {
					// Unknown column names map to a null key; their values are stored under null
					// in the details map.
					ContactType contactType = getContactType(fields[i]);
					if (!data[i].isEmpty()) {
						details.put(contactType, data[i]);
					}
				}
				importedFile.addContact(new Contact(details));
			}
			// Counts every data row read, including skipped ones, not only the contacts added.
			importedFile.setNumberOfRowsInFile(rowIndex);
		} catch (FileNotFoundException e) {
			// ignore
		} catch (IOException e) {
			// ignore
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
	 * Translates a string into a contact type.
	 * 
	 * Checks against the set of known values for the keywords.
	 * 
	 * @param field The string to check.
	 * @return The contact type that corresponds to the string.
	 */
	private ContactType getContactType(String field) {
		if (field.equals(VsimContactsCsvExporter.NAME)) {
			return ContactType.NAME;
		} else if (field.equals(VsimContactsCsvExporter.HOME)) {
			return ContactType.HOME_NUMBER;
		} else if (field.equals(VsimContactsCsvExporter.MOBILE)) {
			return ContactType.MOBILE_NUMBER;
		} else if (field.equals(VsimContactsCsvExporter.WORK)) {
			return ContactType.WORK_NUMBER;
		} else if (field.equals(VsimContactsCsvExporter.RING_SIGNAL)) {
			return ContactType.RING_SIGNAL;
		} else if (field.equals(VsimContactsCsvExporter.OTHER)) {
			return ContactType.OTHER_NUMBER;
		} else if (field.equals(VsimContactsCsvExporter.DEFAULT)) {
			return ContactType.DEFAULT;
		} else {
			return null; // field not relevant
		}
	}

	/**
	 * Retrieves the file separator character from the file header line.
	 * 
	 * @param version File header line containing version and separator character.
	 * @return The separator character.
	 */
	private String getSeparatorCharacter(String version) {
		// For "VERSION;1.0;..." start is 7, so the character at index 7, ";", is taken as the
		// separator.
		int start = VsimContactsCsvExporter.VERSION.length();
		if (version.length() < start + 1) {
			return "";
		}
		return version.substring(start, start + 1);
	}

	/**
	 * Retrieves the file format version from the file header line.
	 * 
	 * @param version File header line containing version and separator character.
	 * @return The file format version.
	 */
	private String getVersion(String version) {
		String separator = getSeparatorCharacter(version);
		// Needs exactly three parts, version tag, version and trailing text, so a header whose
		// text itself contains the separator is rejected.
		String[] strings = version.split("\\Q" + separator + "\\E");
		if (strings.length != 3) {
			return "";
		}
		return strings[1];
	}
}

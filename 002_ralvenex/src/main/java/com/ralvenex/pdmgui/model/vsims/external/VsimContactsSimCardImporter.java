package com.ralvenex.pdmgui.model.vsims.external;

import com.ralvenex.pdmgui.model.parameters.ContactDefinition.ContactType;
import com.ralvenex.pdmgui.model.vsims.Contact;
import com.ralvenex.pdmgui.presentation.vsims.ImportedCsvContactsFile;
import com.ralvenex.util.Tools;
import com.ralvenex.util.Tools.Encoding;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Reads two-column name/number lists; every contact gets its number as the work number.
 */
public class VsimContactsSimCardImporter implements VsimContactsImporter {

	@Override
	public ImportedCsvContactsFile importFile(File fileToImport) {
		InputStream inputStream = null; // Raw byte-stream used for reading
		ImportedCsvContactsFile importedFile = new ImportedCsvContactsFile();

		// Check file exists
		if (!fileToImport.exists()) {
			// Returns null rather than an empty result when the file is missing or unreadable,
			// unlike the other importers.
			return null;
		}

		// Use the detected encoding, unless UTF8 was detected but the bytes are not valid UTF8.
		byte[] bytes = Tools.readFile(fileToImport);
		Encoding encoding = Encoding.getEncoding(bytes);
		boolean useEncoding = true;
		if (encoding == Encoding.UTF8) {
			// Falls back to FileReader with the platform default charset when bytes claimed as
			// UTF-8 do not decode as UTF-8.
			if (!encoding.matches(bytes)) {
				useEncoding = false;
			}
		}

		// Check how many tabs and how many semi colons there are in file
		// more semi-colons = csv-format(default)
		// more tabs = simcard data
		int tabs = 0;
		int semiColons = 0;

		for (byte b : bytes) {
			if (b == '\t') {
				tabs++;
			}
			if (b == ';') {
				semiColons++;
			}
		}

		// default character separator = csv
		String separator;
		// Ties go to ";", so a file with no separators at all is read as CSV.
		if (semiColons < tabs) {
			separator = "\t";
		} else {
			separator = ";";
		}

		try {
			BufferedReader in;
			if (useEncoding) {
				inputStream = new ByteArrayInputStream(bytes);
				in = new BufferedReader(new InputStreamReader(inputStream, encoding.getName()));
			} else
				in = new BufferedReader(new FileReader(fileToImport));

			String name = "";

			Integer rowIndex = 0;
			String row = null;
			while ((row = in.readLine()) != null) {
				rowIndex++;
				// StringTokenizer merges adjacent separators and drops empty fields, so "Bob;;123"
				// still gives name "Bob" and number "123"; extra columns are ignored.
				StringTokenizer st = new StringTokenizer(row, separator);
				// Rows with fewer than two tokens are counted in rowIndex but produce no contact.
				if (st.countTokens() >= 2) {
					name = st.nextToken();
					String number = st.nextToken();
					Map<ContactType, String> details = new HashMap<ContactType, String>();
					details.put(ContactType.NAME, name);
					details.put(ContactType.WORK_NUMBER, number);
					importedFile.addContact(new Contact(details));
				}
			}
			importedFile.setNumberOfRowsInFile(rowIndex);
		} catch (FileNotFoundException e) {
			// ignore and return null
			return null;
		} catch (IOException e) {
			// ignore and return null
			return null;
		}
		return importedFile;
	}
}

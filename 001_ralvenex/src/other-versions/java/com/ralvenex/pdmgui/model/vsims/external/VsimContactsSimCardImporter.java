/*
 * Imports name and number pairs from a text export, reading the whole file into memory first. The
 * separator is whichever of tab or semicolon occurs more often, and the bytes are decoded with the
 * encoding Tools reports. Each line's first two tokens become a contact's name and work number. A
 * number failing VsimContactsNumberValidator is recorded as invalid, and that contact keeps only
 * its name. A missing file or a read error gives null.
 */
package com.ralvenex.pdmgui.model.vsims.external;

import com.ralvenex.pdmgui.model.parameters.ContactDefinition;
import com.ralvenex.pdmgui.model.vsims.Contact;
import com.ralvenex.pdmgui.presentation.vsims.ImportedCsvContactsFile;
import com.ralvenex.util.Tools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class VsimContactsSimCardImporter implements VsimContactsImporter {

	@Override
	public ImportedCsvContactsFile importFile(File file) {
		BufferedReader br = null;
		ImportedCsvContactsFile result = new ImportedCsvContactsFile();
		if(!file.exists()) {
			return null; // TODO return error message
		}	
		byte[] inputBuf = Tools.readFile(file);
		Tools.Encoding enc = Tools.Encoding.getEncoding(inputBuf);
		boolean decode = true;
		// When the bytes are reported as UTF8 but do not match it, the file is read through
		// FileReader with the platform default charset instead.
		if(enc == Tools.Encoding.UTF8 && !enc.matches(inputBuf)) {
			decode = false;
		}
		/* Determine how many ";" characters an how many tab ("\t") characters
		 * can be found in the exported file
		 */
		int semicolonCounter = 0;
		int tabulatorCounter = 0;
		String seperator;

		for(byte b: inputBuf) {
			if(b == (byte)'\t')
				tabulatorCounter++;
			if(b == (byte)';')
				semicolonCounter++;
		}
		// let seperator be the one the file is containing most
		if(semicolonCounter < tabulatorCounter)
			seperator = "\t";
		else
			seperator = ";";
		try {
			
			if(decode) {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(inputBuf); 
				br = new BufferedReader(new InputStreamReader(inputStream, enc.getName()));
			}
			else {
				br = new BufferedReader(new FileReader(file));
			}
			String line = "";			
			Integer lineNo = 0;

			while ((line = br.readLine()) != null) {
				lineNo++;
				// StringTokenizer merges adjacent separators and drops empty fields, so "Bob;;123"
				// still yields Bob and 123; tokens after the second are ignored.
				StringTokenizer tokenizer = new StringTokenizer(line, seperator);
				int numberOfTokens = tokenizer.countTokens();

				// Lines skipped here still count toward lineNo.
				if (numberOfTokens < 2)
					continue;

				String name = tokenizer.nextToken();
				String number = tokenizer.nextToken();
				Map<ContactDefinition.ContactType, String> currentContactFields = new HashMap<ContactDefinition.ContactType, String>();

				currentContactFields
				.put(ContactDefinition.ContactType.NAME, name);

				// Validate number
				if (!VsimContactsNumberValidator.validateNumber(number)) {
					result.addInvalidNumber(number);
				} else {
					currentContactFields.put(
							ContactDefinition.ContactType.WORK_NUMBER, number);
				}
				Contact currentContact = new Contact(currentContactFields);
				result.addContact(currentContact);				
			}
			result.setNumberOfRowsInFile(lineNo);
		} catch (FileNotFoundException e) {
			// TODO Implement error message
			return null;
		} catch (IOException e) {
			// TODO Implement error message
			return null;
		}
		return result;
	}

}

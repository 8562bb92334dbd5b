package com.ralvenex.pdmgui.model.vsims.external;

import com.ralvenex.pdmgui.model.parameters.ContactDefinition;
import com.ralvenex.pdmgui.model.vsims.Contact;
import com.ralvenex.pdmgui.presentation.vsims.ImportedCsvContactsFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class VsimContactsCsvImporter implements VsimContactsImporter {

    // Imports a .csv file on format:
    //
    // First line starts with VERSION followed by the separator character, and splits into three parts
    // with that separator; the second part is the version
    //
    // Second line is the field descriptions of the data, the separator character is the same as used on the previous line
    //
    // Following lines contain data
    @Override
    public ImportedCsvContactsFile importFile(File csvFile) {
        // The result is always returned, even after a read failure, so callers may get an empty or
        // partly filled object.
        ImportedCsvContactsFile importedContacts = new ImportedCsvContactsFile();
        Charset charset = StandardCharsets.UTF_8;
        try {
            TryReadFile(importedContacts, csvFile, charset);
        }
        catch (Exception e ) {
            System.out.println("Failed to read " + csvFile.getName() + " with " + charset + " resulted in");
            e.printStackTrace();
        }
        return importedContacts;
    }

    /**
     * Any header problem returns before setNewFormat(true), leaving the result empty and not
     * marked as new format.
     */
    private void TryReadFile(ImportedCsvContactsFile importedContacts, File csvFile, Charset charset) throws Exception {
        try (InputStream inputFS = new FileInputStream(csvFile); InputStreamReader inputStreamReader = new InputStreamReader(inputFS, charset); BufferedReader br = new BufferedReader(inputStreamReader)) {
            String line;
            String version_line = br.readLine();
            String fields_line = br.readLine();
            if ((version_line == null) || (version_line.isEmpty()) || (!version_line.startsWith("VERSION"))) {
                return;
            }
            // The separator is the single character right after "VERSION", so "VERSION;2;x" gives
            // ";".
            String separatorCharacter = getSeparatorCharacter(version_line);
            if (separatorCharacter.isEmpty()) {
                return;
            }
            String version = getVersion(version_line);
            if (version.isEmpty()) {
                return;
            }
            if ((fields_line == null) || (fields_line.isEmpty())) {
                return;
            }
            importedContacts.setNewFormat(true);
            // Quoting with \Q..\E makes separators such as "|" or "." split literally instead of
            // acting as regex operators. The -1 limit keeps trailing empty header names, as for data rows.
            String[] columns = fields_line.split("\\Q" + separatorCharacter + "\\E", -1);

            if (fields_line.length() == 0) {
                return;
            }
            // Counts every data row read, including rows later skipped for escape sequences or a
            // wrong field count.
            Integer lineNumber = 0;
            while ((line = br.readLine()) != null) {
                lineNumber++;
                Map<ContactDefinition.ContactType, String> contactFields = new HashMap<ContactDefinition.ContactType, String>();

                // If string contains escape characters disregard this line
                if (line.contains("\\Q") || line.contains("\\E")) {
                    continue;
                }

                // The -1 limit keeps trailing empty fields, so "Anna;;" yields three fields and
                // can still match a three-column header.
                String[] fields = line.split("\\Q" + separatorCharacter + "\\E", -1);

                // columns = fields is the same length, if not disregard
                if (columns.length != fields.length) {
                    continue;
                }

                // Go through each column and match it with the fields
                for (int i = 0; i < fields.length; i++) {
                    // Unknown headers map to null, and HashMap accepts a null key, so their values
                    // are stored under null.
                    ContactDefinition.ContactType contactType = getContactType(columns[i]);
                    if (!fields[i].isEmpty()) {
                        if (contactType == ContactDefinition.ContactType.HOME_NUMBER || contactType == ContactDefinition.ContactType.MOBILE_NUMBER || contactType == ContactDefinition.ContactType.WORK_NUMBER || contactType == ContactDefinition.ContactType.OTHER_NUMBER) {
                            // An invalid number is recorded and left out of this contact, but the
                            // rest of the row is still added as a contact.
                            if (!VsimContactsNumberValidator.validateNumber(fields[i])) {
                                // invalid number
                                importedContacts.addInvalidNumber(fields[i]);
                                continue;
                            }
                        }
                        contactFields.put(contactType, fields[i]);
                    }
                }

                // Add contact to list
                importedContacts.addContact(new Contact(contactFields));
            }

            // Store the number of data rows read
            importedContacts.setNumberOfRowsInFile(lineNumber);

        }
    }

    // Maps a column header to its contact type, null if unknown
    private ContactDefinition.ContactType getContactType(String fieldName) {

        if (fieldName.equals("Name")) {
            return ContactDefinition.ContactType.NAME;
        } else if (fieldName.equals("Home")) {
            return ContactDefinition.ContactType.HOME_NUMBER;
        } else if (fieldName.equals("Mobile")) {
            return ContactDefinition.ContactType.MOBILE_NUMBER;
        } else if (fieldName.equals("Work")) {
            return ContactDefinition.ContactType.WORK_NUMBER;
        } else if (fieldName.equals("Ring signal")) {
            return ContactDefinition.ContactType.RING_SIGNAL;
        } else if (fieldName.equals("Other")) {
            return ContactDefinition.ContactType.OTHER_NUMBER;
        } else if (fieldName.equals("Default")) {
            return ContactDefinition.ContactType.DEFAULT;
        }
        return null;
    }

    private String getSeparatorCharacter(String version_line) {
        int locationOfSeparatorCharacter = "VERSION".length();
        // The line must have at least one character after "VERSION", eight characters in all.
        if (version_line.length() < locationOfSeparatorCharacter + 1) {
            return "";
        }
        return version_line.substring(locationOfSeparatorCharacter, locationOfSeparatorCharacter + 1);
    }

    private String getVersion(String versionLine) {
        String separatorCharacter = getSeparatorCharacter(versionLine);
        // "VERSION;2;x" splits into "VERSION", "2" and "x", giving "2". Trailing empty parts are
        // dropped, so "VERSION;2;" has only two parts and is rejected.
        String[] versionParts = versionLine.split("\\Q" + separatorCharacter + "\\E");
        if (versionParts.length != 3) {
            return "";
        }
        return versionParts[1];
    }
}

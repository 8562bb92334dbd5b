/*
 * Reads a vCard file as UTF-8 and turns each BEGIN:VCARD to END:VCARD block into a Contact added
 * to an ImportedContactsFile. importFile creates the result and passes it to TryReadFile, which
 * fills it card by card. TryReadFile looks for a BEGIN:VCARD line followed by a VERSION: line,
 * then collects name and phone lines until END:VCARD, using extractData to take the value.
 */
package com.ralvenex.pdmgui.model.vsims.external;

import com.ralvenex.pdmgui.model.parameters.ContactDefinition;
import com.ralvenex.pdmgui.model.vsims.Contact;
import com.ralvenex.pdmgui.presentation.vsims.ImportedContactsFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class VsimContactsVcardImporter implements VsimContactsImporter {

    @Override
    public ImportedContactsFile importFile(File vcardFile) {

        ImportedContactsFile importedContacts = new ImportedContactsFile();

        Charset charset = StandardCharsets.UTF_8;

        // Any exception is caught here, so callers always get a result object, which holds only
        // the contacts added before the failure.
        try {
            TryReadFile(importedContacts, vcardFile, charset);
        }
        catch (Exception e ) {
            System.out.println("Failed to read " + vcardFile.getName() + " with " + charset + " resulted in");
            e.printStackTrace();
        }

        return importedContacts;
    }

    private void TryReadFile(ImportedContactsFile importedContacts, File vcardFile, Charset charset) throws Exception {
        try (InputStream inputFS = new FileInputStream(vcardFile);
             InputStreamReader inputStreamReader = new InputStreamReader(inputFS, charset);
             BufferedReader br = new BufferedReader(inputStreamReader))
        {

            String line;

            final int STATE_BEGIN = 1;

            int state = STATE_BEGIN;

            Integer lineNumber = 0;

            nextVcard:
            while ((line = br.readLine()) != null) {
                lineNumber++;

                if (state == STATE_BEGIN) {
                    if (!line.equals("BEGIN:VCARD")) {
                        continue nextVcard;
                    }
                    // The line right after BEGIN:VCARD is consumed here; if it lacks the VERSION:
                    // prefix, scanning resumes on the following line, looking for the next
                    // BEGIN:VCARD.
                    line = br.readLine();
                    lineNumber++;
                    if (!line.startsWith("VERSION:")) {
                        continue nextVcard;
                    }
                }

                // Collect the known fields until END:VCARD
                Map<ContactDefinition.ContactType, String> contactFields = new HashMap<ContactDefinition.ContactType, String>();

                // Collection stops at END:VCARD or at end of file, so a card with no END line
                // still yields a contact. Unrecognised lines are skipped, and a repeated prefix
                // overwrites the earlier value because the map keeps one value per type.
                while ((line = br.readLine()) != null) {
                    lineNumber++;
                    if (line.equals("END:VCARD")) {
                        state = STATE_BEGIN;
                        break;
                    } else if (line.startsWith("FN:")) {
                        // For example, "FN:Ann Lee" stores "Ann Lee" as the name.
                        contactFields.put(ContactDefinition.ContactType.NAME, extractData(line));
                    } else if (line.startsWith("TEL;HOME;VOICE:")) {
                        contactFields.put(ContactDefinition.ContactType.HOME_NUMBER, extractData(line));
                    } else if (line.startsWith("TEL;WORK;VOICE:")) {
                        contactFields.put(ContactDefinition.ContactType.WORK_NUMBER, extractData(line));
                    } else if (line.startsWith("TEL;CELL;VOICE:")) {
                        contactFields.put(ContactDefinition.ContactType.MOBILE_NUMBER, extractData(line));
                    } else if (line.startsWith("TEL;OTHER;VOICE:")) {
                        contactFields.put(ContactDefinition.ContactType.OTHER_NUMBER, extractData(line));
                    }
                }

                // Add contact to list
                importedContacts.addContact(new Contact(contactFields));
            }
        }
    }

    /**
     * Takes everything after the first colon, so "TEL;CELL;VOICE:12:34" gives "12:34"; a line with
     * no colon gives an empty string.
     */
    private String extractData( String line )
    {
        int index = line.indexOf(":");
        if (index < 0) {
            return "";
        } else {
            return line.substring(index+1);
        }
    }
}

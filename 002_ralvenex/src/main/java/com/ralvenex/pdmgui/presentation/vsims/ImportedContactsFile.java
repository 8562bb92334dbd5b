package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.pdmgui.model.vsims.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts read from an imported contacts file, and the numbers in it that could not be used.
 */
public class ImportedContactsFile {

    private final List<Contact> contactList = new ArrayList<Contact>();

    private final List<String> invalidNumbers = new ArrayList<String>();

    public void addContact(Contact contact) {
        contactList.add(contact);
    }

    public void addInvalidNumber(String number) {
        invalidNumbers.add(number);
    }

    /**
     * Returns the live list of parsed contacts, in file order.
     */
    public List<Contact> getContactList() {
        // Changes made through this list also change getContactsParsed().
        return contactList;
    }

    /**
     * This counts only the parsed contacts; invalid numbers are not included.
     */
    public int getContactsParsed() {
        return contactList.size();
    }
}

/*
 * A named branch that holds contacts in insertion order, plus a list of sub-branches that
 * addBranch fills. getSymbolicName looks up a contact by its type, and toString gives the name
 * with underscores turned into spaces.
 */
package com.ralvenex.pdmgui.model.parameters;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Stores contact parameter definitions as an organised tree structure which
 * contains other groups of parameters or contact definitions
 */
public class ContactsTreeBranch implements Serializable {

	private static final long serialVersionUID = 5991621734759607312L;
	
	private ArrayList<ContactsTreeBranch> branches = new ArrayList<ContactsTreeBranch>();
	
	private ArrayList<Contact> leaves = new ArrayList<Contact>();
	
	private String name = null;
	
	public ContactsTreeBranch(String name) {
		this.name = name;
	}

	public void addBranch(ContactsTreeBranch branch) {
		branches.add(branch);
	}
	
	public void addContact(Contact contact) {
		leaves.add(contact);
	}
	
	public Contact[] getContacts() {
		return leaves.toArray(new Contact[leaves.size()]);
	}

	public String getSymbolicName(Contact.ContactType contactType) {
		Contact contact = find(contactType, this);
		if (contact == null) {
			return null;
		}
		return contact.getSymbolicName();
	}
	
	/**
	 * Scans only the given branch's own contacts and returns the first whose type equals the
	 * request, or null; sub-branches are not searched.
	 */
	private static Contact find(Contact.ContactType contactType, ContactsTreeBranch tree) {
		for (Contact contact : tree.getContacts()) {
			if (contact.getContactType().equals(contactType)) {
				return contact;
			}
		}
		return null;
	}
	
    @Override
    public String toString() {
        // For example, a name a_b displays as "a b".
        return name.replace("_", " ");
    }
}

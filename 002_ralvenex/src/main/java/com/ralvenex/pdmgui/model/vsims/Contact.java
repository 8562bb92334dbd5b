package com.ralvenex.pdmgui.model.vsims;

import com.ralvenex.pdmgui.model.parameters.ContactDefinition;
import com.ralvenex.pdmgui.model.parameters.ContactsTreeBranch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class representing a set of contact information
 * @see ContactDefinition.ContactType
 *
 */
public class Contact {
	private final Map<ContactDefinition.ContactType, String> details;
	
	public Contact(Map<ContactDefinition.ContactType, String> details) {
		this.details = details;
	}

	/**
	 * A type with no entry yields an empty string, never null, unless null was stored as the
	 * value.
	 */
	public String getDetail(ContactDefinition.ContactType type) {
		if (details.containsKey(type)) 
			return details.get(type);	
		else 
			return "";
	}
	
	public Set<ContactDefinition.ContactType> getAvailableDetails() {
		// Returns the live key set of the map passed to the constructor, not a copy.
		return details.keySet();
	}
	
	/**
	 * Converts a set of all the parameters for one or more particular contacts into a list of contacts.
	 * @param branch   contains the record specification for the class
	 * @param contactParameters  a set of all the parameters
	 * @return  the contacts list
	 */
	public static List<Contact> getContactsFromParameters(ContactsTreeBranch branch, Map<String, String> contactParameters) {
		List<Contact> contacts = new ArrayList<Contact>();
	
		Map<String, Map<ContactDefinition.ContactType, String>> contactMapping = new HashMap<String, Map<ContactDefinition.ContactType, String>>();
		// Example: "3/name" and "3/phone" become one contact with two details; keys with no slash,
		// an empty index or an unknown symbolic name are skipped.
		for (String key: contactParameters.keySet()) {
			// A key has the form X/Y where X is the index number for the contact record and Y is a symbolic name
			// that can be used to fetch a particular piece of information from the contact record.
			int position = key.indexOf("/");
			if (position < 0) 
				continue;
			
			String contactIndexStr = key.substring(0, position);
			// Only the first slash splits the key, so "1/a/b" gives index "1" and symbolic name
			// "a/b".
			String symbolicName = key.substring(position + 1);
			ContactDefinition.ContactType detail = branch.getContactType(symbolicName);
			
			if (contactIndexStr == null || contactIndexStr.isEmpty()) 
				continue;
			if (symbolicName == null || symbolicName.isEmpty()) 
				continue;
			if (detail == null)
				continue;
			
			String value = contactParameters.get(key);
			
			if (contactMapping.get(contactIndexStr) == null) {
				Map<ContactDefinition.ContactType, String> details = new HashMap<ContactDefinition.ContactType, String>();
				contactMapping.put(contactIndexStr, details);
			}
			Map<ContactDefinition.ContactType, String> details = contactMapping.get(contactIndexStr);
			details.put(detail, value);
		}
		
		// Contacts come out in hash order, not ordered by index, and the index strings themselves
		// are dropped.
		for (Map<ContactDefinition.ContactType, String> details : contactMapping.values()) {
			contacts.add(new Contact(details));
		}
		
		return contacts;
	}
	
	/**
	 * Converts a list of contacts into a set of parameters
	 * @param branch   contains the record specification for the class
	 * @param indexOffset  the index position in the server records corresponding to the first position on this list.
	 * @param contacts  the contacts to convert
	 * @return  the contact parameter map
	 */
	public static Map<String, String> getParameterFromContacts(ContactsTreeBranch branch, int indexOffset, List<Contact> contacts) {
		Map<String, String> contactParameters = new HashMap<String, String>();
		
		// Indexes are numbered from indexOffset in list order; with offset 5 the second contact's
		// keys start with "6/".
		int contactIndexStr = indexOffset;
		for (Contact contact : contacts) {
			for (ContactDefinition.ContactType detail : contact.getAvailableDetails()) {

				// The key has the form index/symbolicName
				StringBuffer symbolicName = new StringBuffer();
				String symbolicNameString = branch.getSymbolicName(detail);
				// Details with no symbolic name in the branch are left out, but the index still
				// advances per contact.
				if (symbolicNameString == null) 
					continue;
				
				symbolicName.append(contactIndexStr).append("/").append(symbolicNameString);
				if (contact.getDetail(detail) == null) continue;
				contactParameters.put(symbolicName.toString(), contact.getDetail(detail));
			}
			contactIndexStr++;
		}
		
		return contactParameters;
	}
}

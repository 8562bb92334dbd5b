/*
 * Parses a phone book list response into a vector of records holding device type, filename and
 * entry count. The values come from the child elements of each phonebook element, and only when a
 * phonebooks element is present.
 */
package com.ralvenex.pdmgui.remote.filehandling.phonebooks;

import com.ralvenex.pdmgui.remote.filehandling.FileListResponse;
import com.ralvenex.util.DomUtils;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PhoneBookListResponse extends FileListResponse {

	public class PhoneBook {
		public String deviceType; 
		public String filename;
		public int entries;
	}

	private Vector<PhoneBook> phoneBooks;

	public PhoneBookListResponse(Element xmlResponse) {
		super(xmlResponse);
	}

	@Override
	public void parseXml(Element xmlResponse) {
		this.phoneBooks = new Vector<PhoneBook>();

		NodeList nl_phonebooks = xmlResponse.getElementsByTagName("phonebooks");
		// Without a phonebooks element the list stays empty. When one exists, phonebook elements
		// are searched for across the whole response, not just inside it.
		if (nl_phonebooks.getLength() > 0) {
			NodeList nl_phonebook = xmlResponse.getElementsByTagName("phonebook");
			for (int i = 0; i < nl_phonebook.getLength(); i++) {
				NodeList list = nl_phonebook.item(i).getChildNodes();
				PhoneBook p = new PhoneBook();
				for (int k=0;k<list.getLength();k++) {
					// Child names are matched case-insensitively and unknown children are ignored.
					// A missing child leaves its field null or 0, and a repeated child overwrites
					// the earlier value.
					if (list.item(k).getNodeName().equalsIgnoreCase("devicetype")) {
						p.deviceType = DomUtils.getNodeValue(list.item(k));
					} else if (list.item(k).getNodeName().equalsIgnoreCase("filename")) {
						p.filename = DomUtils.getNodeValue(list.item(k));
					} else if (list.item(k).getNodeName().equalsIgnoreCase("entries")) {
						try {
							p.entries = Integer.parseInt(DomUtils.getNodeValue(list.item(k)));
						} catch (java.lang.NumberFormatException e) {
							p.entries = 0;
						}
					}
				}
				this.phoneBooks.add(p);
			}
		}
	}

	public Vector<PhoneBook> getPhoneBookList() {
		return this.phoneBooks;
	}
	
}

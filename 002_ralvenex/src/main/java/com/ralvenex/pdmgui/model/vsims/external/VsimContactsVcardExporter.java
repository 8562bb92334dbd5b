/*
 * Writes each contact as a vCard 2.1 block, with a BEGIN line, a VERSION line, one property line
 * per detail the contact reports, and an END line. Blocks are written back to back into one file.
 * Any IOException makes export return false instead of true.
 */
package com.ralvenex.pdmgui.model.vsims.external;

import com.ralvenex.pdmgui.model.parameters.ContactDefinition.ContactType;
import com.ralvenex.pdmgui.model.vsims.Contact;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class VsimContactsVcardExporter implements VsimContactsExporter {
	public static final String HEADER = "BEGIN:VCARD";
	public static final String VERSION = "VERSION:";
	public static final String FULLNAME = "FN:";
	public static final String HOME = "TEL;HOME;VOICE:";
	public static final String WORK = "TEL;WORK;VOICE:";
	public static final String CELL = "TEL;CELL;VOICE:";
	public static final String OTHER = "TEL;OTHER;VOICE:";
	public static final String FOOTER = "END:VCARD";

	@Override
	public boolean export(List<Contact> contacts, File file) {
		try {
			Writer out = new FileWriter(file);
			for (Contact contact : contacts) {
				// The vCard importer matches this line with equals, so it must stay exactly HEADER
				// with nothing after it.
				out.write(HEADER + "\n");
				out.write(VERSION + "2.1" + "\n");
				// Every available detail gets a line. A type with no matching case, the default
				// branch, is written as the bare value with no property prefix.
				for (ContactType contactType : contact.getAvailableDetails()) {
					switch (contactType) {
						case NAME: {
							out.write(FULLNAME);
							break;
						}
						case HOME_NUMBER: {
							out.write(HOME);
							break;
						}
						case WORK_NUMBER: {
							out.write(WORK);
							break;
						}
						case MOBILE_NUMBER: {
							out.write(CELL);
							break;
						}
						case OTHER_NUMBER: {
							out.write(OTHER);
							break;
						}
						default: {
						}
					}
					out.write(contact.getDetail(contactType));
					out.write("\n");
				}
				out.write(FOOTER + "\n");
			}
			out.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}

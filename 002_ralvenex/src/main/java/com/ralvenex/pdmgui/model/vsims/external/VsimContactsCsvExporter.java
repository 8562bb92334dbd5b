package com.ralvenex.pdmgui.model.vsims.external;

import com.ralvenex.pdmgui.model.parameters.ContactDefinition.ContactType;
import com.ralvenex.pdmgui.model.vsims.Contact;
import com.ralvenex.pdmgui.settings.BrandSetting;
import com.ralvenex.pdmgui.settings.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class VsimContactsCsvExporter implements VsimContactsExporter {
	public static final String NAME = "Name";
	public static final String HOME = "Home";
	public static final String MOBILE = "Mobile";
	public static final String WORK = "Work";
	public static final String OTHER = "Other";
	public static final String RING_SIGNAL = "Ring signal";
	public static final String DEFAULT = "Default";
	public static final String VERSION = "VERSION";
	public static final String VERSION_10 = "1.0";
	private static final String SEPARATOR = ";";
	private static final String DO_NOT_EDIT = "DO NOT EDIT THE FIRST TWO LINES!";
	public static final String NEWLINE = "\n";

	@Override
	public boolean export(List<Contact> contacts, File file) {
		try {
			Writer out = new FileWriter(file);
			out.write(VERSION);
			out.write(SEPARATOR);
			out.write(VERSION_10);
			out.write(SEPARATOR);
			out.write(DO_NOT_EDIT);
			out.write(NEWLINE);
			out.write(NAME);
			out.write(SEPARATOR);
			if (Config.isSet(BrandSetting.INCLUDE_HOME_NUMBER_IN_EXPORT)) {
				out.write(HOME);
				out.write(SEPARATOR);
			}
			out.write(MOBILE);
			out.write(SEPARATOR);
			out.write(WORK);
			out.write(SEPARATOR);
			out.write(OTHER);
			out.write(NEWLINE);
			for (Contact contact : contacts) {
				out.write(contact.getDetail(ContactType.NAME));
				out.write(SEPARATOR);
				if (Config.isSet(BrandSetting.INCLUDE_HOME_NUMBER_IN_EXPORT)) {
					out.write(contact.getDetail(ContactType.HOME_NUMBER));
					out.write(SEPARATOR);
				}
				out.write(contact.getDetail(ContactType.MOBILE_NUMBER));
				out.write(SEPARATOR);
				out.write(contact.getDetail(ContactType.WORK_NUMBER));
				out.write(SEPARATOR);
				out.write(contact.getDetail(ContactType.OTHER_NUMBER));
				out.write(NEWLINE);
			}
			out.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

}

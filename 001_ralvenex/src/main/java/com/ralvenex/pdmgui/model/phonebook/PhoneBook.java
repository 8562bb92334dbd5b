/*
 * Holds one server phone book's device type, filename and entry count, all set once by the
 * constructor, and uses the filename as its identity for display and equality.
 */
package com.ralvenex.pdmgui.model.phonebook;

import com.ralvenex.pdmgui.model.ImportableFile;

public class PhoneBook implements ImportableFile
{
	private String deviceType;
	private String filename;
	private int entries;
	
	protected PhoneBook(String deviceType, String filename,int entries)
	{
		this.deviceType = deviceType;
		this.filename   = filename;
		this.entries    = entries;
	}

	/**
	 * @return Returns the deviceType.
	 */
	public String getDeviceType()
	{
		return deviceType;
	}

	/* (non-Javadoc)
	 * @see com.ralvenex.pdmgui.model.ImportableFile#getFilename()
	 */
	public String getFilename()
	{
		return filename;
	}

	/**
	 * @return Returns the entries.
	 */
	public int getEntries()
	{
		return entries;
	}
	
	public String toString()
	{
		return filename;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof PhoneBook)
		{
			PhoneBook test = (PhoneBook)obj;
			// Two phone books match when their filenames are equal, whatever their device types or
			// entry counts. The manager's indexOf lookups depend on this.
			return this.filename.equals(test.filename);
		}
		  // For any object that is not a PhoneBook, this falls back to identity equality.
		  return super.equals(obj);
	}
	
}

package com.ralvenex.pdmgui.model.parameters;

import java.io.Serializable;

/**
 * A phone contact of some sort
 */
public interface Contact extends Serializable {

	public String getSymbolicName();
	
	public ContactType getContactType();
	
	/**
	 * Contacts are looked up by this type, so each type is expected to resolve to one symbolic
	 * name.
	 */
	public enum ContactType { DEFAULT, NAME, HOME_NUMBER, MOBILE_NUMBER, RING_SIGNAL, WORK_NUMBER, OTHER_NUMBER };
}

package com.ralvenex.pdmgui.model.parameters;

import java.io.Serializable;

/**
 * A phone contact of some sort
 */
public interface Contact extends ContactDefinition {

	public String getSymbolicName();
	
	public ContactType getContactType();
}

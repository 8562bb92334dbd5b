/*
 * Registry of encryption definitions by id that answers unknown ids with EncryptionDefinition.NONE
 * instead of null.
 */
package com.ralvenex.pdmgui.model.parameters;

import java.util.HashMap;

public class EncryptionDefinitions {

	private HashMap<String, EncryptionDefinition> encryptionDefinitions = new HashMap<String, EncryptionDefinition>();
	
	public EncryptionDefinition getEncryptionDefinition(String used) {
		// The check uses containsKey rather than a null test, so an id stored with a null
		// definition returns null here.
		if (!encryptionDefinitions.containsKey(used)) {
			return EncryptionDefinition.NONE;
		}
		return encryptionDefinitions.get(used);
	}

	public void putEncryptionDefinition(String id, EncryptionDefinition encryptionDefinition) {
		encryptionDefinitions.put(id, encryptionDefinition);
	}
}

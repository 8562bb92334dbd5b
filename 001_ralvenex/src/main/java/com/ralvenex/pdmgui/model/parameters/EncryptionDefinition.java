/*
 * Pairs an encryption type with a key string; the shared NONE instance has type None and an empty
 * key.
 */
package com.ralvenex.pdmgui.model.parameters;

import java.io.Serializable;

public class EncryptionDefinition implements Serializable {

	private static final long serialVersionUID = 2526632902846031982L;
	
	/**
	 * EncryptionDefinitions returns this for ids that were never registered.
	 */
	public static EncryptionDefinition NONE = new EncryptionDefinition(EncryptionType.None, "");
	
	private EncryptionType encryptionType;
	private String key;
	
	public EncryptionDefinition(EncryptionType encryptionType, String key) {
		this.encryptionType = encryptionType;
		this.key = key;
	}

	public EncryptionType getType() {
		return encryptionType;
	}
	
	public String getKey() {
		return key;
	}
}

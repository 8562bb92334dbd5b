/*
 * Encryption kinds a definition can name; None is the type of EncryptionDefinition.NONE.
 */
package com.ralvenex.pdmgui.model.parameters;

public enum EncryptionType {
	None,
	Null,
	RSA
}

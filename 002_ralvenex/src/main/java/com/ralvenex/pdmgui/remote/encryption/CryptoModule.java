package com.ralvenex.pdmgui.remote.encryption;

import java.io.IOException;

/**
 * Encrypts the XML body of a message before it is sent and decrypts a received body.
 */
public interface CryptoModule {

	/**
	 * Encryption reports failure as IOException; decryption reports it unchecked.
	 */
	byte[] encrypt(String xml) throws IOException;

	String decrypt(byte[] body);
}

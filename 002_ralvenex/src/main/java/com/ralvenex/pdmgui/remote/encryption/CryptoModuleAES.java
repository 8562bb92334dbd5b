/*
 * Encrypts and decrypts message bodies with AES/CBC/PKCS5Padding using one 128-bit key computed in
 * the constructor. encrypt draws a fresh IV for each call and puts it in front of the cipher text;
 * decrypt splits that layout apart again. Each call makes its own Cipher, so the key and the
 * SecureRandom are the only state the calls share.
 */
package com.ralvenex.pdmgui.remote.encryption;

import com.ralvenex.pdmgui.constants.CommunicationConstants;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with a key built into the client and the server, as the protocol has no key exchange.
 * An encrypted body is the random 16-byte IV followed by the cipher text.
 */
public class CryptoModuleAES implements CryptoModule {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private final SecretKeySpec key;
	private final SecureRandom random = new SecureRandom();

	public CryptoModuleAES() {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest("com.ralvenex.pdmgui.remote".getBytes("UTF-8"));
			// The first 16 of the 32 SHA-256 bytes give an AES-128 key, and the fixed input yields
			// the same key in every instance.
			key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] encrypt(String xml) throws IOException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(xml.getBytes(Charset.forName(CommunicationConstants.CHARACTER_ENCODING)));
			// copyOf widens the IV array to the full length, then the cipher text is copied in at
			// offset 16. For example, 40 bytes of XML pad to 48, giving a 64-byte body.
			byte[] body = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, body, IV_LENGTH, encrypted.length);
			return body;
		} catch (GeneralSecurityException e) {
			throw new IOException("Unable to encrypt message", e);
		}
	}

	public String decrypt(byte[] body) {
		// Shorter input cannot hold the IV. A padding or block-length failure in doFinal surfaces
		// below as IllegalArgumentException.
		if (body.length < IV_LENGTH) {
			throw new IllegalArgumentException("Encrypted body too short");
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(body, 0, IV_LENGTH));
			byte[] plain = cipher.doFinal(body, IV_LENGTH, body.length - IV_LENGTH);
			return new String(plain, Charset.forName(CommunicationConstants.CHARACTER_ENCODING));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Unable to decrypt message", e);
		}
	}
}

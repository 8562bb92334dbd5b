/*
 * Encrypts bytes with an RSA public key given as Base64 text in X.509 encoding and returns Base64
 * ciphertext. The constructor parses the key and records the modulus, exponent and sizes. If
 * parsing fails, start stays false and every encrypt call throws IllegalStateException. encrypt
 * splits the data into chunks one byte shorter than the modulus, raises each chunk to the public
 * exponent modulo the modulus, and concatenates the fixed-width results.
 */
package com.ralvenex.util;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
  *
  * Simple class that implements the RSA encryption algorithm
  * 
  */


public class RSA {

	private RSAPublicKey m_publickey;
	private BigInteger m_modulus;
	private BigInteger m_exponent;
	private boolean start = false;
	
	int keySize;
	int blockSize;
	
	static final int maxMessageSize = 4096;
	
	public RSA(String keystring) {
		        try {
			m_publickey = (RSAPublicKey)getPublicKeyFromString(keystring);
			m_modulus = m_publickey.getModulus();
			m_exponent = m_publickey.getPublicExponent();
			keySize = m_publickey.getModulus().bitLength();
			// For a 2048-bit key, blockSize is 256 and each plaintext chunk is at most 255 bytes,
			// which keeps its value below the modulus.
			blockSize = keySize/8;
			start = true;
 		} catch (Exception e) {
		 m_publickey=null;
		 }
	}
	
	public static String encrypt(String keystring, byte[] msg) {
		// Builds a new RSA, and so parses the key again, on every call.
		return new RSA(keystring).encrypt(msg);
	}
	
	public static PublicKey getPublicKeyFromString(String keystring) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(
						new X509EncodedKeySpec(Base64.decode(keystring)));
	}
	
	public String encrypt(byte[] data) { 
		if(start){
			byte[] plainblock = null; 
			byte[] encrblock = null; 
			byte[] result = new byte[maxMessageSize];
			int offset = 0;
			int resultpos = 0;		
			while(offset < data.length) {
				// For example, 600 bytes with a 2048-bit key give chunks of 255, 255 and 90 bytes
				// and 768 output bytes; the 4096-byte result buffer holds 16 such blocks.
				int currentBlockSize = Math.min(blockSize-1, data.length - offset);
				plainblock = new byte[currentBlockSize];
				System.arraycopy(data, offset, plainblock, 0, currentBlockSize);
				encrblock = encryptRSABlock(plainblock); 
				System.arraycopy(encrblock, 0, result, resultpos, encrblock.length);			
				resultpos += encrblock.length;
				offset += blockSize-1;
			}	
			byte[] encrpayload = prune(result, resultpos);  
			return Base64.encodeBytes(encrpayload);
		}else throw new IllegalStateException("RSA public key not initialised");
	}
	
	private byte[] encryptRSABlock(byte[] plainBuffer) {
		BigInteger enc_bi = new BigInteger(1, plainBuffer);
		// toByteArray can add a leading sign byte or drop leading zeros, so the last n bytes are
		// right-aligned into a zero-filled array of the key's byte length.
		byte[] raw = enc_bi.modPow(m_exponent, m_modulus).toByteArray();
		int len = (keySize + 7) / 8;
		byte[] out = new byte[len];
		int n = Math.min(raw.length, len);
		System.arraycopy(raw, raw.length - n, out, len - n, n);
		return out;
	}

	public static byte[] prune(byte[] full, int trunclen) {
		int fulllen = full.length;
		// Returns the same array when no trimming is needed. Otherwise it copies the first
		// trunclen bytes and zero-fills the rest if trunclen is larger than the input.
		if (fulllen == trunclen)
			return full;
		byte[] result = new byte[trunclen];
		System.arraycopy(full, 0, result, 0, Math.min(fulllen, trunclen));
		return result;       
	}

}//Class RSA

/*
 * Holds a netmask as an IpAddress, built from dotted text or from a prefix bit count.
 */
package com.ralvenex.util.ipaddress;

public class SubMaskAddress extends IpAddress {

	public SubMaskAddress(String ipString) throws NumberFormatException {
		super(ipString);
	}

	public SubMaskAddress(int bits) {
		// The shift applies after the subtraction, so 24 bits gives 0xFFFFFFFFL << 8; the int cast
		// keeps the low 32 bits 0xFFFFFF00, which prints as 255.255.255.0.
		super((int) (0xFFFFFFFFL << 32 - bits));
	}

}

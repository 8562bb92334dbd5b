package com.ralvenex.util.ipaddress;

public class SubMaskAddress extends IpAddress {

	public SubMaskAddress(String ipString) throws NumberFormatException {
		super(ipString);
	}

	public SubMaskAddress(int bits) {
		super(Integer.MAX_VALUE << 32 - bits);
	}

}

package com.ralvenex.util.ipaddress;

public class IpAddress {

	/**
	 * IP address where the lowest byte is output last
	 */
	private long ipAddress;

	/**
	 * Parse a string containing a decimal separated IP address
	 * 
	 * @return IpAddress object
	 * @throws NumberFormatException
	 *             if address is in a bad format
	 */
	public static IpAddress parseAddress(String ip) throws NumberFormatException {
		return new IpAddress(ip);
	}

	/**
	 * Get the string representation of an address
	 * @param ipAddressValue
	 *            A numerical representation of an IP address
	 * @return A string containing a decimal separated IP address
	 */
	public static String getAddressAsString(long ipAddressValue) {
		String[] ipStrings = new String[4];
		for (int i = 0; i < ipStrings.length; i++) {
			// Byte i is taken from bit 8*i, so index 0 holds the lowest byte. For example,
			// 0xAC140A0A gives 10, 10, 20, 172.
			ipStrings[i] = String.valueOf((ipAddressValue >> (i * 8)) & 0xff);
		}

		String addrString = ipStrings[3] + "." + ipStrings[2] + "." + ipStrings[1] + "." + ipStrings[0];
		return addrString;
	}

	/**
	 * Create an IpAddress object from a decimal separated IP string
	 * 
	 * @param ipString
	 * @throws NumberFormatException
	 *             IP address is not numeric
	 */
	public IpAddress(String ipString) throws NumberFormatException {
		String[] retStrings;
		long address;

		// split takes a regex, so the dot must be escaped. An unescaped "." would match every
		// character.
		retStrings = ipString.split("\\.");
		if (retStrings.length != 4) {
			throw new NumberFormatException("Not a dotted decimal IP address: " + ipString);
		}

		address = 0;
		for (int i = 0; i < retStrings.length; i++) {
			// parseInt throws NumberFormatException on an empty or non-numeric part, for example
			// the empty part in "1..2.3".
			int current = Integer.parseInt(retStrings[i]);
			if (current < 0 || current > 255) {
				throw new NumberFormatException("Not a valid quad: " + current);
			}

			address = (address << 8) | current;
		}
		this.ipAddress = address;
	}

	public IpAddress() {
		ipAddress = 0;
	}

	public IpAddress(long address) {
		ipAddress = address;
	}

	/**
	 * Get the IP address as a numeric value
	 * 
	 * @return IP address as long
	 */
	public long getAddressAsLong() {
		return ipAddress;
	}

	/**
	 * Get the IP as a hex string.
	 * 
	 * @return A hex string
	 */
	public String getAddressAsHexString() {
		return Long.toHexString(ipAddress);
	}

	/**
	 * Return the IP address in decimal separator string format
	 */
	public String toString() {
		return getAddressAsString(this.ipAddress);
	}


	@Override
	public int hashCode() {
		// Uses only the low 32 bits, so equal addresses always hash equally.
		return ((int) ipAddress) ^ 32;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof IpAddress)
			return ipAddress == ((IpAddress) obj).ipAddress;
		// An object of any other type is never equal, because it cannot be this instance.
		return super.equals(obj);
	}

}

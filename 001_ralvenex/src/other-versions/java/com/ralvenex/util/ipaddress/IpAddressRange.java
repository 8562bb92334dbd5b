/*
 * Expands an IP range into a list holding one IpAddress per address. The range comes either from
 * an inclusive start and end, or from a base address plus a netmask. With a netmask, the list runs
 * from the base address up to the last address with the same masked network bits. The string form
 * 'a.b.c.d/n' accepts prefixes 20 to 32 only, which caps the expansion at 4096 addresses.
 */
package com.ralvenex.util.ipaddress;

import java.util.ArrayList;
import java.util.List;

public class IpAddressRange {

	private ArrayList<IpAddress> ipAddresses;

	public IpAddressRange(IpAddress start, IpAddress end) {
		ipAddresses = new ArrayList<IpAddress>();
		long current = start.getAddressAsLong();
		// Inclusive at both ends; if start is above end, the list stays empty.
		while (current <= end.getAddressAsLong()) {
			ipAddresses.add(new IpAddress(current));
			current++;
		}
	}

	public IpAddressRange(IpAddress ipStart, SubMaskAddress subMask) {
		parse(ipStart, subMask);
	}

	public IpAddressRange(String ipAddressRange) throws NumberFormatException {
		ipAddresses = new ArrayList<IpAddress>();

		int separatorIndex = ipAddressRange.indexOf("/");
		if (separatorIndex < 0)
			throw new NumberFormatException("Illegal range");

		String ipAddressStr = ipAddressRange.substring(0, separatorIndex);
		String subMaskStr = ipAddressRange.substring(separatorIndex + 1);

		IpAddress ipStart = new IpAddress(ipAddressStr);
		int maskNumber = Integer.parseInt(subMaskStr);
		if( maskNumber < 20 || maskNumber > 32)
			throw new NumberFormatException("Illegal range");

		parse(ipStart, new SubMaskAddress(maskNumber));
	}

	private void parse(IpAddress baseAddress, SubMaskAddress subMask) {
		ipAddresses = new ArrayList<IpAddress>();

		// Add base address
		IpAddress current = baseAddress;
		// Add subsequent addresses until the next one is on a separate subnet
		while (isOnSameSubNet(baseAddress, subMask, current)) {
			ipAddresses.add(current);
			long nextLongValue = current.getAddressAsLong() + 1;
			current = new IpAddress(nextLongValue);
		}
	}

	/**
	 * Returns the backing list, not a copy.
	 */
	public List<IpAddress> getIpAddresses() {
		return ipAddresses;
	}

	/**
	 * Return number of IP addresses in this range
	 * @return size of range
	 */
	public int size() {
		return ipAddresses.size();
	}

	/**
	 * Compares the network bits of the two addresses under the mask.
	 */
	private boolean isOnSameSubNet(IpAddress startAddress, SubMaskAddress subMask, IpAddress currentAddress) {
		return (startAddress.getAddressAsLong() & subMask.getAddressAsLong()) == (currentAddress.getAddressAsLong() & subMask
				.getAddressAsLong());
	}

	/*
	 * Test
	 */
	public static void main(String[] args) {
		// range1 holds 21 addresses (.10 to .30), range2 holds 256, range3 holds 206 and range4
		// holds one.
		IpAddressRange range1 = new IpAddressRange(new IpAddress("172.20.10.10"), new IpAddress("172.20.10.30"));

		IpAddressRange range2 = new IpAddressRange(new IpAddress("172.20.10.0"), new SubMaskAddress(24));

		IpAddressRange range3 = new IpAddressRange("172.20.10.50/24");

		IpAddressRange range4 = new IpAddressRange("127.0.0.1/32");

		int a = 0;
		a++;

	}

	@Override
	public String toString() {
		if( ipAddresses == null || ipAddresses.size() == 0)
			return "Empty range";
		
		StringBuilder sb = new StringBuilder();
		sb.append(ipAddresses.get(0));
		sb.append(" - ");
		sb.append(ipAddresses.get(ipAddresses.size()-1));
		sb.append(", ");
		sb.append(ipAddresses.size() );
		sb.append(" entries");
		
		return sb.toString();
	}
}

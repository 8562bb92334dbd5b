/*
 * Expands an IPv4 range into an explicit list of IpAddress objects, from either an inclusive
 * start/stop pair or a start address plus subnet mask, given directly or parsed from
 * "address/prefix" text. Mask-based ranges walk upward one address at a time from the start until
 * the masked network part changes. The list is built once in a constructor, and getIpAddresses
 * returns that same list.
 */
package com.ralvenex.util.ipaddress;

import java.util.ArrayList;
import java.util.List;

public class IpAddressRange {
    private ArrayList<IpAddress> ipAddresses;
    
    public IpAddressRange(IpAddress start, IpAddress stop) {
	ipAddresses = new ArrayList<IpAddress>();
	long startAsLong = start.getAddressAsLong();
	long stopAsLong = stop.getAddressAsLong();
	// Both bounds are inclusive. If start is above stop, the list stays empty.
	for(long i = startAsLong; i <= stopAsLong; i++) {
	    ipAddresses.add(new IpAddress(i));
	}
    }

    public IpAddressRange(IpAddress start, SubMaskAddress subMask) {
	parse(start, subMask);
    }
    
    public IpAddressRange(String rangeAsString) throws NumberFormatException {
	ipAddresses = new ArrayList<IpAddress>();
	// 172.20.10.10/24      includes 172.20.10.10, 172.20.10.11, ... ,172.20.10.255
	// 172.20.10.10/32      includes 172.20.10.10
	// 172.20.10.250/20     includes 172.20.10.250, 172.20.10.251, ... , 172.20.15.255
	int slashIndex = rangeAsString.indexOf("/");
	if (slashIndex < 0) {
	    throw new NumberFormatException("Illegal range");
	}
	String ipAddressAsString = rangeAsString.substring(0, slashIndex);
	String subNetAsString = rangeAsString.substring(slashIndex + 1);
	IpAddress startIpAddress = new IpAddress(ipAddressAsString);
	int subNetAsInt = Integer.parseInt(subNetAsString);
	// Limiting the prefix to 20 through 32 caps the list at 4096 addresses.
	if (subNetAsInt < 20 || subNetAsInt > 32) {
	    throw new NumberFormatException("Illegal range");
	}
	SubMaskAddress subMask = new SubMaskAddress(subNetAsInt);
	parse(startIpAddress, subMask);
    }
    
    private void parse(IpAddress startIpAddress, SubMaskAddress subMask) {
	ipAddresses = new ArrayList<IpAddress>();
	for (IpAddress curAddress = startIpAddress; isOnSameSubNet(startIpAddress, subMask, curAddress); curAddress = new IpAddress(curAddress.getAddressAsLong() + 1)) {
	    ipAddresses.add(curAddress);
	}	    
    }

    public List<IpAddress> getIpAddresses() {
	return ipAddresses;
    }

    public int size() {
	return ipAddresses.size();
    }

    /**
     * Both addresses count as the same subnet when their bitwise AND with the mask gives the same
     * network value.
     */
    private boolean isOnSameSubNet(IpAddress baseAddress, SubMaskAddress subMask, IpAddress address) {
	return (baseAddress.getAddressAsLong() & subMask.getAddressAsLong()) == (address.getAddressAsLong() & subMask.getAddressAsLong());
    }
    
    
    public static void main(String[] args) {
	IpAddressRange ipAddressRange = new IpAddressRange(new IpAddress("172.20.10.10"),new IpAddress("172.20.10.30"));
	new IpAddressRange(new IpAddress("172.20.10.0"),new SubMaskAddress(24));
	new IpAddressRange("172.20.10.50/24");
	new IpAddressRange("127.0.0.1/32");
	System.out.println(ipAddressRange);
    }

    public String toString() {
	if (ipAddresses == null || ipAddresses.size() == 0) {
	    return "Empty range";
	}
	return ipAddresses.get(0).toString() + " - " + ipAddresses.get(ipAddresses.size() - 1).toString() + ", " + ipAddresses.size() + " entries";
    }
}

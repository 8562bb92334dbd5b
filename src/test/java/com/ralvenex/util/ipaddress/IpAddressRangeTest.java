/*
 * Runs IpAddressRange.main with System.out redirected and expects the captured output to be
 * exactly one line describing its first range.
 */
package com.ralvenex.util.ipaddress;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** IpAddressRange's own main, its self-test of the ranges it builds. */
class IpAddressRangeTest {

    @Test
    void mainPrintsItsFirstRange() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            IpAddressRange.main(new String[0]);
        } finally {
            // Restoring System.out in finally keeps later tests' output intact even if main
            // throws.
            System.setOut(out);
        }
        assertEquals("172.20.10.10 - 172.20.10.30, 21 entries", printed.toString().trim());
    }
}

package com.ralvenex.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 as the code calls it, handed on to java.util.Base64. Encoded text never has line breaks.
 * The options of encodeBytes are bit flags: GZIP compresses the bytes before encoding, and
 * decode expands such data again.
 */
public final class Base64 {

    public static final int GZIP = 2;
    public static final int DONT_BREAK_LINES = 8;

    private Base64() {
    }

    public static String encodeBytes(byte[] data) {
        return encodeBytes(data, DONT_BREAK_LINES);
    }

    public static String encodeBytes(byte[] data, int options) {
        // Only the GZIP bit is tested. Other bits, including DONT_BREAK_LINES, change nothing,
        // because the encoder never inserts line breaks.
        if ((options & GZIP) != 0) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                gzip.write(data);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            data = bytes.toByteArray();
        }
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static String encodeString(String text) {
        return encodeBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] decode(String text) {
        // The MIME decoder skips line breaks and any other characters outside the Base64 alphabet,
        // so wrapped input also decodes.
        byte[] data = java.util.Base64.getMimeDecoder().decode(text);
        // Decoded data of at least three bytes that starts with the gzip header 0x1f 0x8b is
        // expanded, whatever options it was encoded with.
        if (data.length > 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
            try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
                return gzip.readAllBytes();
            } catch (IOException e) {
                // not compressed after all: the bytes stand as decoded
            }
        }
        return data;
    }

    public static String decodeToString(String text) {
        return new String(decode(text), StandardCharsets.UTF_8);
    }
}

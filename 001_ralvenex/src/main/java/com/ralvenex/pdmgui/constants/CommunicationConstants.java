/*
 * Holds the text encoding and an XML declaration that embeds it.
 */
package com.ralvenex.pdmgui.constants;

public final class CommunicationConstants {
    public static String CHARACTER_ENCODING = "UTF-8";
    public static String XML_HEADER = "<?xml version=\"1.0\" encoding=\"" + CHARACTER_ENCODING + "\"?>";
}

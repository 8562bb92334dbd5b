package com.ralvenex.pdmgui.presentation;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Used to limit the input only to numbers. Can be used for decimal and
 * hexadecimal fields
 */
public class PdmNumberFieldLimiter extends PlainDocument {

    private static final long serialVersionUID = 1130044042751690624L;

    /**
     * Maximum length for the inserted string
     */
    private long maxChar;

    private int radix;

    /**
     * Radix 10 allows decimal digits only and radix 16 allows hexadecimal digits.
     */
    public PdmNumberFieldLimiter(long maxChar, int radix) {
        this(maxChar);
        this.radix = radix;
    }

    /**
     * Create a limiter for the entered nr of digits
     * 
     * @param maxChar
     *            maximum number of digits that this field can include.
     */
    public PdmNumberFieldLimiter(long maxChar) {
        this.maxChar = maxChar;
        this.radix = 10;
    }

    /**
     * Insert a String Only permits to insert String if the result of the
     * concatenation of the contains of text parameter is equal or below the
     * maximum number of digits allowed. In the same time, the string to insert
     * must be a numeric if the {@link #radix} is 10, a hexadecimal if {@link #radix} is 16
     * .
     * 
     * @param offset
     *            nr of char that represents the distance between the beginning
     *            of the string and the character to insert
     * @param text
     *            the string that user wants to insert
     * @param attributes
     *            attributes associated with the text
     */
    @Override
    public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {

        /* Check the content's length. Do not insert if user reached max */
        if (text != null && maxChar > 0 && (getLength() + text.length()) > maxChar) {
            return;
        }

        // The inserted piece, not the whole text, is parsed, so digits can be typed one at a time.
        // A leading sign passes the parse, and a piece too large for an int is rejected even if it
        // fits the length limit. A null text throws NumberFormatException and is rejected here.
        try {
            Integer.parseInt(text, radix);
        } catch (NumberFormatException nfe) {
            return;
        }

        /* not null and only if user has insufficient nr of digits */
        super.insertString(offset, text, attributes);
    }

}

package com.ralvenex.pdmgui.presentation;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Used to limit the length of the input to a Text Field.
 */
public class PdmTextFieldLimiter extends PlainDocument {

    private static final long serialVersionUID = 1130044042751690624L;

    /**
     * Maximum length for the inserted string
     */
    private long maxChar;
    
    /**
     * Create a limiter for the entered nr of characters
     * 
     * @param maxChar
     *            maximum number of characters that this field can include.
     */
    public PdmTextFieldLimiter(long maxChar) {
        this.maxChar = maxChar;
    }

    /**
     * Insert a String Only permits to insert String if the result of the
     * concatenation of the contains of text parameter is equal or below the
     * maximum number of characters allowed.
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

        /* only if user has insufficient nr of characters */
        super.insertString(offset, text, attributes);
    }

}

/*
 * Converts a cell value to the text that table filtering compares.
 */
package com.ralvenex.gui;

public interface ColumnStringRenderer {

    public String render(Object o);
}

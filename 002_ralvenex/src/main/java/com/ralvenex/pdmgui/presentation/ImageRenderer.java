/*
 * Renders table cells by looking up each cell value among registered keys and showing that key's
 * text, optional icon, italic style and colour. The three lists are kept index-aligned: every add
 * call appends one entry to each, so a key's icon and text sit at the key's own index. A single
 * component instance is configured and returned for each cell.
 */
package com.ralvenex.pdmgui.presentation;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * This class implements a cell renderer used to display icons and strings in a JTable.
 */
public class ImageRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = -7474282464036647632L;
    /**
     * icons.get(i) and strings.get(i) belong to keys.get(i); appending to one list alone would
     * shift every later pairing.
     */
    private ArrayList<Icon> icons;
    private ArrayList<MyString> strings;
    private ArrayList<Object> keys;

    /**
     * Display text with its italic flag and an optional colour; a null colour keeps the table's
     * foreground.
     */
    private class MyString {
        String string;
        boolean italic;
        Color color;

        MyString(String string, boolean italic) {
            this.string = string;
            this.italic = italic;
            this.color = null;
        }
        
        MyString(String string, boolean italic, Color color) {
            this.string = string;
            this.italic = italic;
            this.color = color;
        }
        
        String GetString() { return string; }
        boolean GetItalic() { return italic; }
        Color GetColor() {return color; }
    }

    /** Constructor. */
    public ImageRenderer() {
        super();
        keys = new ArrayList<Object>();
        icons = new ArrayList<Icon>();
        strings = new ArrayList<MyString>(); 
        setOpaque(true);
    }
    
    /**
     * Without an explicit string, the key's toString becomes the displayed text and no icon is
     * shown.
     */
    public void add(Object key) {
        keys.add(key);
        icons.add(null);
        strings.add(new MyString(key.toString(), false));
    }
    
    public void add(Object key, Icon icon) {
        keys.add(key);
        icons.add(icon);
        strings.add(new MyString(key.toString(), false));
    }
    
    public void add(Object key, Icon icon, String string) {
        keys.add(key);
        icons.add(icon);
        strings.add(new MyString(string, false));
    }
    
    public void add(Object key, Icon icon, String string, boolean italics) {
        keys.add(key);
        icons.add(icon);
        strings.add(new MyString(string, italics));
    }
    
    public void add(Object key, Icon icon, String string, boolean italics, Color color) {
        keys.add(key);
        icons.add(icon);
        strings.add(new MyString(string, italics, color));
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // indexOf compares with equals, so if the same key is added twice the first entry's text
        // and icon are used; for keys A, B, A the third entry is never shown.
        int index = keys.indexOf(value);
        setFont(table.getFont());
        setForeground(table.getForeground());

        if (index >= 0) {
            setText(strings.get(index).GetString());
            // The renderer component is shared by all cells, so font and colour are reset to the
            // table's above before each cell applies its own.
            if (strings.get(index).GetItalic()) {
                setFont(getFont().deriveFont(java.awt.Font.ITALIC)); 
            }
            if (strings.get(index).GetColor() != null) {
                setForeground(strings.get(index).GetColor());
            }
            setIcon(icons.get(index));
        }
        else {
            // Values with no registered key are shown in angle brackets, for example "<7>"; a null
            // value is shown as an empty cell.
            setText(value == null ? "" : "<" + value.toString() + ">");
            setIcon(null);
        }
        return this;
    }
    
    /**
     * This overload takes the text from the caller and uses the key only to pick the icon; unlike
     * the other method it does not reset font or foreground, so those carry over from whichever
     * cell was rendered before.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column, String string) {
        int index = keys.indexOf(value);

        if (index >= 0) {
            setText(string);
            setIcon(icons.get(index));
        }
        else {
        	setText(string);
            setIcon(null);
        }
        return this;
    }
}

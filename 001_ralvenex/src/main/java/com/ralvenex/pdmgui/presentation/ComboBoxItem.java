/*
 * Pairs a value with the text a combo box shows for it: toString returns that text and getData
 * returns the value.
 */
package com.ralvenex.pdmgui.presentation;

public class ComboBoxItem<T> {
    
    private T data;
    private String value;

    public ComboBoxItem(T data) {
        // The display text is taken from data.toString() once, so later changes to data are not
        // shown; null data throws here.
        this(data, data.toString());
    }

    public ComboBoxItem(T data, String displayedValue) {
        this.data = data;
        this.value = displayedValue;
    }

    public T getData() {
        return data;
    }
    
    
    public String toString(){
        return value;
    }
    
}

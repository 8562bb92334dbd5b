/*
 * Combo box whose entries are ComboBoxItem wrappers around a data value with optional text;
 * callers add and select by data value and read back the data of the selected or an indexed entry.
 */
package com.ralvenex.pdmgui.presentation;

import javax.swing.JComboBox;

public class PdmComboBox<T>
    extends JComboBox
{
    /**
     * Generated serialization ID
     */
    private static final long serialVersionUID = -6612709135109154074L;

    /**
     * Routes the plain JComboBox API through add, so entries added this way are wrapped as well.
     */
    @Override
    public void addItem (Object anObject)
    {
        add ((T)anObject);
    }

    public void add (T data, String text)
    {
        add (new ComboBoxItem<T>(data, text));
    }

    public void add (T data)
    {
        add (new ComboBoxItem<T>(data));
    }

    public void add (ComboBoxItem<T> comboBoxItem)
    {
        super.addItem (comboBoxItem);
    }

    @SuppressWarnings("unchecked")
    public T getSelectedItemData ()
    {
        return ((ComboBoxItem<T>) super.getSelectedItem ()).getData ();
    }

    @SuppressWarnings("unchecked")
    public T getItemDataAt (int n)
    {
        // getItemAt yields null for an index out of range, which here becomes null data.
        Object data = super.getItemAt (n);
        
        if (data == null)
        {
            return null;
        }
        return ((ComboBoxItem<T>) data).getData ();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ComboBoxItem<T> getSelectedItem ()
    {
        return (ComboBoxItem<T>) super.getSelectedItem ();
    }

    public void setSelectedItemData (T data)
    {
        // Scans in order and selects the first entry whose data equals the argument; when nothing
        // matches, the selection stays unchanged.
        for (int n = 0; n < getItemCount (); ++n)
        {
            if (getItemDataAt (n).equals (data))
            {
                setSelectedIndex (n);
                break;
            }
        }
    }
}

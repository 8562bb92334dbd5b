/*
 * Table cell renderer that shows each registered value with its own text and icon. Every add call
 * appends to all three parallel lists, so they stay the same length and index i in icons and
 * strings belongs to keys[i]. Lookup finds a value's index with indexOf, which compares by equals.
 */
package com.ralvenex.pdmgui.presentation;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ImageRenderer extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = -7474282464036647632L;

	//~ Instance fields ------------------------------------------------------------------------------------------------

	private ArrayList<Icon> 	icons;
	private ArrayList<String> 	strings;
	private ArrayList<Object> 	keys = new ArrayList<Object>();

	//~ Methods --------------------------------------------------------------------------------------------------------

	public ImageRenderer()
	{
		super();
		icons = new ArrayList<Icon>();
		strings = new ArrayList<String>();
		setOpaque(true);
	}

	
	/**
	 * Uses the key's toString as text and no icon; the key must not be null, since its toString is
	 * called.
	 */
	public void add(Object key)
	{
		keys.add(key);
		icons.add(null);
		strings.add(key.toString());
	}

	
	public void add(Object key, Icon icon)
	{
		keys.add(key);
		icons.add(icon);
		strings.add(key.toString());
	}

	
	public void add(Object key, Icon icon, String string)
	{
		keys.add(key);
		icons.add(icon);
		strings.add(string);
	}
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
	{
		// When a key was added twice, the first registration wins.
		int iPos = keys.indexOf(value);

		if (iPos >= 0)
		{
			setText(strings.get(iPos));
			setIcon(icons.get(iPos));
		}
		else
		{
			// Unregistered values are shown in angle brackets with no icon; a null value here
			// is shown as an empty cell.
			setText( value == null ? "" : "<" + value.toString() + ">" );
			setIcon( null );
		}

		// The same component is reconfigured and returned for every cell.
		return this;
	}
}

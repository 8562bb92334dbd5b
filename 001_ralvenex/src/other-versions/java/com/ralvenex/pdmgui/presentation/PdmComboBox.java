package com.ralvenex.pdmgui.presentation;

import javax.swing.JComboBox;

/**
 * The PDM application needs a combo box where the items have data 
 * and a name string. The combo box should display the name string and store
 * the data. 
 * <p>
 * This class adds a more type safe set of methods to the native Java swing JComboBox.  
 *
 * @param <T> the type which is returned when invoking {@link #getSelectedItemData()}
 */
public class PdmComboBox<T> extends JComboBox {
	private static final long serialVersionUID = -6612709135109154074L;

	/**
	 * Add a new Object to the combo box
	 * 
	 * @param data	data of the object
	 * @param name	name of the object
	 */
	public void add(T data, String name) {
		// Each item pairs its data with a display name; the combo box shows the name.
		add(new ComboBoxItem<T>(data, name));
	}

	/**
	 * Add a new Object to the combo box
	 * 
	 * @param data data of the object 
	 */
	public void add(T data) {
		add(new ComboBoxItem<T>(data));
	}

	/**
	 * Add a new combo box item to the combo box
	 * 
	 * @param item the item to add to the combo box
	 */
	public void add(ComboBoxItem<T> item) {
		super.addItem(item);
	}

	/**
	 * Get the data (see {@link ComboBoxItem#getData()}) of the object that is selected in the combo box.
	 * 
	 * @return the data of the selected item
	 */
	@SuppressWarnings("unchecked")
	public T getSelectedItemData() {
		// Throws NullPointerException when nothing is selected, and ClassCastException if an item
		// other than a ComboBoxItem was added through the inherited JComboBox methods.
		return ((ComboBoxItem<T>)super.getSelectedItem()).getData();
	}

	/**
	 * Get the item data for a certain index
	 * 
	 * @param idx	index for which the data should be returned
	 * @return the data of the item at the index
	 */
	@SuppressWarnings("unchecked")
	public T getItemDataAt(int idx) {
		return ((ComboBoxItem<T>)super.getItemAt(idx)).getData();
	}

	/**
	 * Get the selected combo box item
	 * 
	 * @return the selected item in the combo box
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ComboBoxItem<T> getSelectedItem() {
		return (ComboBoxItem<T>) super.getSelectedItem();
	}
	
	/**
	 * Make the item associated with the indicated data be the one selected in the combo box
	 * 
	 * @param data		data to select
	 */
	public void setSelectedItemData(T data) {
		for (int i=0; i< getItemCount(); ++i) {
			// Calls equals on each item's data, so an item holding null data throws here. The
			// first match wins when data repeats; if none matches, the selection is left
			// unchanged.
			if(getItemDataAt(i).equals(data)) {
				setSelectedIndex(i);
				break;
			}
		}
	}
}

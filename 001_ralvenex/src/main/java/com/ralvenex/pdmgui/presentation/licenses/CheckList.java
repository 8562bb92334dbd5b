package com.ralvenex.pdmgui.presentation.licenses;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

/**
 * This class displays a list of objects with check boxes. The user can then toggle check boxes on/off in order to select one or more
 * items from the list
 *
 * @param <T>	The type of object to display in this check list
 */
public class CheckList<T> extends JList
{
	private static final long serialVersionUID = 1357292958971369785L;

	/**
	 * Create an empty check list
	 */
	public CheckList()
	{
		init();
	}

	/**
	 * Create a check list with the specified data
	 * @param data	Objects to display in the check list
	 */
	public CheckList(T[] data)
	{
		// Data is set before init(), so the minimum size taken in init() is based on the filled
		// list.
		setData(data);

		init();
	}

	/**
	 * Set the data displayed in this check list
	 * @param data	Objects to display in the check list
	 */
	public void setData(T[] data)
	{
		//Prevent selection events from being raised while updating the data
		setValueIsAdjusting(true);

		//Get the items currently selected
		List<T> selectedObjects = getSelectedObjects();

		//Set the data of the list
		super.setListData(convertListDataToObjects(data));

		//Set the items which should be selected
		setSelectedObjects(selectedObjects);

		//Allow selection events again
		setValueIsAdjusting(false);

		//Make sure the internals of the list knows we are changed
		validate();
	}

	//Initialize the check list
	private void init()
	{
		// Takes the preferred size at this moment, which depends on whether data was already set.
		setMinimumSize(getPreferredSize());

		//Set the renderer responsible for displaying the check list
		setCellRenderer(new CheckListRenderer<T>());
		// Single selection limits the built-in highlight; which items are checked is tracked
		// separately.
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		//Remove all current mouse listeners
		MouseListener[] mouseListeners = getMouseListeners();
		// Removes the default listeners so a click toggles the check box rather than changing the
		// Swing selection.
		for (MouseListener mouseListener : mouseListeners)	removeMouseListener(mouseListener);

		//Add our own mouse listener in order to pick up check box clicks from the user
		addMouseListener(new CheckListMouseListener());
	}

	/**
	 * Return a list with the objects currently selected in the check list
	 * @return	The objects currently checked
	 */
	public List<T> getSelectedObjects()
	{
		// Walks the model and returns the items whose flag is set, in model order; an empty list
		// means nothing is checked.
		List<T> list = new ArrayList<T>();

		for (int i = 0; i < getModel().getSize(); i++)	//Go through all the check list items
		{
			@SuppressWarnings("unchecked")
			CheckListItem<T> checkItem = (CheckListItem<T>) getModel().getElementAt(i);

			if (checkItem.isSelected())	//See if the current item is selected
				list.add(checkItem.getItem());
		}

		return list;
	}

	/**
	 * Set the objects which should be checked in the check list
	 * @param objects	Objects to select
	 */
	public void setSelectedObjects(List<T> objects)
	{
		for (int i = 0; i < getModel().getSize(); i++)	//Go through all the check list items
		{
			@SuppressWarnings("unchecked")
			CheckListItem<T> checkItem = (CheckListItem<T>) getModel().getElementAt(i);

			// Only sets flags and never clears them, so items already checked stay checked.
			// Matching uses equals on the wrapped item.
			if (objects.contains(checkItem.getItem()))
				checkItem.setSelected(true);
		}

		repaint();

		// On an empty model the range is 0 to -1.
		fireSelectionValueChanged(0, getModel().getSize() - 1, getValueIsAdjusting());	//Make sure we get a list selection event
	}

	/**
	 * Unchecks all items in the list
	 */
	@Override
	public void clearSelection()
	{
		for (int i = 0; i < getModel().getSize(); i++)	//Go through all the check list items
		{
			// Resets every flag, then fires one event over the whole range so listeners see the
			// change.
			CheckListItem<?> checkItem = (CheckListItem<?>) getModel().getElementAt(i);

			checkItem.setSelected(false);
		}

		repaint();

		fireSelectionValueChanged(0, getModel().getSize() - 1, getValueIsAdjusting());	//Make sure we get a list selection event
	}

	/**
	 * Return the indices of the items currently checked, or an empty array of no items are checked
	 */
	@Override
	public int[] getSelectedIndices()
	{
		List<Integer> list = new ArrayList<Integer>();

		for (int i = 0; i < getModel().getSize(); i++)	//Go through all the check list items
		{
			CheckListItem<?> checkItem = (CheckListItem<?>) getModel().getElementAt(i);

			if (checkItem.isSelected())	//See if the current item is selected
				list.add(i);
		}

		// Copies the boxed indices into the int array the JList signature requires.
		int[] result = new int[list.size()];
		for (int i = 0; i < list.size(); i++) result[i] = list.get(i);

		return result;
	}

	//Convert an array of generic data into objects of the inner class named CheckListItem
	private Object[] convertListDataToObjects(T[] data)
	{
		// A null data array throws here; a null element fails in CheckListItem, which calls
		// toString on it.
		Object[] result = new Object[data.length];

		for (int i = 0; i < data.length; i++)	//Go through all the data objects
			result[i] = new CheckListItem<T>(data[i]);

		return result;
	}

	// ---------------------------------------------------- PRIVATE INNER CLASSES ---------------------------------------------------

	//This class holds one item in the check list
	private static class CheckListItem<T>
	{
		private T		item;		//The item to include in the check list
		private String	label;		//The label of the item
		private boolean	isSelected = false;	//Whether this item is selected or not

		public CheckListItem(T checkBoxItem)
		{
			item = checkBoxItem;

			// The label is taken once at creation, so later changes to the item's toString are not
			// shown.
			label = checkBoxItem.toString();
		}

		public T getItem()
		{
			return item;
		}

		public boolean isSelected()
		{
			return isSelected;
		}

		public void setSelected(boolean newIsSelected)
		{
			isSelected = newIsSelected;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

   	/**
   	 * This class is responsible for rendering one item in the check list. It is essentially a check box
   	 *
   	 * @param<T>	Generic type of object displayed
   	 */
   	private static class CheckListRenderer<T> extends JCheckBox implements ListCellRenderer
	{
		private static final long serialVersionUID = 8199629029479398937L;

		//Return a renderer handling one item in the check list
   		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
   			setEnabled(list.isEnabled());
   			// The check mark comes from the item flag; the isSelected parameter from JList is
   			// ignored.
   			setSelected(((CheckListItem<?>) value).isSelected());
   			setFont(list.getFont());
   			setBackground(list.getBackground());
   			setForeground(list.getForeground());
   			setText(value.toString());
   			return this;
		}
	}

	//This listener handles updates to the items that are checked or not
	private class CheckListMouseListener extends MouseAdapter
	{
		//Set a new item checked (or the opposite)
		@Override
		public void mousePressed(MouseEvent e)
		{
			// The source is the list this listener was added to in init().
			@SuppressWarnings("unchecked")
			CheckList<T> list = (CheckList<T>) e.getSource();

			//Get the index at the mouse position
			int index = list.locationToIndex(e.getPoint());
			// locationToIndex returns -1 on an empty list. A click below the last item can still
			// return the last index and toggle it.
			if (index < 0) return;	//No item at the mouse position (empty list)

			//Get the check list item for that point
			CheckListItem<?> item = (CheckListItem<?>) list.getModel().getElementAt(index);

			//Invert the selection
			item.setSelected(!item.isSelected());

			// Repaints only the clicked cell, because only its flag changed.
			list.repaint(list.getCellBounds(index, index));

			// Raises a selection event so listeners can react to the toggled item.
			fireSelectionValueChanged(index, index, getValueIsAdjusting());	//Make sure we cause a selection event, as we use the actual selection
		}
	}
}

package com.ralvenex.pdmgui.presentation.filehandling;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.gui.GrayWhiteTable;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.presentation.ImportListenerThread;
import com.ralvenex.pdmgui.presentation.PdmTableModel;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableRowSorter;

/**
 * Abstract class that supports the import, delete and cancel operation for a
 * table with two buttons.
 */
public abstract class FileHandlerPanel<T> extends JPanel {

	private static final long serialVersionUID = -4741201839011886214L;

	private FocusTraversal focusTraversal;

	/**
	 * Rows shown in the table may be sorted, so view indexes must be converted through the sorter
	 * before reaching the model.
	 */
	private GrayWhiteTable table = null;
	private PdmTableModel<T> tableModel = null;

	private JButton importButton = null;
	private JButton deleteButton = null;
	private JButton cancelButton = null;

	// Next free row in the button column
	private int buttonCount;

	/**
	 * Creates a new instance of FileHandlerPanel.
	 * 
	 * @param tableModel
	 *            The PdmTableModel
	 */
	protected FileHandlerPanel(final PdmTableModel<T> tableModel) {
		// The model must be set before build(), which creates the table from it.
		this.tableModel = tableModel;

		build(true);
	}

	/**
	 * Creates a new instance of FileHandlerPanel.
	 * 
	 * @param tableModel
	 *            The PdmTableModel
	 * @param addButton
	 *            true to show the import button, false to show the cancel button
	 */
	protected FileHandlerPanel(final PdmTableModel<T> tableModel, final boolean addButton) {
		this.tableModel = tableModel;

		build(addButton);
	}

	/**
	 * Issues the methods required to add a file.
	 * 
	 * @return Transaction containing the data
	 */
	protected abstract Transaction<File[]> addItems();

	/**
	 * Issues the methods required to delete a file.
	 * 
	 * @param item
	 *            Item that is to be deleted
	 * @return The reply data
	 */
	protected abstract Transaction<Object> deleteItem(T item);

	/**
	 * Issues the methods required to cancel an item.
	 * 
	 * @param obj
	 *            Item that is to be canceled
	 * @return The reply data
	 */
	protected Transaction<Object> cancelItem(T obj) {
		// Default returns null; callers ignore the result, so subclasses without cancel support
		// need no override.
		return null;
	}

	/**
	 * Returns the Items
	 * 
	 * @return Items
	 */
	protected abstract T[] getItems();

	/**
	 * Indicator if delete button shall be enabled
	 * 
	 * @param item
	 *            The item that is about to be deleted
	 * @return false if it is not possible to delete
	 */
	protected abstract boolean canDeleteItem(T item);

	/**
	 * Indicator if cancel button shall be enabled
	 * 
	 * @param item
	 *            The item that is about to be canceled
	 * @return false if it is not possible to cancel
	 */
	protected boolean canCancelItem(T item) {
		// Default keeps the cancel button disabled for every selection.
		return false;
	}

	protected PdmTableModel<T> getTableModel() {
		return tableModel;
	}

	/**
	 * Returns the object at the specified row.
	 * 
	 * @param row
	 *            The row index in the view
	 * @return The object at the specified row.
	 */
	protected T getObjectAtRow(int row) {
		// Converts a view index to a model index; fails with IndexOutOfBoundsException when the
		// row has left the model, which getSelectedRows relies on.
		int model_row = getTableSorter().convertRowIndexToModel(row);
		return this.tableModel.getObjectAtRow(model_row);
	}

	/*
	 * Returns the row that contains the specified object, a negative value if
	 * the object is not in the model, or -1 if the object exists in the model
	 * but not the view.
	 */
	protected int getRowForObject(Object obj) {
		int model_row = tableModel.getRowForObject(obj);
		// Negative means not in the model and is passed through unchanged.
		if (model_row < 0) return model_row;
		return getTableSorter().convertRowIndexToView(model_row);
	}

	protected void setColumnComparator(int column, Comparator<?> comparator) {
		getTableSorter().setComparator(column, comparator);
	}

	protected GrayWhiteTable getTable() {
		return table;
	}

	private TableRowSorter<?> getTableSorter() {
		return this.table.getTableSorter();
	}

	protected JButton getImportButton() {
		return importButton;
	}

	protected JButton getDeleteButton() {
		return deleteButton;
	}

	/**
	 * Build GUI details.
	 */
	private void build(final boolean addButton) {
		setLayout(new GridBagLayout());

		// The table that will show the files
		this.table = new GrayWhiteTable(this.tableModel);
		table.setGridColor(table.getBackground());

		// Enable the delete and cancel buttons according to the selection
		ListSelectionListener selectionListener = new ListSelectionListener() {
			public void valueChanged(final ListSelectionEvent e) {
				// Both buttons start enabled and are disabled if any selected item does not allow
				// the action; an empty selection disables both.
				boolean delete = true;
				boolean cancel = true;
				String toolTip = null;

				if (getSelectedRows().size() == 0) {
					delete = false;
					cancel = false;
				} else {
					for (T itemToCheck : getSelectedRows()) {
						if (!canDeleteItem(itemToCheck)) {
							delete = false;
							// The tooltip explains why delete is disabled; it is cleared again
							// when every selected item can be deleted.
							toolTip = Translator.translateHelptext(TranslationId.FILE_HNDL_PNL_DELETE);
						}
						if (!canCancelItem(itemToCheck)) cancel = false;
					}
				}
				deleteButton.setEnabled(delete);
				deleteButton.setToolTipText(toolTip);
				cancelButton.setEnabled(cancel);
			}
		};
		table.getSelectionModel().addListSelectionListener(selectionListener);

		// When the table data is updated the button states must be recalculated
		TableModelListener tableModelListener = new TableModelListener() {
			public void tableChanged(final TableModelEvent e) {
				// Only UPDATE events recompute the buttons, because the content of selected rows
				// can change without the selection changing.
				if (e.getType() == TableModelEvent.UPDATE) {

					boolean delete = true;
					boolean cancel = true;

					if (getSelectedRows().size() == 0) {
						delete = false;
						cancel = false;
					} else {
						for (T itemToCheck : getSelectedRows()) {
							if (!canCancelItem(itemToCheck)) cancel = false;
							if (!canDeleteItem(itemToCheck)) delete = false;
						}
					}

					deleteButton.setEnabled(delete);
					cancelButton.setEnabled(cancel);
				}
			}
		};
		// Listens on the table's model so edits to existing rows refresh the button states.
		table.getModel().addTableModelListener(tableModelListener);

		// Add a scroll pane to the table
		JScrollPane softwareTableScrollPane = new PdmTableScrollPane(table);
		softwareTableScrollPane.setPreferredSize(new Dimension(500, 400));

		table.addKeyListener(new KeyListener() {
			public void keyPressed(final KeyEvent pressedKey) {
				// The Delete key follows the same confirm and delete path as the delete button.
				if (pressedKey.getKeyCode() == KeyEvent.VK_DELETE) {
					deleteItems();
				}
			}

			public void keyReleased(final KeyEvent key) {
			}

			public void keyTyped(final KeyEvent key) {
			}
		});

		// The table takes all spare space; the buttons stack in column 1 from the top.
		add(softwareTableScrollPane, new GridBagConstraints(0, 0, 1, 0, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(8, 8, 8, 0), 0, 0));

		buttonCount = 0;
		ButtonListener buttonListener = new ButtonListener();

		// Add the import button
		String n = Translator.translate(TranslationId.FILE_HNDL_PNL_ADD);
		// The import button is always created and placed in focus order, even when it is not added
		// to the panel.
		importButton = new JButton(n);

		importButton.setMnemonic(KeyEvent.VK_A);
		importButton.addActionListener(buttonListener);
		// Either the import or the cancel button is shown, never both; buttonCount only advances
		// for buttons actually added.
		if (addButton) add(importButton, new GridBagConstraints(1, buttonCount++, 1, 1, 0, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(10, 8, 0, 8), 0, 0));

		// Add the delete button
		n = Translator.translate(TranslationId.FILE_HNDL_PNL_DELETE);
		deleteButton = new JButton(n);

		deleteButton.setMnemonic(KeyEvent.VK_D);
		deleteButton.addActionListener(buttonListener);
		// Starts disabled until a selection enables it.
		deleteButton.setEnabled(false);

		add(deleteButton, new GridBagConstraints(1, buttonCount++, 1, 1, 0, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(10, 8, 8, 8), 0, 0));

		// Add the cancel button
		n = Translator.translate(TranslationId.FILE_HNDL_PNL_CANCEL);
		cancelButton = new JButton(n);

		cancelButton.setMnemonic(KeyEvent.VK_C);
		cancelButton.addActionListener(buttonListener);
		cancelButton.setEnabled(false);
		if (!addButton) add(cancelButton, new GridBagConstraints(1, buttonCount++, 1, 1, 0, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(10, 8, 8, 8), 0, 0));

		// Prepare focus traversal
		focusTraversal = new FocusTraversal();
		focusTraversal.addNextComponent(table);
		focusTraversal.addNextComponent(importButton);
		focusTraversal.addNextComponent(deleteButton);
	}

	protected ArrayList<T> getSelectedRows() {
		// get the selected rows
		int[] rows = getTable().getSelectedRows();
		ArrayList<T> objs = new ArrayList<T>(rows.length);

		// Selected view rows that no longer map to the model are skipped rather than failing.
		for (int row : rows) {
			try {
				objs.add(getObjectAtRow(row));
			} catch (IndexOutOfBoundsException e) {
				// rows no longer in the model are skipped
			}
		}

		return objs;
	}

	protected boolean containsDeletable() {
		boolean deletable = false;

		for (T objToCheck : getSelectedRows()) {
			if (canDeleteItem(objToCheck)) {
				deletable = true;
			}
		}

		return deletable;
	}

	/**
	 * Issues the methods required to delete a file.
	 */
	protected void deleteItems() {
		// The confirmation appears only if at least one selected item can be deleted; items that
		// cannot are skipped silently afterwards.
		if (containsDeletable() && JOptionPane.showConfirmDialog(FileHandlerPanel.this, Translator
				.translate(TranslationId.FILE_HNDL_PNL_DEL_ITEMS_MSG), Translator
				.translate(TranslationId.FILE_HNDL_PNL_DEL_ITEMS_TITLE), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {

			// The selection is read again after the confirmation box closes.
			for (T item : getSelectedRows()) {
				if (!canDeleteItem(item)) continue;

				Transaction<Object> deleteTrans = deleteItem(item);

				// A null transaction from a subclass means there is nothing to report.
				if (deleteTrans != null) {
					String errorText = Translator.translate(TranslationId.FILE_HNDL_PNL_DEL_ITEMS_ERROR);
					Tools.handleTransaction(deleteTrans, FileHandlerPanel.this, errorText);
				}

			}

		}
	}

	protected void cancelItems() {
		for (T item : getSelectedRows()) {
			if (!canCancelItem(item)) continue;

			// The returned transaction is not checked, so cancel errors are not shown here.
			cancelItem(item);
		}
	}

	protected void modelUpdated() {
		// leave the rest to the view table
		this.tableModel.fireTableDataChanged();
	}

	/**
	 * Class that handles all actions for the main dialog buttons.
	 */
	private class ButtonListener implements ActionListener {

		// React on button presses
		public void actionPerformed(final ActionEvent e) {
			if (e.getSource() == importButton) {
				Transaction<File[]> trans = addItems();
				File files[] = trans.getData();
				// A null file list means the user picked no files, so no import listener is
				// attached.
				if (files == null) {
					return;
				}
				trans.addListener(new ImportListenerThread(FileHandlerPanel.this));
			} else if (e.getSource() == deleteButton) {
				deleteItems();
			} else if (e.getSource() == cancelButton) {
				cancelItems();
			}
		}

	}

	// ************************************************************
	// * Public methods *
	// ************************************************************

	/**
	 * Returns an instance of the FocusTraversal containing the most relevant
	 * components in the subpanel.
	 * 
	 * @return an instance of the FocusTraversal
	 */
	public FocusTraversal getFocusTraversal() {
		return focusTraversal;
	}

	public void addButton(JButton button) {
		// Extra buttons are placed below the built-in ones in the button column, in the order
		// added.
		add(button, new GridBagConstraints(1, buttonCount++, 1, 1, 0, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(10, 8, 8, 8), 0, 0));
	}

}

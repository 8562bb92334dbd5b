package com.ralvenex.pdmgui.model;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.presentation.PdmTableModel;

/**
 * Keeps a table model in step with a manager. A Change object updates a single row; anything else
 * reloads every item.
 */
public class PdmManagerListener<T> implements ModelObjectListener {

    private PdmTableModel<T> tableModel;
    private PdmManager<T> manager;

    public PdmManagerListener(PdmTableModel<T> tableModel,
                              PdmManager<T> model) {
        this.tableModel = tableModel;
        this.manager = model;

    }

    public void modelObjectChanged(ModelObject model,
                                   Object oldItem,
                                   Object newItem) {
        if (oldItem == null && newItem == null) {
            // We did not get the item change as object. Force fully update all items.
            tableModel.setItems(manager.getItems());
        }
        else
        {
            // We have an eye on the change here.
            if (newItem instanceof Change)
            {
                // Unchecked cast: oldItem is taken to be the changed item of type T.
                tableModel.updateItem((T) oldItem, (Change)newItem);
            }
            else {
                // nothing known here, so we reset the full list of items...
                tableModel.setItems(manager.getItems());
            }
        }
    }
}

package com.ralvenex.pdmgui.presentation;

import com.ralvenex.pdmgui.settings.Config;

import java.awt.Font;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * <P>
 * Abstract base class for main window panels in PDM.
 * </P>
 */
abstract public class PdmMainPanel {

    /**
     * List of ListSelectionListeners currently listening to us.
     */
    private ArrayList<ListSelectionListener> listSelectionListeners = new ArrayList<ListSelectionListener>();

    protected PdmMainPanel() {
    }

    /**
     * Returns underlying table.
     *
     * @return JTable.
     */
    abstract protected JTable getTable();

    /**
     * Returns menu for panel.
     *
     * @return JMenu.
     */
    abstract public JMenu getMenu();

    /**
     * Returns the panel that should be added.
     *
     * @return JPanel.
     */
    abstract public JPanel getPanel();

    /**
     * Enables or disables panel.
     *
     * @param enabled
     */
    abstract public void setEnabled(boolean enabled);

    /**
     * Enables or disables menu.
     *
     * @param enabled
     */
    abstract public void enableMenu(boolean enabled);

    /**
     * Register list selection listener.
     *
     * @param l
     *            ListSelectionListener
     */
    public final void addListSelectionListener(ListSelectionListener l) {
        // Every access to the listener list goes through its own monitor, so registering and
        // firing from different threads cannot corrupt it.
        synchronized (listSelectionListeners) {
            listSelectionListeners.add(l);
        }
    }

    /**
     * Unregister list selection listener.
     *
     * @param l
     *            ListSelectionListener
     */
    public final void removeListSelectionListener(ListSelectionListener l) {
        synchronized (listSelectionListeners) {
            listSelectionListeners.remove(l);
        }
    }

    /**
     * Fire list selection changed event to all registered listeners.
     */
    protected final void fireListSelectionChanged() {
        synchronized (listSelectionListeners) {
            for (ListSelectionListener l : listSelectionListeners) {
                // A new event is made for each listener. The indices -1,-1 mean no specific range;
                // listeners must read the selection from the table. Listeners run while the lock
                // is held.
                l.valueChanged(new ListSelectionEvent(getTable(), -1, -1, false));
            }
        }
    }

    /**
     * Gives a menu item bold style.
     *
     * @param item
     *            Menu.
     */
    protected void setBoldMenuItem(AbstractButton item) {
        Font old = item.getFont();
        // OR-ing in BOLD keeps an existing italic style.
        Font newFont = new Font(old.getName(), old.getStyle() | Font.BOLD, old.getSize());
        item.setFont(newFont);
    }

    /**
     * Returns number of selected rows.
     *
     * @return int
     */
    public int getSelectedRowCount() {
        return getTable().getSelectedRowCount();
    }

    protected void setEnabled(AbstractButton item, boolean enabled, String toolTipText) {
        if (enabled) {
            // The tooltip is shown only while the item is disabled, to explain why.
            item.setToolTipText(null);
        } else {
            item.setToolTipText(toolTipText);
        }
        item.setEnabled(enabled);
    }

    protected void debugEnable(AbstractButton btn, String itemName, boolean enabled) {
        boolean itemSelected = (getTable().getSelectedRowCount() > 0) ? true : false;

        // In debug mode, an item that would be disabled while rows are selected is still enabled,
        // and its label is marked.
        if (enabled || !itemSelected || !Config.isDebug()) {
            btn.setText(itemName);
            btn.setEnabled(enabled);
        } else {
            btn.setText(itemName + " (Debug enabled)");
            btn.setEnabled(true);
        }
    }

    protected void debugVisible(AbstractButton btn, boolean visible) {
        String id = " (Debug visible)";
        String itemName = btn.getText();

        if (visible || !Config.isDebug()) {
            btn.setText(itemName);
            btn.setVisible(visible);
        } else {
            // The marker check keeps repeated calls from appending the suffix more than once. The
            // non-debug path keeps the text as it is and does not strip a suffix added earlier.
            if (btn.getText().indexOf(id) < 0) {
                btn.setText(itemName + id);
            }
            btn.setVisible(true);
        }
    }
}

/*
 * Base for a main-window panel that supplies a table, a menu and a panel through abstract getters
 * and tells registered listeners when they should read the table selection again. Subclasses call
 * fireListSelectionChanged, and each listener then gets an event whose source is the table. The
 * helpers set button state: setEnabled pairs a disabled button with a tooltip, while debugEnable
 * and debugVisible keep disabled or hidden buttons usable and label them when Config reports debug
 * mode.
 */
package com.ralvenex.pdmgui.presentation;

import com.ralvenex.pdmgui.settings.Config;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Abstract main panel providing a table, a menu and list selection notification.
 */
public abstract class PdmMainPanel {
    /**
     * Guarded by synchronizing on the list itself. The lock is held for a whole fire loop, so adds
     * and removes from other threads wait until every listener has run.
     */
    private ArrayList<ListSelectionListener> listSelectionListeners;

    protected PdmMainPanel() {
        listSelectionListeners = new ArrayList<>();
    }

    protected abstract JTable getTable();

    public abstract JMenu getMenu();

    public abstract JPanel getPanel();

    public abstract void setEnabled(boolean enabled);

    public abstract void enableMenu(boolean enabled);

    public final void addListSelectionListener(ListSelectionListener listener) {
        synchronized (listSelectionListeners) {
            listSelectionListeners.add(listener);
        }
    }

    public final void removeListSelectionListener(ListSelectionListener listener) {
        synchronized (listSelectionListeners) {
            listSelectionListeners.remove(listener);
        }
    }

    protected final void fireListSelectionChanged() {
        synchronized (listSelectionListeners) {
            Iterator<ListSelectionListener> iterator = listSelectionListeners.iterator();
            while (iterator.hasNext()) {
                ListSelectionListener listener = iterator.next();
                // One event per listener with index range -1..-1 and isAdjusting false; listeners
                // should re-read the selection from the table.
                listener.valueChanged(new ListSelectionEvent(getTable(), -1, -1, false));
            }
        }
    }

    public int getSelectedRowCount() {
        return getTable().getSelectedRowCount();
    }

    /**
     * The tooltip is shown only while the button is disabled and is cleared when the button is
     * enabled.
     */
    protected void setEnabled(AbstractButton button, boolean enabled, String tooltip) {
        if (enabled) {
            button.setToolTipText(null);
        } else {
            button.setToolTipText(tooltip);
        }
        button.setEnabled(enabled);
    }

    protected void debugEnable(AbstractButton button, String text, boolean enable) {
        boolean rowSelected = getTable().getSelectedRowCount() > 0;
        // For example, with enable false, two rows selected and debug mode on, the button stays
        // enabled and shows the suffix. The text is rebuilt from the base label on every call, so
        // the suffix never piles up.
        if (!enable && rowSelected && Config.isDebug()) {
            button.setText(text + " (Debug enabled)");
            button.setText(text + " (Debug enabled)");
            button.setEnabled(true);
            button.setEnabled(true);
        } else {
            button.setText(text);
            button.setText(text);
            button.setEnabled(enable);
            button.setEnabled(enable);
        }
    }

    protected void debugVisible(AbstractButton button, String text, boolean visible) {
        // Works like debugEnable but does not depend on the selection: in debug mode a button that
        // should be hidden is shown and labelled.
        if (!visible && Config.isDebug()) {
            button.setText(text + " (Debug visible)");
            button.setText(text + " (Debug visible)");
            button.setVisible(true);
            button.setVisible(true);
        } else {
            button.setText(text);
            button.setText(text);
            button.setVisible(visible);
            button.setVisible(visible);
        }
    }
}

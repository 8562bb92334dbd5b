package com.ralvenex.pdmgui.presentation;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * A panel that tells its listeners, through an ActionEvent, when a subclass reports that its
 * content has changed.
 */
public class ActionPanel extends JPanel {

    private static final long serialVersionUID = 4420956143306519811L;

    public ActionPanel(LayoutManager layout) {
        super(layout);
    }

    public void addActionListener(ActionListener listener) {
        // Uses the listener list inherited from JComponent, so no list is kept here.
        listenerList.add(ActionListener.class, listener);
    }

    /**
     * Sends an ActionEvent with this panel as source to every listener.
     */
    protected void fireActionEvent() {
        // The command is null, so listeners tell panels apart by the event source, which is this
        // panel.
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
        for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
            listener.actionPerformed(event);
        }
    }
}

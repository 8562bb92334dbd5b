/*
 * Draws a JLabel as a blue, underlined hyperlink with a hand cursor, and turns a mouse click into
 * an ActionEvent whose command is the plain text, sent to the listeners registered through
 * addActionListener.
 */
package com.ralvenex.pdmgui.presentation;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * A label drawn as a hyperlink. A click on the enabled label fires an ActionEvent with the text
 * as command to every registered listener.
 */
public class LinkLabel extends JLabel {

    private static final long serialVersionUID = -3307125370493478426L;

    /**
     * The plain text is kept apart because the label's own text is wrapped in HTML for the
     * underline.
     */
    private final String text;

    public LinkLabel(String text) {
        super("<html><u>" + text + "</u></html>");
        this.text = text;
        setForeground(Color.BLUE);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicks on a disabled label are ignored.
                if (isEnabled()) {
                    ActionEvent event = new ActionEvent(LinkLabel.this, ActionEvent.ACTION_PERFORMED, LinkLabel.this.text);
                    // Listeners are stored in the listener list that JComponent provides, under
                    // the ActionListener type.
                    for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
                        listener.actionPerformed(event);
                    }
                }
            }
        });
    }

    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }
}

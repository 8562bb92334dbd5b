package com.ralvenex.pdmgui.presentation;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Scroll pane for the PDM tables. The viewport takes the table's background, so the area below
 * the last row looks like part of the table rather than a grey gap.
 */
public class PdmTableScrollPane extends JScrollPane {

    private static final long serialVersionUID = 2817340561187360225L;

    public PdmTableScrollPane(JTable table) {
        super(table);
        getViewport().setBackground(table.getBackground());
    }
}

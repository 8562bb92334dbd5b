/*
 * Renders a table cell holding a Vsim either as a status image or as a progress bar, chosen by the
 * Vsim's status. The constructor registers every Status value with one shared ImageRenderer. Each
 * call to getTableCellRendererComponent either passes the cell to that renderer or returns the
 * single progress bar after updating it for this row.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.Vsim.Status;
import com.ralvenex.pdmgui.presentation.ImageRenderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class VsimStatusRenderer extends DefaultTableCellRenderer
{
    private static final long serialVersionUID = 8065722775298233767L;
    /**
     * One progress bar instance serves every in-progress row and is reconfigured on each call, as
     * is usual for Swing renderers, which paint one cell at a time with the returned component.
     */
    private PdmProgressBarRenderer progressBar = new PdmProgressBarRenderer();
    private ImageRenderer imageRenderer;
    
    public VsimStatusRenderer()
    {
        progressBar.setStringPainted(true);
        imageRenderer = new ImageRenderer();
        // Registering all statuses lets the image renderer look up any status passed below,
        // including SYNCHRONIZED_SAVED and SYNCHRONIZED_NOT_SAVED, which this class shows in place
        // of SYNCHRONIZED.
        for (Status status : Status.values())
            imageRenderer.add(status);
        this.setOpaque(true);
    }
    
    @Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                               boolean hasFocus, int row, int column) {
        // The column value is the Vsim itself, not its status, so any other object fails this
        // cast.
        Vsim vsim = (Vsim)value;
        progressBar.setTable(table);
        if (vsim.getStatus() == Status.SYNCHRONIZED)
        {
            // A synchronized Vsim is drawn as saved only when it is in the database and has a
            // non-empty device id; otherwise the not-saved image is used.
            if (vsim.isInDb() && !vsim.getDeviceId().equals(""))
            {
                return imageRenderer.getTableCellRendererComponent(table,
                        Status.SYNCHRONIZED_SAVED, isSelected, hasFocus,
                        row, column); 
            }
            else
            {
                return imageRenderer.getTableCellRendererComponent(table,
                        Status.SYNCHRONIZED_NOT_SAVED, isSelected, hasFocus,
                        row, column);
            }                
        }
        else if (vsim.getStatus() == Status.SYNC_IN_PROGRESS || vsim.getStatus() == Status.SAVE_IN_PROGRESS)
        {
            // With known progress the bar shows that value, e.g. a progress of 40 is set as value
            // 40; without it the bar becomes indeterminate and its value is reset to 0.
            if (vsim.hasProgress())
            {
                progressBar.setIndeterminate(false);
                progressBar.setValue(vsim.getProgress());
            }
            else
            {
                progressBar.setIndeterminate(true);
                progressBar.setValue(0);
            }
            // The bar's text is the status string, so the two in-progress states are told apart by
            // their text.
            progressBar.setString(vsim.getStatus().toString());
            return progressBar;
        }
        else
        {
            // Any other status is drawn with its own registered image.
            if (vsim.isInDb())
            {
                return imageRenderer.getTableCellRendererComponent(table,
                        vsim.getStatus(), isSelected, hasFocus,
                        row, column);                
            }
            else
            {
                return imageRenderer.getTableCellRendererComponent(table,
                        vsim.getStatus(), isSelected, hasFocus,
                        row, column);
            }
        }
    }
}

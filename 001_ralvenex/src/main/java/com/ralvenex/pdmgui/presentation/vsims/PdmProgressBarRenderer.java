/*
 * An always-indeterminate green progress bar that is returned as the renderer component for every
 * cell it is assigned to. It reports itself as displayable and passes its repaint requests on to
 * the table given through setTable, so redraws reach the table that shows it.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Render a progress bar for a vsim table cell
 */
class PdmProgressBarRenderer extends JProgressBar implements TableCellRenderer
{
   private static final long serialVersionUID = -8351183800336757108L;
   /** Used to repaint the cell */
   private JTable parentTable;

   /**
    * Class constructor
    */
   public PdmProgressBarRenderer()
   {
      this.setIndeterminate(true);
      setForeground(new Color(0,160,0));
   }

   public void setTable(JTable table)
   {
      parentTable = table;
   }
   
   @Override
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                  boolean hasFocus, int row, int column)
   {
      return this;
   }
   
   @Override
   public boolean isDisplayable()
   {
      return true;
   }
   
   @Override
   public void repaint()
   {
      // Until setTable has been called, repaint requests are dropped.
      if(parentTable != null)
      {
         parentTable.repaint();
      }
   }
}

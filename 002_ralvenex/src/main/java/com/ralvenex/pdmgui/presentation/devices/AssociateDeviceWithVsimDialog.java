/*
 * Shows a modal dialog that lists virtual SIMs from the VsimManager, narrowed by a filter on
 * capability and device type, and lets the user associate one of them with the dialog's device.
 * getPanel builds the table, filter panel and buttons on its first call. Selection changes on the
 * table enable OK only while exactly one row is selected. doApply runs from the dialog or from a
 * left double-click on a row. It starts an association transaction, registers a listener that
 * reports an ERROR status in a message box, and closes the dialog at once without waiting for the
 * outcome.
 */
package com.ralvenex.pdmgui.presentation.devices;

import com.ralvenex.gui.FilterPanel;
import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.gui.PdmManagerFilter;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimCapability;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.pdmgui.presentation.vsims.VsimTable;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal dialog for associating a selected device with a selected virtual SIM.
 * 
 */
public class AssociateDeviceWithVsimDialog extends PdmDialog
{
    /**
     * The serialVersionUID is used by java to decide 
     * whether or not an object of this class can be serialized.
     */
    private static final long serialVersionUID = -711387180235034212L;

    /**
     * The device to associate: its device type drives the filter and its id is sent with the
     * transaction and shown in error messages.
     */
    private Device device;
    private FocusTraversal traversal; 
    private JPanel panel;
    private VsimTable vsimTable;
    private VsimManager vsimManager;    
    
    public AssociateDeviceWithVsimDialog(JPanel container, Device device, VsimManager vsimManager)
    {
        super(container, Translator.translate(TranslationId.DEV_ASSOC_TITLE), true, true);
        this.device = device;        
        this.vsimManager = vsimManager;
        // build adds the table and the filter panel to this traversal, so it must exist before
        // getPanel first runs.
        traversal = new FocusTraversal();
        initDialog();
    }
    
    private void build()
    {
        PdmManagerFilter<Vsim> filter = new PdmManagerFilter<Vsim>(vsimManager)
        {
            @Override
            protected boolean isFiltered(Vsim vsim)
            {
                if (vsim.hasCapability(VsimCapability.IMMUTABLE_USERID))
                    return false;
                
                if (!vsim.getDeviceType().equals(device.getDeviceType()))
                    return false;
                
                return true;
            }            
        };
        
        vsimTable = new VsimTable(filter);
        vsimTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent lse)
            {
                // OK is re-evaluated on every selection change: zero, two or more selected rows
                // disable it, and exactly one enables it.
                enableDialogButton(DialogButton.OK, vsimTable.getSelectedRowCount() == 1);
            }            
        });
        vsimTable.addMouseListener(new MouseListener()
        {
            public void mouseClicked(MouseEvent me)
            {
                // Only a left-button double-click applies; doApply then takes the first selected
                // row if several are selected.
                if (me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1)
                    doApply();
            }

            public void mouseEntered(MouseEvent arg0){}
            public void mouseExited(MouseEvent arg0){}
            public void mousePressed(MouseEvent arg0){}
            public void mouseReleased(MouseEvent arg0){}            
        });
        
        JScrollPane tableScrollPane = new PdmTableScrollPane(vsimTable);
        tableScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        
        FilterPanel filterPanel = new FilterPanel(vsimTable);
                    
        JPanel tablePanel = new JPanel(new GridBagLayout());
        tablePanel.setBorder(BorderFactory.createTitledBorder(
                Translator.translate(TranslationId.DEV_ASSOC_BORDER_TITLE)));
        
        // GridBagConstraints.RELATIVE as gridy stacks each added component below the previous one;
        // the table row takes all extra space, and the filter panel below it keeps its preferred
        // height.
        tablePanel.add(tableScrollPane, new GridBagConstraints(
                0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(2, 4, 4, 4), 0, 0));
        tablePanel.add(filterPanel, new GridBagConstraints(
                0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));        

        panel = new JPanel(new GridBagLayout());        
        panel.add(tablePanel, new GridBagConstraints(
                0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));        

        traversal.addNextComponent(vsimTable);
        traversal.append(filterPanel.getFocusTraversal());
        
        // OK starts disabled until the selection listener enables it; Cancel is the default
        // button.
        addDialogButton(DialogButton.OK, false);
        addDefaultDialogButton(DialogButton.CANCEL);
    }

    @Override
    protected void doApply()
    {
        // Guards the double-click path when nothing is selected.
        if (vsimTable.getSelectedRowCount() == 0)
            return;
        
        int viewRow = vsimTable.getSelectedRow();
        final Vsim vsim = vsimTable.getObjectAtRow(viewRow);
        final Transaction transaction = vsimManager.associateVsimWithDevice(vsim, device.getDeviceId());                    
        
        transaction.addListener(new ModelObjectListener()
        {
            public void modelObjectChanged(ModelObject object, Object property, Object oldValue)
            {
                // Runs on every change of the transaction; only the ERROR status does anything.
                switch (transaction.getStatus())
                {
                    case ERROR:
                        StringBuffer sb = new StringBuffer();
                        sb.append(Translator.translate(TranslationId.DEV_ASSOC_ERROR_1));
                        // Produces, for example, <error text 1> "<call number>" <error text 2>
                        // "<device id>", with the vsim's call number and the device id in quotes.
                        sb.append(" \"" + vsim.getCallNo() + "\" ");
                        sb.append(Translator.translate(TranslationId.DEV_ASSOC_ERROR_2));
                        sb.append(" \"" + device.getDeviceId() + "\"");
                        JOptionPane.showMessageDialog(panel, sb.toString(), "Associate error", JOptionPane.ERROR_MESSAGE);
                        break;
                }                    
            }                
        });
                
        // The dialog closes right after the transaction starts, so an error box appears later,
        // parented to this dialog's panel.
        closeDialog();               
    }

    @Override
    protected void doClose()
    {
        
    }

    @Override
    protected FocusTraversal getFocusTraversal()
    {
        return traversal;
    }

    @Override
    protected JPanel getPanel()
    {
        // Builds on the first call only; later calls return the same panel.
        if (panel == null)
            build();
        
        return panel;
    }

    @Override
    protected boolean hasValidInput()
    {
        // Reads vsimTable, so build must already have run through getPanel.
        return (vsimTable.getSelectedRowCount() == 1);
    }
}

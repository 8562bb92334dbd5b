/*
 * Lets the user choose one target device per VSIM and associates each VSIM with a device in the
 * background. All VSIMs must share the first one's device type and parameter version. The device
 * table is built lazily when getPanel is first called; it lists devices compatible with that type.
 * OK is enabled only when the number of selected rows equals the number of VSIMs. doApply pairs
 * vsims[i] with the i-th selected device and starts AssociateThread. That thread caps the number
 * of transactions in flight with a shared counter, waits for all of them to finish, and then
 * reports any errors on the Swing event thread.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.gui.FilterPanel;
import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.gui.PdmManagerFilter;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.MutableIntegerMonitor;
import com.ralvenex.pdmgui.model.Pair;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimCapability;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.pdmgui.presentation.devices.DeviceTable;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This dialog is used to associate a VSIM with a Device.  The list contains devices that are compatible
 * with the type of VSIM and whose VSIM does not have an immutable user id.
 *
 */
public class AssociateVsimWithDeviceDialog extends PdmDialog
{

    private static final long serialVersionUID = -711387180235034212L;
    private Vsim[] vsims;

    /**
     * Set from vsims[0] in the constructor and then used as the reference values, both for the
     * same-type check and for the device filter.
     */
    private String deviceType;
    private String parameterVersion;
    private FocusTraversal traversal;
    private JPanel panel;
    private DeviceTable deviceTable;
    private DefinitionManager definitionManager;
    private VsimManager vsimManager;
    private DeviceManager deviceManager;

    public AssociateVsimWithDeviceDialog(JPanel parentPanel, Vsim[] vsims, DeviceManager deviceManager,
            VsimManager vsimManager, DefinitionManager definitionManager)
    {
        super(parentPanel, Translator.translate(TranslationId.ASC_VSIM_DEV_TITLE), true, true);
        this.vsims = vsims;
        this.vsimManager = vsimManager;
        this.deviceManager = deviceManager;
        this.definitionManager = definitionManager;

        // Reads element 0, so the array must contain at least one VSIM.
        deviceType = vsims[0].getDeviceType();
        parameterVersion = vsims[0].getParameterVersion();

        // The VSIMs must all have the same type and version
        for(Vsim vsim : vsims)
        {
            // Both the device type and the parameter version must match exactly. A mismatch in
            // either one triggers the message.
            if((!vsim.getDeviceType().equals(deviceType)) || (!vsim.getParameterVersion().equals(parameterVersion)))
            {
                JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.ASC_VSIM_DEV_SAME_DEV_AND_PARM));
                closeDialog();
            }
        }
        initDialog();
    }

    private void build()
    {
        // traversal is assigned only here, so getFocusTraversal returns null until getPanel has
        // triggered build.
        traversal = new FocusTraversal();
        // Returns false for a device whose current VSIM has IMMUTABLE_USERID. Returns true for a
        // device of the same type with a compatible parameter version, or for one matching a
        // listed compatible pair. Every other device gets false.
        PdmManagerFilter<Device> deviceFilter = new PdmManagerFilter<Device>(deviceManager)
        {
            @Override
            protected boolean isFiltered(Device element)
            {
                // Exclude devices whose VSIM has an immutable user id
                Vsim vsim = vsimManager.getVsimByDeviceId(element.getDeviceId());
                if (vsim != null && vsim.hasCapability(VsimCapability.IMMUTABLE_USERID))
                    return false;
                
                // Remove devices that are unsuitable for the type
                List<Pair> list = definitionManager.getCompatibleTypesList(deviceType);
                // The direct type match uses ParameterVersion.compatible, so versions do not have
                // to be equal here, unlike the pair list below.
                if (element.getDeviceType().equals(deviceType) &&
                        ParameterVersion.compatible(parameterVersion, element.getParameterVersion()))
                    return true;
                if (list != null)
                {
                    // Iterates while holding the list's own lock, which keeps the loop consistent
                    // with any other code that also synchronizes on that list.
                    synchronized (list)
                    {
                        for (Pair p : list)
                        {
                            // Each Pair holds a type string first and a version string second.
                            // Both must equal the device's values exactly.
                            if (((String) p.first()).equals(element.getDeviceType())
                                    && ((String) p.second()).equals(element.getParameterVersion()))
                                return true;
                        }
                    }
                }
                return false;
            }
        };
        deviceTable = new DeviceTable(deviceFilter, definitionManager, null);
        // With one VSIM only a single row can be selected. With several, any combination of rows
        // can be selected.
        if(vsims.length > 1)
            deviceTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        else
            deviceTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        deviceTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // When the selected rowcount reaches the number of the supplied vsims, we can enable
                // the OK button
                if(deviceTable.getSelectedRowCount() == vsims.length)
                {
                    String text = Translator.translate(TranslationId.ASC_VSIM_DEV_OK);
                    getButton(DialogButton.OK).setText(text);
                    enableDialogButton(DialogButton.OK, true);
                }
                else
                {
                    // Inform user how many devices the have yet to choose
                    if(vsims.length > 1)
                    {
                        // Shows how many more devices to pick: for 3 VSIMs and 1 selected row, the
                        // label reads 2. If more rows are selected than there are VSIMs, val
                        // becomes negative and is reset to the total: 3 VSIMs with 5 selected
                        // shows 3.
                        int val = vsims.length - deviceTable.getSelectedRowCount();
                        if(val < 0)
                            val = vsims.length;
                        getButton(DialogButton.OK).setText(Integer.toString(val));
                    }
                    enableDialogButton(DialogButton.OK, false);
                }
            }
        });
        deviceTable.addMouseListener(new MouseListener()
        {
            public void mouseClicked(MouseEvent event)
            {
                // Double-clicking with the left button applies only when the selection count is
                // right; otherwise hasValidInput shows its message and nothing is applied.
                if ((event.getClickCount() == 2) && (event.getButton() == MouseEvent.BUTTON1) && hasValidInput())
                    doApply();
            }

            public void mouseEntered(MouseEvent event)
            {
            }

            public void mouseExited(MouseEvent event)
            {
            }

            public void mousePressed(MouseEvent event)
            {
            }

            public void mouseReleased(MouseEvent event)
            {
            }

        });

        JScrollPane scroller = new PdmTableScrollPane(deviceTable);
        scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        FilterPanel filterPanel = new FilterPanel(deviceTable);
        JPanel tablePanel = new JPanel(new GridBagLayout());

        // For one VSIM the title is a single translated phrase. For several, the count is placed
        // between two translated fragments, for example "<part 1> 4 <part 2>".
        String title = "";
        if(vsims.length == 1)
            title = Translator.translate(TranslationId.ASC_VSIM_DEV_CHOOSE_A_DEVICE);
        else
            title = Translator.translate(TranslationId.ASC_VSIM_DEV_SELECT_DEVICES_1) + " " + vsims.length + " " + Translator.translate(TranslationId.ASC_VSIM_DEV_SELECT_DEVICES_2);
        tablePanel.setBorder(BorderFactory.createTitledBorder(title));
        tablePanel.add(scroller, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 4, 4, 4), 0, 0));
        tablePanel.add(filterPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.panel = new JPanel(new GridBagLayout());
        this.panel.add(tablePanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));
        traversal.addNextComponent(deviceTable);
        traversal.append(filterPanel.getFocusTraversal());
        // OK starts disabled and is enabled only by the selection listener above.
        addDialogButton(DialogButton.OK, false);
        // When selecting multiple values, informs user about how many to select
        if(vsims.length > 1)
            getButton(DialogButton.OK).setText(Integer.toString(vsims.length));
        // CANCEL is the default button, so it is the one the base dialog treats as the default
        // action.
        addDefaultDialogButton(DialogButton.CANCEL);
    }

    protected void doApply()
    {
        // The order of getSelectedItems decides which device each VSIM gets: devices[i] goes to
        // vsims[i].
        List<Device> list = deviceTable.getSelectedItems();
        Device[] devices = list.toArray(new Device[list.size()]);
        if (devices.length == 0)
            return;

        // All vsims must be associated
        if(devices.length != vsims.length)
            return;

        // Start the thread that associates the VISMs with the selected devices
        new Thread(new AssociateThread(vsims, devices)).start();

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
        // Builds the UI on first request only; later calls reuse the same panel and table.
        if (panel == null)
            build();
        return panel;
    }

    @Override
    protected boolean hasValidInput()
    {
        // The number of selected devices must correspond to the number of imported
        // VSIMS
        if(deviceTable.getSelectedRowCount() != vsims.length)
        {
            String str = Translator.translate(TranslationId.ASC_VSIM_DEV_SEL_PRECISELY_1) + " " + vsims.length + " " + Translator.translate(TranslationId.ASC_VSIM_DEV_SEL_PRECISELY_2);
            JOptionPane.showMessageDialog(panel, str);
            return false;
        }
        return true;
    }

    /** Associates the VSIMs with the devices in the background and reports any errors. */
    private class AssociateThread implements Runnable
    {
        /**
         * Counts the association transactions that have been started but not yet finished. It is
         * also the lock and wait target that links this thread to the transaction listeners.
         */
        private MutableIntegerMonitor monitor = new MutableIntegerMonitor();
        private Vsim[] vsims;
        private Device[] devices;
        /**
         * Filled from listener callbacks, which may run on other threads, so every add
         * synchronizes on the list.
         */
        private ArrayList<String> errors = new ArrayList<String>();

        AssociateThread(Vsim[] vsims, Device[] devices)
        {
            this.vsims = vsims;
            this.devices = devices;
        }

        public void run()
        {
            for(int i = 0; i < vsims.length; i++)
            {
                // Wait here until there is a slot free on the server to handle the request. The
                // count is read under the monitor's lock, so a decrease cannot slip in before the
                // wait.
                synchronized(monitor)
                {
                    // Once more than 10 transactions are in flight, the loop waits for one
                    // notification before starting the next request. This is a single check, not a
                    // loop.
                    if(monitor.get() > 10)
                    {
                        try
                        {
                            monitor.wait();
                        }
                        catch(InterruptedException e)
                        {
                        }
                    }
                }
                associate(vsims[i], devices[i]);
            }
            // Wait here until all the inflight requests have been processed
            synchronized(monitor)
            {
                // Checks the condition again after every wake-up, so the report is built only once
                // the count has dropped to zero.
                while(monitor.get() > 0)
                {
                    try
                    {
                        monitor.wait();
                    }
                    catch(InterruptedException e)
                    {
                    }
                }
            }

            // Every error line is appended after the translated heading, and each line ends with a
            // newline.
            if(errors.size() > 0)
            {
                StringBuffer buffer = new StringBuffer();
                buffer.append(Translator.translate(TranslationId.ASC_VSIM_DEV_ASSOCIATION_ERROR));
                for(String err : errors)
                {
                    buffer.append(err);
                    buffer.append("\n");
                }
                // This dialog is shown on the Swing event thread, not the worker thread.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        JOptionPane.showMessageDialog(panel, buffer.toString());
                    }
                });
            }
        }

        private void associate(final Vsim vsim, final Device device)
        {
            // Start the association transaction; the listener decreases the count once it has
            // finished.
            monitor.increase();
            // The count is increased before the transaction is started, so a fast completion
            // cannot decrease it below the number of requests actually started.
            final Transaction transaction = vsimManager.associateVsimWithDevice(vsim, device.getDeviceId());
            transaction.addListener(new ModelObjectListener()
            {
                public void modelObjectChanged(ModelObject modelObject, Object oldValue, Object newValue)
                {
                    // Handle possible error
                    switch(transaction.getStatus())
                    {
                    case ERROR:
                    case TIMEOUT:

                        StringBuffer buffer = new StringBuffer();
                        // Builds a message of the form: text, the call number in quotes, text,
                        // then the device id in quotes.
                        buffer.append(Translator.translate(TranslationId.ASC_VSIM_DEV_UNABLE_ASSOC_NUM1) + "\"");
                        buffer.append(vsim.getCallNo());
                        buffer.append("\" " + Translator.translate(TranslationId.ASC_VSIM_DEV_UNABLE_ASSOC_NUM2) + " \"");
                        buffer.append(device.getDeviceId());
                        buffer.append("\"");
                        synchronized (errors)
                        {
                            errors.add(buffer.toString());
                        }
                        // falls through
                    case DONE:
                        monitor.decrease();
                        // Removed so that a later notification cannot decrease the count twice.
                        transaction.removeListener(this);
                        break;
                    }
                }
            });

        }
    }

}

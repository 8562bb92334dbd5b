package com.ralvenex.pdmgui.presentation.apps;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.gui.PdmManagerFilter;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.apps.App;
import com.ralvenex.pdmgui.model.apps.AppManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

/**
 * Dialog Class that manages app management (delete or install) to multiple devices.
 * 
 *
 */
public class AppManagementDialog extends PdmDialog {

    private static final long serialVersionUID = 1L;

    private AppDevicesTable table;
    private boolean selectToggle;
    
    private DeviceManager deviceManager;
    private DefinitionManager definitionManager;
    private FocusTraversal traversal;
    private JPanel panel;
    
    private App selectedApp;
    private AppManager appManager;
    
    private JButton installButton;
    private JButton deleteButton;
    private JButton cancelButton;
    
    private Set<Device> selectedDevices;
    private HashMap<String, String> installedAppDevices;
    
    private DeviceAppActionListener listener;
    
    private Transaction<HashMap<String, String>> transaction;
        
    private Timer refreshTimer;
    private final int REFRESH_INTERVAL = 2000;

    /**
     * Builds the app table for devices and assigns initial values.
     * 
     * @param parent component calling the dialog
     * @param selectedApp the selected app
     * @param title the translated title for this dialog
     * @param deviceManager the device manager
     * @param definitionManager the definition manager
     * @param appManager the app manager
     * @param modal whether the dialog is modal
     */
    public AppManagementDialog(Component parent, App selectedApp, String title, 
            DeviceManager deviceManager, DefinitionManager definitionManager, AppManager appManager, boolean modal) {
        super(parent, title, modal, true);
        
        this.deviceManager = deviceManager;
        this.selectedApp = selectedApp;
        this.definitionManager = definitionManager;
        this.appManager = appManager;
        installedAppDevices = new HashMap<String, String>();
        selectToggle = false;
        refreshTimer = new Timer(REFRESH_INTERVAL, new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                refresh();
            }           
        });
        
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent arg0) {
                refreshTimer.stop();
                deselectAll();
            }
            
        });
        
        // initialize the user interface
        initUI();
    }
    
    /**
     * Initializes the user interface.
     */
    private void initUI() {
        
        // The dialog content is not built here; it is built only once the device/version lookup
        // finishes, so the table can start with the installed versions.
        transaction = appManager.getAppDevices(selectedApp.getPackageName(), "", "application");
        
        ModelObjectListener modelListener = new ModelObjectListener() {
            public void modelObjectChanged(ModelObject object, Object oldValue,
                    Object newValue) {
                // Both the failure and the success path build the dialog; on ERROR or TIMEOUT it
                // opens with an empty installed map, so every device shows no version and Delete
                // stays disabled.
                switch (transaction.getStatus()) {
                case ERROR:
                case TIMEOUT:
                    initDialog();
                    // showDialog placed the dialog before it had a size: centre it now it has one
                    setLocationRelativeTo(null);
                    // Window closing is switched to dispose only after the lookup has finished and
                    // the dialog has been built.
                    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    break;
                case DONE:
                    // The map is keyed by device id and holds the installed version string;
                    // canEnableDelete and AppVersionRenderer both read it that way.
                    installedAppDevices = transaction.getData();
                    initDialog();
                    setLocationRelativeTo(null);
                    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    break;
                default:
                    break;
                }
            }
        };
        
        transaction.addListener(modelListener);        
        
    }

    /**
     * Builds the dialog text and labels, and sets panel layout.
     */
    private void build() {
        
        listener = new DeviceAppActionListener();
        selectedDevices = new HashSet<Device>();
        

        // isFiltered returns true for devices to keep: a device stays only if its definition for
        // that type and parameter version exists and has the apps capability. A device with no
        // definition is dropped.
        @SuppressWarnings("rawtypes")
        PdmManagerFilter filter = new PdmManagerFilter<Device>(deviceManager) {

            @Override
            protected boolean isFiltered(Device device) {
                DefinitionFile definitionFile =
                        definitionManager.getDefinition(device.getDeviceType(), device.getParameterVersion());
                // only show devices that are app capable
                if (definitionFile != null &&
                        definitionFile.hasCapability(
                                DefinitionCapability.DefinitionCapabilityType.apps))
                {
                    return true;
                }
                return false;
            }
        };

        
        traversal = new FocusTraversal();
        
        table = new AppDevicesTable(filter, installedAppDevices);
        
        /**
         * Enables and disables buttons on change in table row selection.
         */
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            
            public void valueChanged(ListSelectionEvent e) {
                
                // Skipping adjusting events keeps a drag selection from rebuilding selectedDevices
                // on every intermediate step.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                
                if(table.getRowCount() == 0) {
                    return;
                }
                
                // Index -1 means there is no changed range, so there are no rows to walk.
                if(e.getFirstIndex() == -1) {
                    return;
                }
                
                int column = ((AppDevicesTableModel)table.getModel()).getColumnIndex(AppDevicesTableModel.SELECT);
                
                // Only the changed range is read again. Each row's SELECT checkbox value, not the
                // row highlight, decides whether the device is in selectedDevices.
                for(int row = e.getFirstIndex(); row <= e.getLastIndex(); row++) {
                    // Rows whose SELECT value is neither true nor false leave the set unchanged.
                    if(table.getValueAt(row, column).equals(true)) {
                        selectedDevices.add(table.getObjectAtRow(row));
                    } else if(table.getValueAt(row, column).equals(false)) {
                        selectedDevices.remove(table.getObjectAtRow(row));
                    }
                }
                
                updateButtons();
            }

        });
        
        /**
         * Table header click listener.
         * Used to determine when to toggle between selecting/deselecting all devices.
         */
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                
                int column = table.columnAtPoint(e.getPoint());
                
                AppDevicesTableModel model = ((AppDevicesTableModel)table.getModel());
               
                // selectToggle records which header text is showing. The column is looked up by
                // its current header text, so the flag and the header value must change together,
                // or getColumn will not find the column.
                if(column == model.getColumnIndex(AppDevicesTableModel.SELECT) && !selectToggle) {
                    
                    // The column is found before its header text changes; after the change, the
                    // old text no longer matches.
                    TableColumn tc = table.getColumn(Translator.translate(TranslationId.APP_DEV_TBL_APP_SEL_ALL));
                    selectAll();
                    selectToggle = true;
                    
                    tc.setHeaderValue(Translator.translate(TranslationId.APP_DEV_TBL_APP_SEL_NONE));
                    
                } else if(column == model.getColumnIndex(AppDevicesTableModel.SELECT) && selectToggle) {
                    
                    TableColumn tc = table.getColumn(Translator.translate(TranslationId.APP_DEV_TBL_APP_SEL_NONE));
                    deselectAll();
                    selectToggle = false;
                    
                    tc.setHeaderValue(Translator.translate(TranslationId.APP_DEV_TBL_APP_SEL_ALL));
                
                }
            }
        });

        panel = new JPanel(new GridBagLayout());

        traversal.addNextComponent(table);

        AppDevicesFilterPanel filterPanel =
                new AppDevicesFilterPanel(table, selectedApp);
        PdmTableScrollPane scrollPane = new PdmTableScrollPane(table);
        
        JPanel contentPanel = new JPanel(new GridBagLayout());
        JPanel buttonRowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JPanel buttonPanel = new JPanel(new GridBagLayout());
  
        installButton = new JButton(Translator.translate(TranslationId.APP_DLG_BUTTON_INST));
        installButton.addActionListener(listener);
        installButton.setPreferredSize(new Dimension(80, 35));
        deleteButton = new JButton(Translator.translate(TranslationId.APP_DLG_BUTTON_DEL));
        deleteButton.addActionListener(listener);
        deleteButton.setPreferredSize(new Dimension(80, 35));
        cancelButton = new JButton(Translator.translate(TranslationId.APP_DLG_BUTTON_CAN));
        cancelButton.addActionListener(listener);
        cancelButton.setPreferredSize(new Dimension(80, 35));
        
        // At this point no device is selected, so both buttons start disabled.
        updateButtons();

        buttonPanel.add(installButton, new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 4, 0), 0, 0));
        buttonPanel.add(deleteButton, new GridBagConstraints(0, 1, 1, 1, 0, 1, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 4, 0), 0, 0));
        buttonPanel.add(cancelButton, new GridBagConstraints(0, 2, 1, 1, 0, 1, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 4, 0), 0, 0));
        
        buttonRowPanel.add(buttonPanel);
        ((FlowLayout)buttonRowPanel.getLayout()).setVgap(0);
        
        String title = this.selectedApp.getPresentationName() + " version " +
                this.selectedApp.getVersion();
        contentPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), title,
                TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 14))); //$NON-NLS-1$
        
        contentPanel.add(filterPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        contentPanel.add(scrollPane, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        contentPanel.add(buttonRowPanel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        
        // add to the panel
        panel.add(contentPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));
        
        setPreferredSize(new Dimension(800, 600));
        // Polling starts only after the table exists, because refresh() writes into the table.
        refreshTimer.start();
    }

    /**
     * Returns the panel.
     */
    protected JPanel getPanel() {

        // The panel is built on first request and reused on later calls.
        if (this.panel == null) {
            build();
        }
        return this.panel;
    }

    /**
     * Returns the panel's traversal component.
     * 
     * @return the dialog's focus traversal
     */
    protected FocusTraversal getFocusTraversal() {
        return this.traversal;
    }

    /**
     * Returns whether input is valid.
     */
    protected boolean hasValidInput() {
        // Always false; the Install, Delete and Cancel buttons handle every action.
        return false;
    }

    /**
     * Deselects all devices on apply.
     * 
     */
    protected void doApply() {
        
        deselectAll();
        
    }

    /**
     * Closes the dialog.
     */
    protected void doClose() {
        deselectAll();
        refreshTimer.stop();
    }
    
    /**
     * Installs the app on the selected devices.
     */
    private void installApp() {
        // closeDialog runs right after the request is handed to appManager. It does not wait for
        // the install to finish.
        appManager.installApp(selectedApp, selectedDevices.toArray(new Device[0]));
        closeDialog();
    }
    
    /**
     * Deletes the app from the selected devices.
     */
    private void deleteApp() {
        
        String confirmMsg = Translator.translate(TranslationId.APP_MGR_DEL_APP_CONFIRM_MSG);       
        String confirmTitle = Translator.translate(TranslationId.APP_MGR_DEL_APP_CONFIRM_TITLE);

        int res = JOptionPane.showConfirmDialog(panel, confirmMsg, confirmTitle,
                                    JOptionPane.YES_NO_OPTION);

        if (res == JOptionPane.YES_OPTION) {
            appManager.deleteAppFromDevices(selectedApp, selectedDevices.toArray(new Device[0]));
            closeDialog();
        }
    }
    
    /**
     * Deselects all devices and clears the selected devices.
     */
    protected void deselectAll() {
        
        // Devices are deselected through the model objects themselves, so the checkboxes clear as
        // well as the set.
        for(Device device : selectedDevices) {
            device.setSelected(false);
        }
        
        selectedDevices.clear();
        updateButtons();
        
    }
   
    /**
     * Selects all devices and adds all devices to selected devices.
     */
    private void selectAll() {
        
        selectedDevices.clear();
        
        // The loop walks model rows and skips rows the filter hides, where the view index is -1.
        // So "select all" covers only the devices that are visible.
        for (int i = 0; i < table.getModel().getRowCount(); i++) {
            if(table.convertRowIndexToView(i) != -1) {
                int row = table.convertRowIndexToView(i);
                // getObjectAtRow is given the view row here, which differs from the model index
                // when sorting or filtering is active.
                Device device = table.getObjectAtRow(row);
                selectedDevices.add(device);
                device.setSelected(true);
            }
        }
        
        updateButtons();
        
        ((AppDevicesTableModel)table.getModel()).fireTableDataChanged();
    }
    
    /**
     * Updates the buttons to be enabled/disabled depending on if we can install or delete apps.
     */
    private void updateButtons() {
        
        if(canEnableInstall()) {
            installButton.setToolTipText(null);
            installButton.setEnabled(true);
        } else {
            installButton.setToolTipText("At least one device must be selected and app must be imported before it can be installed");
            installButton.setEnabled(false);
        }
        
        if(canEnableDelete()) {
            deleteButton.setToolTipText(null);
            deleteButton.setEnabled(true);
        } else {
            deleteButton.setToolTipText("At least one device must be selected and all selected devices must have the selected app installed");
            deleteButton.setEnabled(false);
        }
        
    }
    
    /**
     * Checks whether we can install the selected app to any selected devices.
     * 
     * Install is enabled if one or more devices have been selected and the app has been imported.
     * 
     * @return true if we can install this app to the selected devices or false otherwise
     */
    private boolean canEnableInstall() {
        
        if(selectedDevices.size() > 0 && selectedApp.getImported()) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Checks whether we can delete the selected app from any selected devices.
     * 
     * Delete is enabled if there are one or more selected devices and all of these devices are on the
     * selected app version.
     * 
     * @return true if we can delete this app from the selected devices or false otherwise
     */
    private boolean canEnableDelete() {
        
        boolean correctVersion = true;
        
        // One missing or differing version is enough to block Delete. Example: the selected app is
        // version 2.0 and the devices have 2.0 and 1.5, so Delete is disabled.
        for(Device device : selectedDevices) {
            
            if(!installedAppDevices.containsKey(device.getDeviceId())) {
                correctVersion = false;
                continue;
            }
            
            if (!installedAppDevices.get(device.getDeviceId()).equals(selectedApp.getVersion())) {
                correctVersion = false;
            }
        }
        
        // With an empty selection the loop never runs, so correctVersion stays true; the size
        // check is what disables Delete in that case.
        if(selectedDevices.size() > 0 && correctVersion) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Refresh the set of devices with the installed app
     */
    private void refresh() {
        // Each tick replaces the transaction field and adds a new listener. A listener reads the
        // field and not its own request, so a late response may be read through a newer
        // transaction.
        transaction = appManager.getAppDevices(selectedApp.getPackageName(), "", "application");
        
        ModelObjectListener modelListener = new ModelObjectListener() {
            public void modelObjectChanged(ModelObject object, Object oldValue,
                    Object newValue) {
                switch (transaction.getStatus()) {
                case ERROR:
                case TIMEOUT:

                    // A failed refresh keeps the previous map and table contents, and the next
                    // tick tries again.
                    break;
                case DONE:
                    installedAppDevices = transaction.getData();

                    // only need to update the data here, no need to build everything from scratch
                    table.setAppDevices(installedAppDevices);
                    break;
                default:
                    break;
                }

            }
        };

        transaction.addListener(modelListener);  
    }
    
    /**
     * Handles the actions of all of the buttons on this dialog.
     *
     */
    private class DeviceAppActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();

            if (source == cancelButton) {           // CANCEL button clicked
                deselectAll();
                closeDialog();
            } else if (source == installButton) {   // INSTALL button clicked
                installApp();
            } else if (source == deleteButton) {    // DELETE button clicked
                deleteApp();
            }
        }

    }

}

package com.ralvenex.pdmgui.presentation.devices;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.devices.DownloadInformation;
import com.ralvenex.pdmgui.model.devices.DownloadStatus;
import com.ralvenex.pdmgui.model.devices.DownloadType;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The dialog that is opened when "Properties" is selected in the popup menu
 * of the Device table.
 */
public class DevicePropertiesDialog extends PdmDialog {
    
    private static final long serialVersionUID = 5909549962786673370L;

    /** The dialog panel where the dialog components are shown */
    private JPanel panel;

    /** The labels showing the information in device information panel */
    private JLabel labelDeviceId;    
    private JLabel labelDeviceType;    
    private JLabel labelParameterVersion;
    private JLabel labelSoftwareVersion;
    private JLabel labelLastKnownNumber;
    private JLabel labelOnline;

    /** The panel containing the the current and scheduled download information */
    private JPanel fileDownloadInformationPanel;
    
    /** The focus traversal handler */
    private FocusTraversal focusTraversal;
    
    /** The device, which information is shown */
    private Device device;
    
    /** The manager handling all devices */
    private DeviceManager deviceManager;

    /** The manager handling baselines */
    private BaselineManager baselineManager;
    
    /** The panels for showing the information of each ongoing/scheduled file download */
    private HashMap<DownloadType, FileDownloadPanel> downloadPanels;
    
    
    /**
     * Creates the device properties dialog
     * 
     * @param owner the component owning the dialog
     * @param device the device, which information is shown
     * @param deviceManager the manager handling the devices
     * @param baselineManager the manager handling the baselines
     */
    public DevicePropertiesDialog(Component owner, Device device, DeviceManager deviceManager, BaselineManager baselineManager) {   
        // Modal and the last flag are passed to PdmDialog; initDialog is called before the
        // listener is registered, so the first refresh always runs against built labels.
        super(owner, Translator.translate(TranslationId.DEV_DLG_PROPS_TITLE), true, true);
        
        this.device = device;
        this.deviceManager = deviceManager;
        this.baselineManager = baselineManager;
        // Created before initDialog, because building the download panels fills this map.
        this.downloadPanels = new HashMap<DownloadType, FileDownloadPanel>();
        
        // build the dialog
        initDialog();
        
        // add the model updater as a listener to the manager
        deviceManager.addListener(new DeviceManagerListener());
    }

    /**
     * Builds the contents of this dialog
     */
    private void build() {
        // Built lazily from getPanel, so every field used by the dialog is null until the base
        // class first asks for the panel.
        panel = new JPanel(new GridBagLayout());
        
        // create the focus traversal handler
        focusTraversal = new FocusTraversal();
        
        // create the panel for showing the device information 
        JPanel deviceInformationPanel = createDeviceInfoPanel();
        
        // create the panel for showing file download information 
        fileDownloadInformationPanel = createFileDownloadInformationPanel(device);

        // add the panels to the main panel
        panel.add(deviceInformationPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));
        // Row 1 under the device info panel; both rows have weight 1.0, so they share any extra
        // height equally.
        panel.add(fileDownloadInformationPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));
        
        // Only a Close button; doApply and doClose are empty because the dialog shows data and
        // takes no input.
        addDialogButton(DialogButton.CLOSE);
        
        // do not allow the resizing of the dialog
        setResizable(false);
    }
    
    /**
     * Creates the panel used to show the device information
     * 
     * @return the panel containing the device information
     */
    private JPanel createDeviceInfoPanel() {
        // create the panel for showing the device information 
        JPanel deviceInformationPanel = new JPanel(new GridBagLayout());
       
        // add the device id label
        deviceInformationPanel.add(
            new JLabel(Translator.translate(TranslationId.DEV_DLG_PROPS_DEVID)),
            new GridBagConstraints(
                0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(4, 4, 4, 4), 0, 0));
        // ... and the label that will show the device id value
        labelDeviceId = new JLabel();
        // Values sit in column 1 anchored EAST, with captions in column 0 anchored WEST, so each
        // row reads caption left and value right.
        deviceInformationPanel.add(
            labelDeviceId,
            new GridBagConstraints(
                1, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(4, 4, 4, 4), 0, 0));

        // add the device type label
        deviceInformationPanel.add(
            new JLabel(Translator.translate(TranslationId.DEV_DLG_PROPS_DEVTYPE)),
            new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(4, 4, 4, 4), 0, 0));
        // ... and the label that will show the device type value
        labelDeviceType = new JLabel();
        deviceInformationPanel.add(
            labelDeviceType,
            new GridBagConstraints(
                1, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(4, 4, 4, 4), 0, 0));

        // add the parameter version label
        deviceInformationPanel.add(
            new JLabel(Translator.translate(TranslationId.DEV_DLG_PROPS_PVER)),
            new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(4, 4, 4, 4), 0, 0));
        
        // ... and the parameter version
        labelParameterVersion = new JLabel();
        deviceInformationPanel.add(
            labelParameterVersion, 
            new GridBagConstraints(
                1, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(4, 4, 4, 4), 0, 0));

        //Add Software version label
        deviceInformationPanel.add(
            new JLabel(Translator.translate(TranslationId.DEV_DLG_PROPS_SVER)),
            new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(4, 4, 4, 4), 0, 0));
        
        // ... and the software version
        labelSoftwareVersion = new JLabel();
        deviceInformationPanel.add(
            labelSoftwareVersion, 
            new GridBagConstraints(
                1, 3, 1, 1, 1.0, 1.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(4, 4, 4, 4), 0, 0));

        //Add Last Known Number label
        deviceInformationPanel.add(
            new JLabel(Translator.translate(TranslationId.DEV_DLG_PROPS_LKNO)),
            new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(4, 4, 4, 4), 0, 0));

        // ... and the last known number value
        labelLastKnownNumber = new JLabel();
        deviceInformationPanel.add(
            labelLastKnownNumber, 
            new GridBagConstraints(
                1, 4, 1, 1, 1.0, 1.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(4, 4, 4, 4), 0, 0));
        
        // Add the online status label
        deviceInformationPanel.add(
            new JLabel(Translator.translate(TranslationId.DEV_DLG_PROPS_ONLINE)),
            new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(4, 4, 4, 4), 0, 0));

        // ... and the online status value
        labelOnline = new JLabel();
        deviceInformationPanel.add(
            labelOnline, 
            new GridBagConstraints(
                1, 5, 1, 1, 1.0, 1.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(4, 4, 4, 4), 0, 0));
       
        // add this information from the real data
        updateDeviceInformation(device);

        // set the titled border for this panel
        deviceInformationPanel.setBorder(BorderFactory.createTitledBorder(Translator.translate
                                                                            (TranslationId.DEV_DLG_PROPS_PNL_TITLE)));

        // updateDeviceInformation has already run while fileDownloadInformationPanel was still
        // null, so only the labels were filled here; the download panels are made next in build.
        return deviceInformationPanel;
    }
    
    /**
     * Creates the panel used to show the information of the ongoing/scheduled file download(s)
     * 
     * @param device the device that is displayed
     * @return the panel containing the file download information
     */
    private JPanel createFileDownloadInformationPanel(Device device) {
        
        // create a panel
        JPanel downloadInformationPanel = new JPanel(new GridBagLayout());
        
        // An empty array shows the "no information" label instead of sub panels; a later update
        // that adds a download does not remove that label.
        DownloadInformation[] information = device.getDownloadInformation();
        
        if (information.length == 0) {
            // no information, create a "No ongoing or scheduled download" text label
            downloadInformationPanel.add(
                new JLabel(Translator.translate(TranslationId.DEV_DLG_PROPS_NOINFO)),
                new GridBagConstraints(
                    0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));
        } else {
            // add one sub panel to this panel for each separate download type
            int row = 0;
            // The array is fetched a second time here, so the loop may see different contents from
            // the length check above.
            for (DownloadInformation downloadInfo : device.getDownloadInformation()) {
                // One panel per download type; a second entry of the same type replaces the first
                // in the map, but both stay in the layout.
                FileDownloadPanel panel = new FileDownloadPanel(downloadInfo);
                
                // add the sub panel to the parent panel, using one row per panel
                downloadInformationPanel.add(
                    panel,
                    new GridBagConstraints(0, row++, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                
                // add the sub panel to the download panel hashmap, to ease the updating later
                downloadPanels.put(downloadInfo.getDownloadType(), panel);
            }
        }
        
        // set the title for the panel
        downloadInformationPanel.setBorder(
            BorderFactory.createTitledBorder(Translator.translate(TranslationId.DEV_DLG_PROPS_UPL_INFO)));
    
        return downloadInformationPanel;
    }

    /*
     * (non-Javadoc)
     * @see com.ralvenex.pdmgui.presentation.PdmDialog#doApply()
     */
    protected void doApply() {
        // nothing to do
    }

    /*
     * (non-Javadoc)
     * @see com.ralvenex.pdmgui.presentation.PdmDialog#doClose()
     */
    protected void doClose() {
        // nothing to do
    }

    /*
     * (non-Javadoc)
     * @see com.ralvenex.pdmgui.presentation.PdmDialog#getFocusTraversal()
     */
    protected FocusTraversal getFocusTraversal() {
        // Null until getPanel has built the dialog.
        return focusTraversal;
    }

    /*
     * (non-Javadoc)
     * @see com.ralvenex.pdmgui.presentation.PdmDialog#getPanel()
     */
    protected JPanel getPanel() {
        // Builds on first call only; later calls return the same panel.
        if (panel == null) {
            build();
        }
        return panel;
    }

    /*
     * (non-Javadoc)
     * @see com.ralvenex.pdmgui.presentation.PdmDialog#hasValidInput()
     */
    protected boolean hasValidInput() {
        // always valid, as no input is done
        return true;
    }
    
    /**
     * Updates the information shown in the device properties dialog
     * 
     * @param device the device, which information is checked
     */ 
    private synchronized void updateDeviceInformation(Device device) {

        // update the information labels
        labelDeviceId.setText(device.getDeviceId());
        // Fills each label from the device with no null check, so a null device throws here.
        labelDeviceType.setText(device.getDeviceType());
        labelParameterVersion.setText(device.getParameterVersion());
        labelSoftwareVersion.setText(device.getSoftwareVersion());
        labelLastKnownNumber.setText(device.getVsimId());
        labelOnline.setText(device.isOnline()
                            ? Translator.translate(TranslationId.DEV_DLG_PROPS_YES)
                            : Translator.translate(TranslationId.DEV_DLG_PROPS_NO));
        
        // Does nothing until build has set fileDownloadInformationPanel, which is why the first
        // call from createDeviceInfoPanel makes no panels.
        updateFileDownloadInformation(device);
    }
    
    /**
     * Updates the file download (upload) information in the panel displaying the same
     * 
     * @param device the device, which file download information is checked
     */
    private synchronized void updateFileDownloadInformation(Device device) {
        
        // Guards the call made during build, before the download panel exists.
        if (fileDownloadInformationPanel == null) {
            return;
        }
        
        // go through the file download information elements and try to find a dialog panel for each
        for (DownloadInformation downloadInformation : device.getDownloadInformation()) {
            
            // get the download type
            DownloadType type = downloadInformation.getDownloadType();
            
            // try to get the existing panel from the panel hashmap
            if (downloadPanels.containsKey(type)) {
                
                // a panel exists for the download type, update the information on the same
                downloadPanels.get(type).updateInformation(downloadInformation);
            } else {
                
                // a panel does not exist for the download type, create and add one to the file download information panel
                FileDownloadPanel downloadPanel = new FileDownloadPanel(downloadInformation);
                // A gridy of -1 is GridBagConstraints.RELATIVE, which places the panel just below
                // the last one added.
                fileDownloadInformationPanel.add(
                    downloadPanel,
                    new GridBagConstraints(0, -1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                
                // add the sub panel to the download panel hashmap, to ease the updating later
                downloadPanels.put(type, downloadPanel);
            }
        }
    }
        
    /**
     * The class for the panels used to show information of the ongoing and scheduled downloads to the device.
     * One panel is created for each separate download type. The panel is listed in the hash map with
     * download type as a key, this way it's easier to update only changing information
     */
    private class FileDownloadPanel extends JPanel {
        
        private static final long serialVersionUID = 4263547516952231370L;

        /** Labels showing the download information */
        private JButton buttonCancel;
        private JLabel labelDownloadType;
        private JLabel labelDownloadStatus;
        private JLabel labelScheduledDate;
        private JLabel labelProgress;
        
        /**
         * Set when Cancel is pressed, so the button stays disabled until the download is no longer
         * active.
         */
        private boolean canceled;
        
        /**
         * The constructor for the file download panel 
         * 
         * @param downloadInformation the file download information based on which
         *        the panel is created
         */
        FileDownloadPanel(DownloadInformation downloadInformation) {
            // Rows: type, then status with Cancel, then scheduled date, then progress; row only
            // counts up after each two- or three-cell row.
            setLayout(new GridBagLayout());
         
            int row = 0;
            
            canceled = false;
            
            labelDownloadType = new JLabel();
            labelDownloadStatus = new JLabel();
            labelScheduledDate = new JLabel();
            labelProgress = new JLabel();
       
            buttonCancel = new JButton(Translator.translate(TranslationId.DEV_DLG_BUTTON_CANCEL));
            // The listener takes the outer device field when clicked, so it cancels for whichever
            // Device instance the listener last put there.
            buttonCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    canceled = true;
                    buttonCancel.setEnabled(false);
                    // Cancels one device only, for this panel's download type.
                    deviceManager.cancelUpload(new Device[] { device }, downloadInformation.getDownloadType());
                }
            });
            
            // add the download type label
            add(
                new JLabel(Translator.translate(TranslationId.DEV_DLG_UPLOAD_TYPE)),
                new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
            
            // ... and the label showing the same value
            add(
                labelDownloadType,
                new GridBagConstraints(1, row++, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));

            // add the label for status of the download
            add(
                new JLabel(Translator.translate(TranslationId.DEV_DLG_UPLOAD_STATUS)),
                new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
            
            // ... and the label displaying the same information
            add(
                labelDownloadStatus,
                new GridBagConstraints(1, row, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));

            // ... and the cancel button
            add(
                buttonCancel,
                new GridBagConstraints(2, row++, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, new Insets(4, 30, 4, 4), 0, 0));

            // add the label for scheduling date
            add(
                new JLabel(Translator.translate(TranslationId.DEV_DLG_UPLOAD_SCHEDULED_DATE)),
                new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
            
            // ... and the label showing the same value
            add(
                labelScheduledDate,
                new GridBagConstraints(1, row++, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));

            // add the label for progress of the download
            add(
                new JLabel(Translator.translate(TranslationId.DEV_DLG_UPLOAD_PROGRESS)),
                new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
            
            // ... and the label displaying the same information
            add(
                labelProgress,
                new GridBagConstraints(1, row, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
            
            // update the given information to the labels
            updateInformation(downloadInformation);

            // add a border around the panel
            setBorder(BorderFactory.createTitledBorder(downloadInformation.getDownloadType().toString()));
        }
        
        /**
         * @param downloadInformation the information, which is shown in the panel
         */
        public void updateInformation(DownloadInformation downloadInformation) {
            
            // Type and status are dereferenced with no null check; both must be set.
            DownloadType downloadType = downloadInformation.getDownloadType();
            DownloadStatus downloadStatus = downloadInformation.getDownloadStatus();
             
            // update the download type label
            labelDownloadType.setText(downloadType.toString());

            // update the download status label
            labelDownloadStatus.setText(downloadStatus.toString());
                    
            // update the scheduled date label, then show or hide it based on the download state
            String scheduledDateString = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(downloadInformation.getScheduled());
            // The date is formatted even when hidden; getScheduled must still give a value.
            labelScheduledDate.setText(scheduledDateString);
           
            // The date is shown only while a download waits to run or to retry.
            labelScheduledDate.setVisible((downloadStatus == DownloadStatus.SCHEDULED)
                        || (downloadStatus == DownloadStatus.FAILURE_RETRY));
            
            // update the progress label, then show or hide it based on the download state
            labelProgress.setText(Integer.toString(downloadInformation.getProgress()) + "%");
            // A negative progress value hides the label even while downloading.
            labelProgress.setVisible((downloadInformation.getProgress() >= 0) && (downloadStatus == DownloadStatus.DOWNLOADING));
        
            // Once the download is inactive the cancel mark is cleared, so a later active download
            // of the same type can be cancelled again.
            if (!downloadStatus.isActive()) {
                canceled = false;
            }
            
            boolean enableCancel;
            enableCancel = !canceled && downloadStatus.isActive();
            
            // Software and language downloads cannot be cancelled while the active baseline for
            // the device type holds that content.
            switch (downloadType) {
            case SOFTWARE:
                // getActiveBaseline must not return null for this device type, or this throws.
                if (baselineManager.getActiveBaseline(device.getDeviceType()).hasSoftware()) {
                    enableCancel = false;
                }
                break;
            case LANGUAGE:
                if (baselineManager.getActiveBaseline(device.getDeviceType()).hasLanguage()) {
                    enableCancel = false;
                }
                break;
            default:
                // nothing to do here
                break;
            }
            
            // Enabled only when the download is active, not already cancelled here, and not
            // blocked by the baseline.
            buttonCancel.setEnabled(enableCancel);
            
            // resize the dialog based on possible change in amount of visible panels
            repack();
        }
    }
    
    /**
     * The model updater will get notified by the manager about
     * modification of model objects. The updater then updates
     * the device information view, if needed.
     */
    private class DeviceManagerListener implements ModelObjectListener {

        /*
         * (non-Javadoc)
         * @see com.ralvenex.pdmgui.model.ModelObjectListener#modelObjectChanged(com.ralvenex.pdmgui.model.ModelObject, java.lang.Object, java.lang.Object)
         */
        public void modelObjectChanged(ModelObject object, Object newValue, Object oldValue) {
                   
            // nothing to update if no device is displayed
            if (DevicePropertiesDialog.this.device == null) {
                return;
            }
            // When the changed value equals the shown device, that new instance is taken; any
            // other change causes a lookup by device id.
            if ((newValue != null) && newValue.equals(DevicePropertiesDialog.this.device)) {
                // Other devices' changes still trigger a lookup and refresh of this one.
                DevicePropertiesDialog.this.device = (Device) newValue;
            } else {
                // get the object
                DevicePropertiesDialog.this.device = deviceManager.getDevice(
                    DevicePropertiesDialog.this.device.getDeviceId());
            }
           
            // update the device information view, if the device still exists
            if (DevicePropertiesDialog.this.device != null) {
                // If the device was removed, the lookup gives null and later events then return
                // early, so the view keeps its last values.
                updateDeviceInformation(DevicePropertiesDialog.this.device);
            }
        }
    }
}

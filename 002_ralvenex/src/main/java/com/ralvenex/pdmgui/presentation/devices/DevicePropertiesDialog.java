/*
 * Builds a dialog that shows one device's properties, its upload jobs and its scheduled events,
 * and keeps them current while the dialog is open. The content is built lazily on the first
 * getPanel call. build stacks a device info panel, one FileDownloadPanel per download entry and
 * one SchedulePanel per schedule entry, and records the sub-panels in two maps keyed by download
 * type and event type. A DeviceManager listener, registered in the constructor and removed in
 * doClose, swaps in the latest device and pushes it through updateDeviceInformation. That method
 * refreshes the labels, then updates mapped sub-panels in place or appends new ones. The
 * sub-panels' buttons ask the DeviceManager to cancel uploads, reboots or locks, or close the
 * dialog and open a listing in DevicesPanel.
 */
package com.ralvenex.pdmgui.presentation.devices;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.devices.DeviceScheduleEventType;
import com.ralvenex.pdmgui.model.devices.DeviceScheduleInformation;
import com.ralvenex.pdmgui.model.devices.DeviceScheduleStateType;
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

public class DevicePropertiesDialog extends PdmDialog {

    private static final long serialVersionUID = 5909549962786673370L;

    private JPanel panel;

    private JLabel labelDeviceId;
    private JLabel labelDeviceType;
    private JLabel labelParameterVersion;
    private JLabel labelSoftwareVersion;
    private JLabel labelBootVersion;
    private JLabel labelLastKnownNumber;
    private JLabel labelOnline;
    private JLabel labelDescription;

    /**
     * Null until build assigns it, which makes updateFileDownloadInformation return early while
     * build is still running.
     */
    private JPanel fileDownloadInformationPanel;
    /**
     * Null until build assigns it, which makes updateScheduleInformation return early while build
     * is still running.
     */
    private JPanel scheduleInformationPanel;

    /**
     * Created in build, so getFocusTraversal returns null until getPanel has built the content.
     */
    private FocusTraversal focusTraversal;

    /**
     * Replaced by DeviceManagerListener on each model change and read by the cancel actions when
     * clicked, so they act on the latest copy; once it becomes null, later change events are
     * ignored.
     */
    private Device device;
    private DeviceManager deviceManager;
    private BaselineManager baselineManager;
    private DevicesPanel devicesPanel;
    /**
     * Delete types are folded onto their download type here, so a delete job and an upload job of
     * the same kind share one panel.
     */
    private HashMap<DownloadType, FileDownloadPanel> downloadPanels;
    /**
     * One panel per schedule event type; cleared only when the device reports no schedule entries
     * at all.
     */
    private HashMap<DeviceScheduleEventType, SchedulePanel> schedulePanels;
    /**
     * Kept so doClose can remove the same listener instance that the constructor registered.
     */
    private DeviceManagerListener deviceManagerListener;

    public DevicePropertiesDialog(Component parentComponent, DevicesPanel devicesPanel, Device device, DeviceManager deviceManager, BaselineManager baselineManager) {
        super(parentComponent, Translator.translate(TranslationId.DEV_DLG_PROPS_TITLE), true, true);
        this.device = device;
        this.deviceManager = deviceManager;
        this.baselineManager = baselineManager;
        this.devicesPanel = devicesPanel;
        // Both maps must exist before build runs, because the create methods called from build put
        // sub-panels into them.
        this.downloadPanels = new HashMap<>();
        this.schedulePanels = new HashMap<>();
        initDialog();
        this.deviceManagerListener = new DeviceManagerListener();
        // Registered after initDialog, so change events only reach the dialog once its fields are
        // set.
        deviceManager.addListener(this.deviceManagerListener);
    }

    /**
     * The order matters: createDeviceInfoPanel runs updateDeviceInformation while the download and
     * schedule panels are still null, so their update methods return at once; the two create
     * methods then fill the maps from the same device.
     */
    private void build() {
        this.panel = new JPanel(new GridBagLayout());

        focusTraversal = new FocusTraversal();

        JPanel deviceInformationPanel = createDeviceInfoPanel();
        this.fileDownloadInformationPanel = createFileDownloadInformationPanel(device);
        this.scheduleInformationPanel = createScheduleInformationPanel(device);

        // The three sections sit in one column, at rows 0, 1 and 2, and each stretches in both
        // directions.
        this.panel.add(deviceInformationPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                                 new Insets(4, 4, 4, 4), 0, 0));

        this.panel.add(this.fileDownloadInformationPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                                                 new Insets(4, 4, 4, 4), 0, 0));
        this.panel.add(this.scheduleInformationPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                                             new Insets(4, 4, 4, 4), 0, 0));

        addDialogButton(DialogButton.CLOSE);

        setResizable(false);
    }

    private JPanel createDeviceInfoPanel() {
        JPanel result = new JPanel(new GridBagLayout());
        // Device ID
        int row = 0;
        result.add(new JLabel(Translator.translate(TranslationId.DEV_DLG_PROPS_DEVID)), new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                                                new Insets(4, 4, 4, 4), 0, 0));
        labelDeviceId = new JLabel();
        result.add(labelDeviceId, new GridBagConstraints(1, row++, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                                                                new Insets(4, 4, 4, 4), 0, 0));

        // Device type
        result.add(new JLabel(Translator.translate(TranslationId.DEV_DLG_PROPS_DEVTYPE)), new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                                                new Insets(4, 4, 4, 4), 0, 0));
        labelDeviceType = new JLabel();
        result.add(labelDeviceType, new GridBagConstraints(1, row++, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                           new Insets(4, 4, 4, 4), 0, 0));

        // Parameter version
        result.add(new JLabel(Translator.translate(TranslationId.DEV_DLG_PROPS_PVER)), new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                                                new Insets(4, 4, 4, 4), 0, 0));
        labelParameterVersion = new JLabel();
        result.add(labelParameterVersion, new GridBagConstraints(1, row++, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                                 new Insets(4, 4, 4, 4), 0, 0));

        // Software version
        result.add(new JLabel(Translator.translate(TranslationId.DEV_DLG_PROPS_SVER)), new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                                                new Insets(4, 4, 4, 4), 0, 0));
        labelSoftwareVersion = new JLabel();
        result.add(labelSoftwareVersion, new GridBagConstraints(1, row++, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                                 new Insets(4, 4, 4, 4), 0, 0));
        // Boot version
        result.add(new JLabel(Translator.translate(TranslationId.DEV_DLG_PROPS_BVER)), new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                                                new Insets(4, 4, 4, 4), 0, 0));
        labelBootVersion = new JLabel();
        result.add(labelBootVersion, new GridBagConstraints(1, row++, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                            new Insets(4, 4, 4, 4), 0, 0));

        // Last known number/callNo
        result.add(new JLabel(Translator.translate(TranslationId.DEV_DLG_PROPS_LKNO)), new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                                                new Insets(4, 4, 4, 4), 0, 0));
        labelLastKnownNumber = new JLabel();
        result.add(labelLastKnownNumber, new GridBagConstraints(1, row++, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                                 new Insets(4, 4, 4, 4), 0, 0));

        // Online
        result.add(new JLabel(Translator.translate(TranslationId.DEV_DLG_PROPS_ONLINE)), new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                                                new Insets(4, 4, 4, 4), 0, 0));
        labelOnline = new JLabel();
        result.add(labelOnline, new GridBagConstraints(1, row++, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                       new Insets(4, 4, 4, 4), 0, 0));

        // Description
        labelDescription = new JLabel();
        result.add(new JLabel(Translator.translate(TranslationId.DEV_DLG_PROPS_DESC)), new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                                                new Insets(4, 4, 4, 4), 0, 0));
        result.add(labelDescription, new GridBagConstraints(1, row++, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                            new Insets(4, 4, 4, 4), 0, 0));

        // The labels above must all exist before this call, because it sets the text on every one
        // of them.
        updateDeviceInformation(this.device);

        result.setBorder(BorderFactory.createTitledBorder(Translator.translate(TranslationId.DEV_DLG_PROPS_PNL_TITLE)));

        return result;
    }

    private JPanel createFileDownloadInformationPanel(Device device) {
        JPanel result = new JPanel(new GridBagLayout());
        int row = 0;
        // With no entries, a single placeholder label fills the section and the map stays empty;
        // entries that arrive later are appended below this label by
        // updateFileDownloadInformation, which does not remove it.
        if (device.getDownloadInformation().length == 0) {
            JLabel label = new JLabel(Translator.translate(TranslationId.DEV_DLG_PROPS_NOINFO));
            result.add(label, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));
        } else {
            // Each entry gets its own panel on a new row, but the map holds one panel per folded
            // key; if two entries fold to the same key, for example APP_DOWNLOAD and APP_DELETE,
            // both panels are shown but only the later one is kept in the map and receives
            // updates.
            for (DownloadInformation info : device.getDownloadInformation()) {
                FileDownloadPanel fdp = new FileDownloadPanel(info);
                result.add(fdp, new GridBagConstraints(0, row++, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
                                                       new Insets(0, 0, 0, 0), 0, 0));
                DownloadType downloadTypeMapKey = info.getDownloadType();
                //Delete jobs share the panel of the matching upload type
                if (downloadTypeMapKey == DownloadType.GENERICFILE_DELETE) {
                    downloadTypeMapKey = DownloadType.GENERICFILE_DOWNLOAD;
                }
                if (downloadTypeMapKey == DownloadType.APP_DELETE) {
                    downloadTypeMapKey = DownloadType.APP_DOWNLOAD;
                }

                this.downloadPanels.put(downloadTypeMapKey, fdp);
            }
        }

        result.setBorder(BorderFactory.createTitledBorder(Translator.translate(TranslationId.DEV_DLG_PROPS_UPL_INFO)));
        return result;
    }

    private JPanel createScheduleInformationPanel(Device device) {
        JPanel result = new JPanel(new GridBagLayout());
        int row = 0;
        // Same pattern as the download section: a placeholder when there are no entries, otherwise
        // one panel per entry keyed by its event type, where a later entry with the same type
        // replaces the earlier one in the map.
        if (device.getScheduleInformation().length == 0) {
            JLabel label = new JLabel(Translator.translate(TranslationId.DEV_DLG_PROPS_NOSCHED));
            result.add(label, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));
        } else {
            for (DeviceScheduleInformation info : device.getScheduleInformation()) {
                SchedulePanel schedulePanel = new SchedulePanel(info);
                result.add(schedulePanel, new GridBagConstraints(0, row++, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
                                                       new Insets(0, 0, 0, 0), 0, 0));

                this.schedulePanels.put(info.getEventType(), schedulePanel);
            }
        }

        result.setBorder(BorderFactory.createTitledBorder(Translator.translate(TranslationId.DEV_DLG_PROPS_SCH_INFO)));
        return result;
    }

    /**
     * Synchronize the displayed values with the current device values.
     *
     * @param device Device to load values from.
     */
    private synchronized void updateDeviceInformation(Device device) {
        // synchronized on the dialog, as are the two update methods called below, so one refresh
        // cannot interleave with another; the nested calls re-enter the same lock.
        this.labelDeviceId.setText(device.getDeviceId());
        this.labelDeviceType.setText(device.getDeviceType());
        this.labelParameterVersion.setText(device.getParameterVersion());
        this.labelSoftwareVersion.setText(device.getSoftwareVersion());
        this.labelBootVersion.setText(device.getBootVersion());
        this.labelLastKnownNumber.setText(device.getCallNo());
        this.labelOnline.setText((device.isOnline()) ? Translator.translate(TranslationId.DEV_DLG_PROPS_YES) : Translator.translate(TranslationId.DEV_DLG_PROPS_NO));
        this.labelDescription.setText(device.getDescription());

        // Called last so the device labels are already set; both calls do nothing while build has
        // not yet assigned their section panels.
        updateFileDownloadInformation(device);
        updateScheduleInformation(device);
    }

    private synchronized void updateFileDownloadInformation(Device device) {
        if (this.fileDownloadInformationPanel == null) {
            return;
        }
        // Panels are only updated or added, never removed here, so a job type that disappears from
        // the device keeps showing its last state.
        for (DownloadInformation info : device.getDownloadInformation()) {
            DownloadType downloadTypeMapKey = info.getDownloadType();
            // Delete jobs share the panel of the matching upload type
            if (downloadTypeMapKey == DownloadType.GENERICFILE_DELETE) {
                downloadTypeMapKey = DownloadType.GENERICFILE_DOWNLOAD;
            }
            if (downloadTypeMapKey == DownloadType.APP_DELETE) {
                downloadTypeMapKey = DownloadType.APP_DOWNLOAD;
            }

            // The key is folded the same way as in createFileDownloadInformationPanel, so the
            // lookup finds panels created there.
            if (this.downloadPanels.containsKey(downloadTypeMapKey)) {
                FileDownloadPanel fdp = this.downloadPanels.get(downloadTypeMapKey);
                fdp.updateInformation(info);
            } else {
                FileDownloadPanel fdp = new FileDownloadPanel(info);
                // RELATIVE places the new panel on the row after the last component added to the
                // section, below any panels or placeholder label already present.
                this.fileDownloadInformationPanel.add(fdp, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
                                                 new Insets(0, 0, 0, 0), 0, 0));
                this.downloadPanels.put(downloadTypeMapKey, fdp);
            }
        }
    }

    private synchronized void updateScheduleInformation(Device device) {
        if (this.scheduleInformationPanel == null) {
            return;
        }
        // An empty list resets the section to the placeholder and clears the map, so the loop
        // below runs zero times; if entries arrive again later, fresh panels are appended below
        // this placeholder.
        if (device.getScheduleInformation().length == 0) {
            this.schedulePanels.clear();
            this.scheduleInformationPanel.removeAll();
            JLabel label = new JLabel(Translator.translate(TranslationId.DEV_DLG_PROPS_NOSCHED));
            this.scheduleInformationPanel.add(label, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));
            repack();
        }
        for (DeviceScheduleInformation info : device.getScheduleInformation()) {
            DeviceScheduleEventType eventType = info.getEventType();

            // A stale panel for an event type that is no longer reported stays visible unless the
            // whole list becomes empty.
            if (this.schedulePanels.containsKey(eventType)) {
                SchedulePanel schedulePanel = this.schedulePanels.get(eventType);
                schedulePanel.updateInformation(info);
            } else {
                SchedulePanel schedulePanel = new SchedulePanel(info);
                this.scheduleInformationPanel.add(schedulePanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
                                                 new Insets(0, 0, 0, 0), 0, 0));
                this.schedulePanels.put(eventType, schedulePanel);
            }
        }
    }

    /**
     * Shows one upload job in one of three layouts chosen by the constructor's download type: a
     * summary with a list button for generic files, the same for apps, or status, scheduled date,
     * progress and a cancel button for any other type.
     */
    private class FileDownloadPanel extends JPanel {

        private static final long serialVersionUID = 4263547516952231370L;

        private JButton buttonCancel;
        private JLabel labelDownloadStatus;
        private JLabel labelScheduledDate;
        private JLabel labelProgress;
        private JLabel labelStatus;
        private JButton buttonListFiles;
        /**
         * Set when the cancel button is clicked so later updates keep the button disabled while
         * the job is still active; updateInformation clears it once the status is no longer
         * active.
         */
        private boolean canceled;

        FileDownloadPanel(DownloadInformation downloadInformation) {
            super();
            setLayout(new GridBagLayout());
            // Starts at -1 because each layout uses ++row, which puts its first row at 0.
            int row = -1;
            this.canceled = false;

            this.labelDownloadStatus = new JLabel();
            this.labelScheduledDate = new JLabel();
            this.labelProgress = new JLabel();
            this.labelStatus = new JLabel();
            this.buttonListFiles = new JButton();

            this.buttonCancel = new JButton(Translator.translate(TranslationId.DEV_DLG_BUTTON_CANCEL));
            // The action reads the dialog's current device field when clicked, but the file name,
            // type and owner come from the DownloadInformation passed to the constructor, not from
            // later updates.
            this.buttonCancel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    canceled = true;
                    buttonCancel.setEnabled(false);
                    deviceManager.cancelUpload(new Device[] { device }, downloadInformation.getFileName(), downloadInformation.getDownloadType(),
                            downloadInformation.getFileOwner());
                }
            });
            //For generic file uploads we use a different layout
            if (downloadInformation.getDownloadType() == DownloadType.GENERICFILE_DOWNLOAD
                    || downloadInformation.getDownloadType() == DownloadType.GENERICFILE_DELETE) {
                // In the generic and app layouts the caption, the status text and the list button
                // share one cell in column 0 and are told apart only by their WEST, CENTER and
                // EAST anchors; the cancel button and the date and progress labels are not added,
                // so updateInformation's changes to them are not shown.
                JLabel labelDescription = new JLabel(Translator.translate(TranslationId.DEV_DLG_PROPS_UPL_STATUS));
                add(labelDescription, new GridBagConstraints(0, ++row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                             new Insets(4, 4, 4, 4), 0, 0));

                this.labelStatus.setText(Translator.translate(TranslationId.DEV_DLG_PROPS_UPL_JOBS));
                add(labelStatus, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                        new Insets(4, 4, 4, 4), 0, 0));
                this.buttonListFiles.setText(Translator.translate(TranslationId.DEV_DLG_PROPS_UPL_LIST_FILES));
                this.buttonListFiles.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The dialog is closed before the list is requested, so the listing opens
                        // after this dialog has gone.
                        closeDialog();
                        devicesPanel.listGenericFiles();
                    }
                });
                add(buttonListFiles, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                            new Insets(4, 4, 4, 4), 0, 0));
                setBorder(BorderFactory.createTitledBorder(Translator.translate(TranslationId.DEV_DLG_PROPS_UPL_GEN)));
               //Layout for app upload
            } else if (downloadInformation.getDownloadType() == DownloadType.APP_DOWNLOAD
                    || downloadInformation.getDownloadType() == DownloadType.APP_DELETE) {
                JLabel labelDescription = new JLabel(Translator.translate(TranslationId.DEV_DLG_PROPS_UPL_STATUS));
                add(labelDescription, new GridBagConstraints(0, ++row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                             new Insets(4, 4, 4, 4), 0, 0));

                this.labelStatus.setText(Translator.translate(TranslationId.DEV_DLG_PROPS_UPL_JOBS));
                add(labelStatus, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                        new Insets(4, 4, 4, 4), 0, 0));
                this.buttonListFiles.setText(Translator.translate(TranslationId.DEV_DLG_PROPS_UPL_LIST_APPS));
                this.buttonListFiles.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        closeDialog();
                        devicesPanel.listApps();
                    }
                });
                add(buttonListFiles, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                            new Insets(4, 4, 4, 4), 0, 0));
                // The border title is the download type's toString value rather than a translated
                // text.
                setBorder(BorderFactory.createTitledBorder(
                        downloadInformation.getDownloadType().toString()));
            } else {
                JLabel labelDescription = new JLabel(Translator.translate(TranslationId.DEV_DLG_UPLOAD_STATUS));
                add(labelDescription, new GridBagConstraints(0, ++row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                             new Insets(4, 4, 4, 4), 0, 0));
                add(labelDownloadStatus, new GridBagConstraints(1, row, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                                new Insets(4, 4, 4, 4), 0, 0));
                // The extra left inset of 30 keeps the cancel button away from the status value on
                // the same row.
                add(buttonCancel, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                         new Insets(4, 30, 4, 4), 0, 0));

                labelDescription = new JLabel(Translator.translate(TranslationId.DEV_DLG_UPLOAD_SCHEDULED_DATE));
                add(labelDescription, new GridBagConstraints(0, ++row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                             new Insets(4, 4, 4, 4), 0, 0));
                add(labelScheduledDate, new GridBagConstraints(1, row, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                               new Insets(4, 4, 4, 4), 0, 0));

                labelDescription = new JLabel(Translator.translate(TranslationId.DEV_DLG_UPLOAD_PROGRESS));
                add(labelDescription, new GridBagConstraints(0, ++row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                             new Insets(4, 4, 4, 4), 0, 0));
                add(labelProgress, new GridBagConstraints(1, row, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                          new Insets(4, 4, 4, 4), 0, 0));
                setBorder(BorderFactory.createTitledBorder(
                        downloadInformation.getDownloadType().toString()));
            }
            // Runs the same refresh used for later updates so the labels and button are set before
            // the panel is first shown.
            updateInformation(downloadInformation);
        }

        public void updateInformation(DownloadInformation info) {
            DownloadType dt = info.getDownloadType();
            DownloadStatus status = info.getDownloadStatus();
            this.labelDownloadStatus.setText(status.toString());
            // Dates are shown to the minute in the default time zone of the JVM.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            this.labelScheduledDate.setText(sdf.format(info.getScheduled()));
            // The date is visible only for SCHEDULED or FAILURE_RETRY; the text is still set for
            // other states, so it is correct if the state changes.
            this.labelScheduledDate.setVisible(status == DownloadStatus.SCHEDULED || status == DownloadStatus.FAILURE_RETRY);
            this.labelProgress.setText(Integer.toString(info.getProgress()) + "%"); //$NON-NLS-1$
            // Shown only while DOWNLOADING with a non-negative value, for example 40 gives "40%",
            // while -1 hides the label even during a download.
            this.labelProgress.setVisible(info.getProgress() >= 0 && status == DownloadStatus.DOWNLOADING);

            // Resetting the flag when the job stops being active lets a later active job of the
            // same type, which reuses this panel, be canceled again.
            if (!status.isActive()) {
                canceled = false;
            }
            boolean cancelButtonEnabled = !canceled && status.isActive();
            //Inhibit canceling upload of active baseline (note that baseline may have changed)
            switch (dt) {
                case SOFTWARE:
                    if (baselineManager.getActiveBaseline(device.getDeviceType()).hasSoftware()) {
                        cancelButtonEnabled = false;
                    }
                  break;
                case LANGUAGE:
                    if (baselineManager.getActiveBaseline(device.getDeviceType()).hasLanguage()) {
                        cancelButtonEnabled = false;
                    }
                  break;
                default:
                    break;
            }
            this.buttonCancel.setEnabled(cancelButtonEnabled);

            // Refits the dialog, since visibility changes above can alter the panel's size.
            repack();
        }
    }

    /**
     * Shows one scheduled event's state and time with a cancel button; only REBOOT and LOCK events
     * send a cancel request, while other types just mark the panel canceled.
     */
    private class SchedulePanel extends JPanel {

        private static final long serialVersionUID = 4263547516952231370L;

        private JLabel labelStateType;
        private JLabel labelScheduledDate;
        private JButton buttonCancel;
        private boolean canceled;

        SchedulePanel(DeviceScheduleInformation scheduleInformation) {
            super();
            setLayout(new GridBagLayout());
            int row = 0;
            this.canceled = false;

            this.labelStateType = new JLabel();
            this.labelScheduledDate = new JLabel();

            this.buttonCancel = new JButton(Translator.translate(TranslationId.DEV_DLG_BUTTON_CANCEL));
            this.buttonCancel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The flag is never reset in this class, so after one click the button stays
                    // disabled for as long as this panel is kept.
                    canceled = true;
                    buttonCancel.setEnabled(false);
                    if (scheduleInformation.getEventType() == DeviceScheduleEventType.REBOOT) {
                        deviceManager.cancelDeviceReboot(new Device[] { device });
                    } else if (scheduleInformation.getEventType() == DeviceScheduleEventType.LOCK) {
                        deviceManager.cancelDeviceLock(new Device[] { device });
                    }
                }
            });
            JLabel labelDescription = new JLabel(Translator.translate(TranslationId.DEV_DLG_SCH_STATE));
            add(labelDescription, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                         new Insets(4, 4, 4, 4), 0, 0));
            add(this.labelStateType, new GridBagConstraints(1, row, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                            new Insets(4, 4, 4, 4), 0, 0));
            add(this.buttonCancel, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                          new Insets(4, 30, 4, 4), 0, 0));

            labelDescription = new JLabel(Translator.translate(TranslationId.DEV_DLG_SCH_SCHEDULED_DATE));
            row++;
            add(labelDescription, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                         new Insets(4, 4, 4, 4), 0, 0));
            add(this.labelScheduledDate, new GridBagConstraints(1, row, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                                new Insets(4, 4, 4, 4), 0, 0));
            // Runs the shared refresh before the border is set, so the labels and the button state
            // are ready when the panel is added.
            updateInformation(scheduleInformation);
            setBorder(BorderFactory.createTitledBorder(scheduleInformation.getEventType().toString()));
        }

        public void updateInformation(DeviceScheduleInformation info) {
            DeviceScheduleStateType status = info.getStateType();

            this.labelStateType.setText(status.toString());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String labelScheduledDateText = null;
            // A time at or before the epoch counts as unscheduled and is shown as the translated
            // "now" text instead of a date.
            if (info.getScheduled().getTime() > 0) {
                labelScheduledDateText = sdf.format(info.getScheduled());
            } else {
                labelScheduledDateText = Translator.translate(TranslationId.DEV_DLG_SCH_SCHEDULED_NOW);
            }
            this.labelScheduledDate.setText(labelScheduledDateText);
            this.labelScheduledDate.setVisible(true);

            // Unlike the download panel, the state does not affect the button: it is enabled until
            // clicked, whatever the status.
            boolean cancelButtonEnabled = !canceled;
            this.buttonCancel.setEnabled(cancelButtonEnabled);

            repack();
        }
    }

    /**
     * Reloads the dialog whenever the device manager reports a change, but only while a device is
     * still known.
     */
    private class DeviceManagerListener implements ModelObjectListener {
        @Override
        public void modelObjectChanged(ModelObject source, Object property, Object value) {
            if (device == null) {
                return;
            }
            /* If updated device is this device, update views */
            if (property == null || !property.equals(device)) {
                device = deviceManager.getDevice(device.getDeviceId());
            } else {
                device = (Device) property;
            }

            // A null here means the manager no longer has the device. The field stays null, so the
            // check at the top ignores every later event and the dialog keeps its last values.
            if (device == null) {
                return;
            }

            updateDeviceInformation(device);
        }
    }

    @Override
    protected void doApply() {
        // not implemented
    }

    @Override
    protected void doClose() {
        // Unregistering stops updates from reaching a dialog that has been closed.
        deviceManager.removeListener(this.deviceManagerListener);
    }

    @Override
    protected FocusTraversal getFocusTraversal() {
        return this.focusTraversal;
    }

    @Override
    protected JPanel getPanel() {
        // Builds the content once, on the first call, and then returns the same panel on every
        // later call.
        if (this.panel == null) {
            build();
        }
        return this.panel;
    }

    @Override
    protected boolean hasValidInput() {
        // There is nothing to edit in this dialog, so the input is always treated as valid.
        return true;
    }
}

/*
 * Builds a modal dialog that sends boot software to the given devices. getPanel() builds the
 * content on its first call: the file selection panel, the download time group with its date
 * picker, and the activation group. The constructor then restores the last used file or URL from
 * UserSettings. On apply, sendRequest reads the source, the optional start time and the activation
 * choice, writes the source back to UserSettings and passes everything to DeviceManager.uploadFile
 * in a single call for all devices.
 */
package com.ralvenex.pdmgui.presentation.filehandling.softwares;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.devices.DeviceManager.DeviceUpgradeActivation;
import com.ralvenex.pdmgui.model.devices.DownloadType;
import com.ralvenex.pdmgui.model.packages.PackageManager;
import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.model.software.SoftwareType;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;
import com.lavantech.gui.comp.DateTimePicker;
import com.lavantech.gui.comp.LocaleSpecificResources;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A dialog to send boot software to devices, with the time to send it and when the devices may
 * restart. It works like the FirmwareUpgradeDialog, for boot software files.
 */
public class BootUpgradeDialog extends PdmDialog {

    private static final long serialVersionUID = 4511583623067286102L;

    /**
     * Keys under which the last source, and whether it was a URL, persist between dialogs.
     * sendRequest writes them and the constructor reads them back.
     */
    private static final String LAST_USED_FILE_SETTING = "com.ralvenex.pdmgui.presentation.filehandling.boot.lastUsedFile";
    private static final String LAST_SELECTED_FILE_IS_URL_SETTING = "com.ralvenex.pdmgui.presentation.filehandling.boot.lastUsedFileIsUrl";

    private final DeviceManager deviceManager;
    private final SoftwareManager softwareManager;
    private final PackageManager packageManager;
    /**
     * All devices get the same file and timing in one uploadFile call.
     */
    private final Device[] devices;

    private JPanel panel;
    private FirmwareUpgradeFileSelectionPanel upperPanel;
    private JRadioButton immediateDownloadButton;
    private JRadioButton scheduledRadioButton;
    private DateTimePicker customPicker;
    private JRadioButton immediateActivationButton;
    private JRadioButton whenIdleButton;
    private JRadioButton idleInChargerButton;
    private JRadioButton afterRestartButton;
    /**
     * Filled in build(): the file panel's own order comes first, then each radio button and the
     * picker in the order they are added.
     */
    private FocusTraversal traversal;

    public BootUpgradeDialog(JPanel parent, Device[] devices, DeviceManager deviceManager, SoftwareManager softwareManager,
            PackageManager packageManager) {
        super(parent, Translator.translate(TranslationId.BOOT_UPGR_DLG_TITLE), true, true);
        this.deviceManager = deviceManager;
        this.softwareManager = softwareManager;
        this.packageManager = packageManager;
        this.devices = devices;
        initDialog();
        // upperPanel exists only after build() has run, so initDialog() has to have built the
        // panel before this line. The fallbacks are an empty source and false, meaning a file
        // rather than a URL.
        upperPanel.setSelectedItem(UserSettings.getInstance().getString(LAST_USED_FILE_SETTING, ""),
                UserSettings.getInstance().getBoolean(LAST_SELECTED_FILE_IS_URL_SETTING, false));
    }

    private void build() {
        upperPanel = new FirmwareUpgradeFileSelectionPanel(softwareManager, packageManager, devices, SoftwareType.BOOT);
        // Must exist before the first addRadioButton call, since each button is appended to it.
        traversal = new FocusTraversal();
        traversal.append(upperPanel.getFocusTraversal());

        String immediately = Translator.translate(TranslationId.BOOT_UPGR_DLG_IMMEDIATELY);
        JPanel downloadPanel = new JPanel(new GridBagLayout());
        downloadPanel.setBorder(BorderFactory.createTitledBorder(Translator.translate(TranslationId.BOOT_UPGR_DLG_DOWN_TIME)));
        immediateDownloadButton = addRadioButton(downloadPanel, immediately, 0);
        // Immediate download is the default, which matches the picker starting disabled.
        immediateDownloadButton.setSelected(true);
        scheduledRadioButton = addRadioButton(downloadPanel, Translator.translate(TranslationId.BOOT_UPGR_DLG_LATER), 1);
        ButtonGroup downloadGroup = new ButtonGroup();
        downloadGroup.add(immediateDownloadButton);
        downloadGroup.add(scheduledRadioButton);
        // The picker is usable only while "later" is chosen.
        ActionListener scheduleListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                customPicker.setEnabled(scheduledRadioButton.isSelected());
            }
        };
        // Both buttons share the listener, so a click on either one updates the picker's enabled
        // state.
        immediateDownloadButton.addActionListener(scheduleListener);
        scheduledRadioButton.addActionListener(scheduleListener);
        // The listener reads customPicker only when a button is clicked, so creating the picker
        // after the listener is fine. It starts disabled because immediate download is
        // preselected.
        createDateTimePicker();
        customPicker.setEnabled(false);
        downloadPanel.add(customPicker, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(5, 8, 0, 8), 0, 0));
        traversal.addNextComponent(customPicker);

        JPanel activationPanel = new JPanel(new GridBagLayout());
        activationPanel.setBorder(BorderFactory.createTitledBorder(Translator.translate(TranslationId.BOOT_UPGR_DLG_REBOOT_WHEN)));
        immediateActivationButton = addRadioButton(activationPanel, immediately, 0);
        whenIdleButton = addRadioButton(activationPanel, Translator.translate(TranslationId.BOOT_UPGR_DLG_WHEN_IDLE), 1);
        // When idle is the default, the same value sendRequest falls back to when none of the
        // other three activation buttons is selected.
        whenIdleButton.setSelected(true);
        idleInChargerButton = addRadioButton(activationPanel, Translator.translate(TranslationId.BOOT_UPGR_DLG_IDLE_CHARGER), 2);
        afterRestartButton = addRadioButton(activationPanel, Translator.translate(TranslationId.BOOT_UPGR_DLG_MAN_RESTART), 3);
        ButtonGroup activationGroup = new ButtonGroup();
        activationGroup.add(immediateActivationButton);
        activationGroup.add(whenIdleButton);
        activationGroup.add(idleInChargerButton);
        activationGroup.add(afterRestartButton);

        // As for firmware, the time options are shown only with SYSPDM; otherwise their defaults apply.
        JPanel lowerPanel = new JPanel();
        lowerPanel.setLayout(new BoxLayout(lowerPanel, BoxLayout.X_AXIS));
        lowerPanel.add(downloadPanel);
        lowerPanel.add(activationPanel);
        // The hidden panels keep their defaults, so without SYSPDM the request always starts at
        // once and activates when idle.
        lowerPanel.setVisible(Config.isSet(SystemSetting.SYSPDM));

        panel = new JPanel(new GridBagLayout());
        panel.add(upperPanel, new GridBagConstraints(0, 0, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(lowerPanel, new GridBagConstraints(0, 1, GridBagConstraints.REMAINDER, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 0, 8), 0, 0));

        addDefaultDialogButton(PdmDialog.DialogButton.OK);
        addDialogButton(PdmDialog.DialogButton.CANCEL);
        setResizable(false);
    }

    /**
     * Row 0 gets no top inset and later rows 1 pixel, which keeps the buttons close under the
     * title border. Every button also joins the focus order.
     */
    private JRadioButton addRadioButton(JPanel target, String text, int row) {
        JRadioButton button = new JRadioButton(text);
        button.setIconTextGap(10);
        target.add(button, new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(row == 0 ? 0 : 1, 8, 0, 8), 0, 0));
        traversal.addNextComponent(button);
        return button;
    }

    /** The picker allows a time from now up to 100 days ahead. */
    private void createDateTimePicker() {
        LocaleSpecificResources.setHourFormat(2);
        // The earliest selectable moment is when the dialog is built and the latest is 100 days
        // later. For example, built at 10:00 on day 0, the last choice is 10:00 on day 100.
        GregorianCalendar calendar = new GregorianCalendar();
        // Cloned so that adding 100 days leaves the minimum unchanged.
        GregorianCalendar maxCal = (GregorianCalendar) calendar.clone();
        maxCal.add(Calendar.DAY_OF_MONTH, 100);
        customPicker = new DateTimePicker(calendar, "dd-MMM-yyyy HH:mm:ss", true, true, Locale.ENGLISH);
        customPicker.getCalendarPanel().setMinSelectableDate(calendar);
        customPicker.getCalendarPanel().setMaxSelectableDate(maxCal);
        customPicker.getTimePanel().setMinSelectableTime(calendar);
        customPicker.getTimePanel().setMaxSelectableTime(maxCal);
        customPicker.setLocale(Locale.ENGLISH);
    }

    /**
     * The source stays empty when neither the imported-files nor the URL choice is selected. isUrl
     * is true only for the URL choice.
     */
    private void sendRequest() {
        String source = "";
        boolean isUrl = false;
        if (upperPanel.isImportedFilesButtonSelected()) {
            source = upperPanel.getSelectedItem().toString();
        } else if (upperPanel.isUrlButtonSelected()) {
            source = upperPanel.getUrl();
            isUrl = true;
        }
        // null means the download starts at once. A date is sent only while "later" is selected,
        // even if the picker holds one.
        Date startDownloadsAfter = scheduledRadioButton.isSelected() ? customPicker.getDate() : null;
        // Starts at WHEN_IDLE, so that value stands when whenIdleButton or no button is selected.
        DeviceUpgradeActivation activationWhen = DeviceUpgradeActivation.WHEN_IDLE;
        if (immediateActivationButton.isSelected()) {
            activationWhen = DeviceUpgradeActivation.IMMIDIATE;
        } else if (idleInChargerButton.isSelected()) {
            activationWhen = DeviceUpgradeActivation.WHEN_IDLE_IN_CHARGER;
        } else if (afterRestartButton.isSelected()) {
            activationWhen = DeviceUpgradeActivation.AFTER_RESTART;
        }
        // Stored before the upload is requested, so the next dialog preselects this source.
        UserSettings.getInstance().setString(LAST_USED_FILE_SETTING, source);
        UserSettings.getInstance().setBoolean(LAST_SELECTED_FILE_IS_URL_SETTING, isUrl);
        deviceManager.uploadFile(devices, source, isUrl, DownloadType.BOOTSOFTWARE, startDownloadsAfter, activationWhen, "", false);
    }

    @Override
    protected void doApply() {
        // The request is sent before closing, while the dialog's controls can still be read.
        sendRequest();
        closeDialog();
    }

    @Override
    protected void doClose() {
        // Nothing to clean up: the settings are stored when the request is sent.
    }

    @Override
    protected FocusTraversal getFocusTraversal() {
        return traversal;
    }

    @Override
    protected JPanel getPanel() {
        // The first call builds everything. Later calls return the same panel, so build() runs
        // once.
        if (panel == null) {
            build();
        }
        return panel;
    }

    @Override
    protected boolean hasValidInput() {
        // The checks stop at the first problem, so at most one message is shown per attempt.
        if (upperPanel.isImportedFilesButtonSelected() && upperPanel.getSelectedItem() == null) {
            JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.BOOT_UPGR_DLG_SEL_MESSAGE),
                    Translator.translate(TranslationId.BOOT_UPGR_DLG_SEL_TITLE), JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        // Only an exactly empty URL is refused. A URL made of spaces passes this check.
        if (upperPanel.isUrlButtonSelected() && upperPanel.getUrl().equals("")) {
            JOptionPane.showMessageDialog(this, Translator.translate(TranslationId.BOOT_UPGR_DLG_EMPT_MESSAGE),
                    Translator.translate(TranslationId.BOOT_UPGR_DLG_EMPT_TITLE), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
}

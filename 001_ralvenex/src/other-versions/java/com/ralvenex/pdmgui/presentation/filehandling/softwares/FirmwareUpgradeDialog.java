/*
 * Builds a modal dialog that sends a software file to a set of devices. The upper part picks
 * either an imported file or a URL. A lower part, visible only when the SYSPDM system setting is
 * on, picks when to download (now or at a chosen date and time) and when the device reboots into
 * the new software. The layout is built lazily by getPanel, and initUI writes the remembered
 * choice into upperPanel, so the panel must exist before initUI runs. hasValidInput rejects a
 * missing file or an empty URL. doApply hands the upload to DeviceManager, stores the path and URL
 * flag in UserSettings for the next opening, and then closes the dialog.
 */
package com.ralvenex.pdmgui.presentation.filehandling.softwares;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.devices.DeviceManager.DeviceUpgradeActivation;
import com.ralvenex.pdmgui.model.devices.DownloadType;
import com.ralvenex.pdmgui.model.packages.PackageManager;
import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;
import com.lavantech.gui.comp.DateTimePicker;
import com.lavantech.gui.comp.LocaleSpecificResources;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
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
import javax.swing.SwingConstants;

/**
 * Shows a dialog where the user can select an import file, download time and
 * reboot settings.
 */
public class FirmwareUpgradeDialog extends PdmDialog implements ActionListener {
    private static final long serialVersionUID = -3695983350188686185L;
    private static final String TITLE = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_TITLE);
    private static final String DOWNLOAD_TIME = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_DOWN_TIME);
    private static final String REBOOT_WHEN = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_REBOOT_WHEN);

    /**
     * UserSettings keys for the last path sent and whether it was a URL. sendRequest writes them,
     * and initUI reads them back with an empty path and false as defaults.
     */
    private static final String LAST_USED_FILE_SETTING = "com.ralvenex.pdmgui.presentation.filehandling.firmware.lastUsedFile";
    private static final String LAST_SELECTED_FILE_IS_URL_SETTING = "com.ralvenex.pdmgui.presentation.filehandling.firmware.lastUsedFileIsUrl";

    /**
     * One group per titled panel keeps exactly one download choice and exactly one reboot choice
     * selected.
     */
    private ButtonGroup downloadRadioBtnGroup;
    private ButtonGroup activationButtonGroup;

    private JRadioButton immediateDownloadButton;
    private JRadioButton scheduledRadioButton;
    private JRadioButton immediateActivationButton;
    private JRadioButton whenIdleButton;
    private JRadioButton idleInChargerButton;
    private JRadioButton afterRestartButton;

    /**
     * Records the moment the picker was created; it serves as both the picker's initial value and
     * the earliest selectable date and time.
     */
    private GregorianCalendar calendar;
    private DateTimePicker customPicker;

    /**
     * Stays null until getPanel first calls build; this null check is what makes construction of
     * the layout lazy.
     */
    private JPanel panel;
    private SoftwareUpgradeFileSelectionPanel upperPanel;

    private final Device[] devices;
    private final SoftwareManager softwareManager;
    private final PackageManager packageManager;
    private final DeviceManager deviceManager;

    private FocusTraversal traversal;

    /**
     * initUI needs upperPanel, which exists only after build has run, so the panel has to be built
     * before initUI is called here.
     */
    public FirmwareUpgradeDialog(final JPanel parent, final Device[] devices,
            final DeviceManager deviceManager, final SoftwareManager softwareManager,
            final PackageManager packageManager) {
        super(parent, TITLE, true, true);
        this.deviceManager = deviceManager;
        this.softwareManager = softwareManager;
        this.packageManager = packageManager;
        this.devices = devices;
        initDialog();
        initUI();
    }

    private void initUI() {
        // Restores the last file or URL so that a repeated upgrade starts with the previous choice
        // already selected.
        final String lastUsedFile = UserSettings.getInstance().getString(LAST_USED_FILE_SETTING, "");
        final boolean lastUsedFileIsUrl = UserSettings.getInstance().getBoolean(LAST_SELECTED_FILE_IS_URL_SETTING,
                false);
        upperPanel.setSelectedItem(lastUsedFile, lastUsedFileIsUrl);
    }

    private void build() {
        // SYSPDM decides whether the download and reboot options are shown. When it is off they
        // are hidden but still created, so sendRequest reads their defaults: a null date and
        // WHEN_IDLE.
        final boolean syspdmSet = Config.isSet(SystemSetting.SYSPDM);
        upperPanel = new SoftwareUpgradeFileSelectionPanel(softwareManager, packageManager, devices);

        final JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
        final JPanel downloadPanel = new JPanel(new GridBagLayout());
        downloadPanel.setBorder(BorderFactory.createTitledBorder(DOWNLOAD_TIME));
        final String immediateText = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_IMMEDIATELY);
        immediateDownloadButton = new JRadioButton(immediateText);
        immediateDownloadButton.setIconTextGap(10);
        immediateDownloadButton.setMnemonic(KeyEvent.VK_M);
        // Immediate download is the default, which is why the date picker starts disabled further
        // down.
        immediateDownloadButton.setSelected(true);
        immediateDownloadButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        immediateDownloadButton.addActionListener(this);
        downloadPanel.add(immediateDownloadButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 8, 0, 8), 0, 0));
        final String laterText = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_LATER);
        scheduledRadioButton = new JRadioButton(laterText);
        scheduledRadioButton.setIconTextGap(10);
        scheduledRadioButton.setMnemonic(KeyEvent.VK_L);
        scheduledRadioButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        // Both download buttons share this listener, which enables the picker only while the
        // scheduled option is selected.
        scheduledRadioButton.addActionListener(this);
        downloadPanel.add(scheduledRadioButton, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(1, 8, 0, 8), 0, 0));
        downloadRadioBtnGroup = new ButtonGroup();
        downloadRadioBtnGroup.add(scheduledRadioButton);
        downloadRadioBtnGroup.add(immediateDownloadButton);
        createDateTimePicker();
        // Starts disabled to match the initial immediate selection; actionPerformed enables it
        // again when the user chooses the scheduled option.
        customPicker.setEnabled(false);
        downloadPanel.add(customPicker, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(5, 8, 0, 8), 0, 0));
        final JPanel activationPanel = new JPanel(new GridBagLayout());
        activationPanel.setBorder(BorderFactory.createTitledBorder(REBOOT_WHEN));
        // The reboot buttons have no listener because nothing in the dialog reacts to them until
        // sendRequest reads their state.
        immediateActivationButton = new JRadioButton(immediateText);
        immediateActivationButton.setIconTextGap(10);
        immediateActivationButton.setMnemonic(KeyEvent.VK_T);
        immediateActivationButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        activationPanel.add(immediateActivationButton, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 8, 0, 8), 0, 0));
        final String whenIdleText = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_WHEN_IDLE);
        whenIdleButton = new JRadioButton(whenIdleText);
        // When idle is the default reboot choice, matching the value sendRequest falls back to.
        whenIdleButton.setSelected(true);
        whenIdleButton.setIconTextGap(10);
        whenIdleButton.setMnemonic(KeyEvent.VK_W);
        whenIdleButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        activationPanel.add(whenIdleButton, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(1, 8, 0, 8), 0, 0));
        final String idleInChargerText = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_IDLE_CHARGER);
        idleInChargerButton = new JRadioButton(idleInChargerText);
        idleInChargerButton.setIconTextGap(10);
        idleInChargerButton.setMnemonic(KeyEvent.VK_C);
        idleInChargerButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        activationPanel.add(idleInChargerButton, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(1, 8, 0, 8), 0, 0));
        final String afterRestartText = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_MAN_RESTART);
        afterRestartButton = new JRadioButton(afterRestartText);
        afterRestartButton.setIconTextGap(10);
        afterRestartButton.setMnemonic(KeyEvent.VK_F);
        afterRestartButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        // The last row takes the spare weight and fills its cell, which pushes the earlier rows to
        // the top of the panel.
        activationPanel.add(afterRestartButton, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(1, 8, 0, 8), 0, 0));
        activationButtonGroup = new ButtonGroup();
        activationButtonGroup.add(immediateActivationButton);
        activationButtonGroup.add(whenIdleButton);
        activationButtonGroup.add(idleInChargerButton);
        activationButtonGroup.add(afterRestartButton);
        mainPanel.add(downloadPanel);
        mainPanel.add(activationPanel);
        mainPanel.setEnabled(syspdmSet);
        mainPanel.setVisible(syspdmSet);
        panel = new JPanel(new GridBagLayout());
        // The file selector spans the full width of row 0 with no vertical weight, so the options
        // row below takes any extra height.
        panel.add(upperPanel, new GridBagConstraints(0, 0, GridBagConstraints.REMAINDER, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(mainPanel, new GridBagConstraints(0, 1, GridBagConstraints.REMAINDER, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 0, 8), 0, 0));
        // Focus moves through the selector's own components first, then the download choices and
        // picker, then the reboot choices from top to bottom.
        traversal = new FocusTraversal();
        traversal.append(upperPanel.getFocusTraversal());
        traversal.addNextComponent(immediateDownloadButton);
        traversal.addNextComponent(scheduledRadioButton);
        traversal.addNextComponent(customPicker);
        traversal.addNextComponent(immediateActivationButton);
        traversal.addNextComponent(whenIdleButton);
        traversal.addNextComponent(idleInChargerButton);
        traversal.addNextComponent(afterRestartButton);
        // OK is the default button and Cancel is added as a plain button; doApply runs the OK
        // action.
        addDefaultDialogButton(DialogButton.OK);
        addDialogButton(DialogButton.CANCEL);
        this.setResizable(false);
    }

    private void createDateTimePicker() {
        // Date and Time picker
        LocaleSpecificResources.setHourFormat(2);
        calendar = new GregorianCalendar();
        // A clone moved 100 days ahead gives the upper bound and leaves calendar unchanged;
        // opening the dialog at 10:00 allows choices up to 10:00 a hundred days later.
        final GregorianCalendar calendar1 = (GregorianCalendar) calendar.clone();
        calendar1.add(Calendar.DATE, 100);
        customPicker = new DateTimePicker(calendar, "dd-MMM-yyyy HH:mm:ss", true, true, Locale.ENGLISH);
        customPicker.getCalendarPanel().setMinSelectableDate(calendar);
        customPicker.getCalendarPanel().setMaxSelectableDate(calendar1);
        customPicker.getTimePanel().setMinSelectableTime(calendar);
        customPicker.getTimePanel().setMaxSelectableTime(calendar1);
        customPicker.setLocale(Locale.ENGLISH);
        customPicker.getTimePanel().getClockPanel().setHourNeedleColor(Color.DARK_GRAY);
        customPicker.getTimePanel().getClockPanel().setMinNeedleColor(Color.DARK_GRAY.brighter());
        customPicker.getTimePanel().getClockPanel().setSecNeedleColor(Color.DARK_GRAY.brighter().brighter());
        customPicker.getCalendarPanel().setSelectedDayColor(Color.ORANGE);
        customPicker.getCalendarPanel().setUnavailableDayColor(Color.DARK_GRAY);
        customPicker.setBounds(160, 179, 160, 21);
        customPicker.setDisplayTodayButton(false);
        customPicker.getDropDownButton().setVisible(false);
        customPicker.setDateTimePopupAutoCancelEnabled(true);
        customPicker.setAutoscrolls(true);
        customPicker.setFocusable(true);
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        updateRadioButtonSelection();
    }

    private void updateRadioButtonSelection() {
        // Reading the selected state instead of the event source lets one method serve both
        // download buttons.
        customPicker.setEnabled(scheduledRadioButton.isSelected());
    }

    private void sendRequest() {
        String path = "";
        boolean isUrl = false;
        // If neither source option is selected, path stays empty and isUrl stays false, and those
        // values are both sent and stored.
        if (upperPanel.isImportedFilesButtonSelected()) {
            path = upperPanel.getSelectedItem().toString();
        }
        else if (upperPanel.isUrlButtonSelected()) {
            path = upperPanel.getUrl();
            isUrl = true;
        }
        // A null date means an immediate download; only the scheduled option passes the picker's
        // date on.
        Date date = null;
        if (scheduledRadioButton.isSelected()) {
            date = customPicker.getDate();
        }
        // Starting from WHEN_IDLE means the default reboot choice still applies if no button
        // matches.
        DeviceUpgradeActivation activation = DeviceUpgradeActivation.WHEN_IDLE;
        if (immediateActivationButton.isSelected()) {
            activation = DeviceUpgradeActivation.IMMIDIATE;
        }
        else if (whenIdleButton.isSelected()) {
            activation = DeviceUpgradeActivation.WHEN_IDLE;
        }
        else if (idleInChargerButton.isSelected()) {
            activation = DeviceUpgradeActivation.WHEN_IDLE_IN_CHARGER;
        }
        else if (afterRestartButton.isSelected()) {
            activation = DeviceUpgradeActivation.AFTER_RESTART;
        }
        // The settings are saved before the upload call, so the choice is kept even if uploadFile
        // throws.
        UserSettings.getInstance().setString(LAST_USED_FILE_SETTING, path);
        UserSettings.getInstance().setBoolean(LAST_SELECTED_FILE_IS_URL_SETTING, isUrl);
        // DownloadType.SOFTWARE is always passed here, whichever file the selector offered.
        deviceManager.uploadFile(devices, path, isUrl, DownloadType.SOFTWARE, date, activation);
    }

    @Override
    public void doApply() {
        sendRequest();
        // The dialog closes as soon as the request is handed off, and nothing from the upload is
        // checked here.
        closeDialog();
    }

    @Override
    public void doClose() {
    }

    @Override
    protected FocusTraversal getFocusTraversal() {
        return traversal;
    }

    @Override
    protected JPanel getPanel() {
        // Builds only on the first call, so later calls return the same panel and the same
        // component fields.
        if (panel == null) {
            build();
        }
        return panel;
    }

    @Override
    public boolean hasValidInput() {
        // Returns false, after showing a message, when the imported-file option has no selection
        // or the URL option has an empty string; otherwise the input counts as valid.
        if (upperPanel.isImportedFilesButtonSelected() && upperPanel.getSelectedItem() == null) {
            final String message = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_SEL_MESSAGE);
            final String title = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_SEL_TITLE);
            JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        if (upperPanel.isUrlButtonSelected() && upperPanel.getUrl().equals("")) {
            JOptionPane.showMessageDialog(this, Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_EMPT_MESSAGE),
                    Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_EMPT_TITLE), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }
}

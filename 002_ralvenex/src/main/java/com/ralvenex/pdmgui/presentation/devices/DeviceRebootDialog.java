/*
 * Shows a dialog that lets the user reboot a set of devices. The user chooses when the request
 * applies, either now or at a date and time within the next 100 days, and in which device state it
 * takes effect: immediately, when idle, or when idle in a charger. The content is built lazily on
 * the first getPanel call, and the two time radio buttons feed actionPerformed, which enables the
 * picker only for the scheduled choice. On OK, doApply reads the selections in sendRequest, passes
 * the devices, state and time to the DeviceManager, then closes the dialog.
 */
package com.ralvenex.pdmgui.presentation.devices;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.devices.DeviceScheduleStateType;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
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
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

/**
 * Acts as its own listener for the two time radio buttons, so toggling either one re-evaluates
 * whether the date picker is usable.
 */
public class DeviceRebootDialog extends PdmDialog implements ActionListener
{
    private static final long serialVersionUID = -3695983350188686185L;

    private static final String TITLE = Translator.translate(TranslationId.DEV_REBOOT_TITLE);
    private static final String ACTION_TIME = Translator.translate(TranslationId.DEV_REBOOT_TIME);
    private static final String REBOOT_DEVICE_STATE = Translator.translate(TranslationId.DEV_REBOOT_DEVICESTATE);

    /**
     * Root content returned by getPanel; it stays null until build runs, and that null check is
     * what makes the build happen only once.
     */
    private JPanel panel;
    private ButtonGroup downloadRadioBtnGroup;
    private ButtonGroup activationButtonGroup;
    private JRadioButton immediateDownloadButton;
    private JRadioButton scheduledRadioButton;

    private JRadioButton immediateActivationButton;
    private JRadioButton whenIdleButton;
    private JRadioButton idleInChargerButton;

    /**
     * Moment the picker was created; serves as its initial value and as the lower bound of both
     * the selectable date and the selectable time.
     */
    private GregorianCalendar calendar;
    private DateTimePicker customPicker;
    private FocusTraversal traversal;

    /**
     * Devices the reboot is sent to; handed as one array to rebootDevice.
     */
    private final Device[] devices;
    private final DeviceManager deviceManager;


    public DeviceRebootDialog(JPanel parent, Device[] devices, DeviceManager deviceManager)
    {
        super(parent, TITLE, true, true);
        this.deviceManager = deviceManager;
        this.devices = devices;
        initDialog();
    }

    private void build()
    {

        // When SYSPDM is off the whole option area is hidden below, so the user cannot change the
        // defaults and sendRequest sends a null time with WHEN_IDLE.
        final boolean sysPdm = Config.isSet(SystemSetting.SYSPDM);

        JPanel horizontalPanel = new JPanel();
        horizontalPanel.setLayout(new BoxLayout(horizontalPanel, BoxLayout.X_AXIS));

        // Download time panel
        JPanel timePanel = new JPanel(new GridBagLayout());
        timePanel.setBorder(BorderFactory.createTitledBorder(ACTION_TIME));

        final String immediatelyString = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_IMMEDIATELY);
        immediateDownloadButton = new JRadioButton(immediatelyString);
        immediateDownloadButton.setIconTextGap(10);
        immediateDownloadButton.setMnemonic(KeyEvent.VK_M);
        // Immediate is the default, which matches the picker being disabled right after it is
        // created.
        immediateDownloadButton.setSelected(true);
        immediateDownloadButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        immediateDownloadButton.addActionListener(this);
        timePanel.add(immediateDownloadButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 0, 8), 0, 0));

        String translatedString = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_LATER);
        scheduledRadioButton = new JRadioButton(translatedString);
        scheduledRadioButton.setIconTextGap(10);
        scheduledRadioButton.setMnemonic(KeyEvent.VK_L);
        scheduledRadioButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        scheduledRadioButton.addActionListener(this);

        timePanel.add(scheduledRadioButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 8, 0, 8), 0, 0));

        // The group makes the two time choices exclusive; since one starts selected, one always
        // stays selected, which sendRequest relies on to pick between null and the picker date.
        downloadRadioBtnGroup = new ButtonGroup();
        downloadRadioBtnGroup.add(scheduledRadioButton);
        downloadRadioBtnGroup.add(immediateDownloadButton);

        // Must run before the picker is placed in the panel or the traversal, because it is what
        // creates customPicker.
        createDateTimePicker();
        customPicker.setEnabled(false);

        // Make picker have some space and be left justified
        timePanel.add(customPicker, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 8, 0, 8), 0, 0));

        // Device state panel
        JPanel idleStatesPanel = new JPanel(new GridBagLayout());
        idleStatesPanel.setBorder(BorderFactory.createTitledBorder(REBOOT_DEVICE_STATE));

        immediateActivationButton = new JRadioButton(immediatelyString);
        immediateActivationButton.setIconTextGap(10);
        immediateActivationButton.setMnemonic(KeyEvent.VK_T);
        // None of the state buttons get an action listener: they do not affect the picker and are
        // only read in sendRequest.
        immediateActivationButton.setHorizontalTextPosition(SwingConstants.RIGHT);

        idleStatesPanel
                .add(immediateActivationButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 0, 8), 0, 0));

        translatedString = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_WHEN_IDLE);
        whenIdleButton = new JRadioButton(translatedString);
        // When idle is the default device state, the same value sendRequest falls back to.
        whenIdleButton.setSelected(true);
        whenIdleButton.setIconTextGap(10);
        whenIdleButton.setMnemonic(KeyEvent.VK_W);
        whenIdleButton.setHorizontalTextPosition(SwingConstants.RIGHT);

        idleStatesPanel.add(whenIdleButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 8, 0, 8), 0, 0));

        translatedString = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_IDLE_CHARGER);
        idleInChargerButton = new JRadioButton(translatedString);
        idleInChargerButton.setIconTextGap(10);
        idleInChargerButton.setMnemonic(KeyEvent.VK_C);
        idleInChargerButton.setHorizontalTextPosition(SwingConstants.RIGHT);

        idleStatesPanel
                .add(idleInChargerButton, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 8, 0, 8), 0, 0));

        activationButtonGroup = new ButtonGroup();
        activationButtonGroup.add(immediateActivationButton);
        activationButtonGroup.add(whenIdleButton);
        activationButtonGroup.add(idleInChargerButton);

        horizontalPanel.add(timePanel);
        horizontalPanel.add(idleStatesPanel);

        horizontalPanel.setEnabled(sysPdm);
        horizontalPanel.setVisible(sysPdm);

        panel = new JPanel(new GridBagLayout());
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the option row spans the full width
        // of the root panel.
        panel.add(horizontalPanel, new GridBagConstraints(0, 0, 0, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 0, 8), 0, 0));

        // Setup the focus traversal
        traversal = new FocusTraversal();
        traversal.addNextComponent(immediateDownloadButton);
        traversal.addNextComponent(scheduledRadioButton);
        traversal.addNextComponent(customPicker);
        traversal.addNextComponent(immediateActivationButton);
        traversal.addNextComponent(whenIdleButton);
        traversal.addNextComponent(idleInChargerButton);

        addDefaultDialogButton(DialogButton.OK);
        addDialogButton(DialogButton.CANCEL);
        setResizable(false);
    }

    private void createDateTimePicker()
    {
        // Called on the library class rather than on the picker instance, so the hour format is
        // not tied to this picker alone.
        LocaleSpecificResources.setHourFormat(2); // 24 hour clock

        // Window start time
        calendar = new GregorianCalendar();
        // Window end time = start + 100 days
        GregorianCalendar endDate = (GregorianCalendar) calendar.clone();
        // Example: if the dialog opens at 14:00, the latest selectable moment is 14:00 one hundred
        // calendar days later; the date and time panels share these same start and end bounds.
        endDate.add(Calendar.DATE, 100);

        // The pattern shows the day, the abbreviated month, the year and 24-hour time to the
        // second, always in English regardless of the system locale.
        customPicker = new DateTimePicker(calendar, "dd-MMM-yyyy HH:mm:ss", true, true, Locale.ENGLISH);
        customPicker.getCalendarPanel().setMinSelectableDate(calendar);
        customPicker.getCalendarPanel().setMaxSelectableDate(endDate);
        customPicker.getTimePanel().setMinSelectableTime(calendar);
        customPicker.getTimePanel().setMaxSelectableTime(endDate);

        customPicker.setLocale(Locale.ENGLISH);

        // Clock panel needle colour
        customPicker.getTimePanel().getClockPanel().setHourNeedleColor(Color.DARK_GRAY);
        customPicker.getTimePanel().getClockPanel().setMinNeedleColor(Color.DARK_GRAY.brighter());
        customPicker.getTimePanel().getClockPanel().setSecNeedleColor(Color.DARK_GRAY.brighter().brighter());

        // Date panel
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
    public void actionPerformed(ActionEvent e)
    {
        // Fires for either time button; recomputing from the current selection instead of the
        // event source keeps the picker state right whichever button was clicked.
        updateRadioButtonSelection();
    }

    //Make the DateTimePicker not editable when the scheduledRadioButton isn't selected
    private void updateRadioButtonSelection()
    {
        customPicker.setEnabled(scheduledRadioButton.isSelected());
    }


    private void sendRequest()
    {
        // Null means the reboot is immediate; only the scheduled choice supplies the picker's
        // date.
        Date downloadTime = null;
        if (scheduledRadioButton.isSelected())
        {
            downloadTime = customPicker.getDate();
        }

        // Starts as WHEN_IDLE so a value exists even if no state button reports selected; the
        // chain below replaces it with the selected choice.
        DeviceScheduleStateType activationTime = DeviceScheduleStateType.WHEN_IDLE;

        if (immediateActivationButton.isSelected())
        {
            activationTime = DeviceScheduleStateType.IMMEDIATE;
        }
        else if (whenIdleButton.isSelected())
        {
            activationTime = DeviceScheduleStateType.WHEN_IDLE;
        }
        else if (idleInChargerButton.isSelected())
        {
            activationTime = DeviceScheduleStateType.WHEN_IDLE_IN_CHARGER;
        }

        // One call carries the whole device array with a single state and time.
        deviceManager.rebootDevice(devices, activationTime, downloadTime);
    }

    @Override
    public void doApply()
    {
        // Sends without further checks, since hasValidInput accepts every combination of choices.
        sendRequest();
        closeDialog();
    }

    /**
     * Nothing is sent until doApply, so closing by any other path needs no cleanup.
     */
    @Override
    public void doClose()
    {

    }

    @Override
    protected FocusTraversal getFocusTraversal()
    {
        // Null until build has run through getPanel.
        return traversal;
    }

    @Override
    protected JPanel getPanel()
    {
        // Builds only on the first call; later calls return the same panel, so repeated calls
        // never duplicate components or listeners.
        if (panel == null)
        {
            build();
        }
        return panel;
    }

    @Override
    public boolean hasValidInput()
    {
        // Every combination is accepted: each radio group always holds a selection, and the picker
        // limits the selectable range itself.
        return true;
    }


}

/*
 * Builds a modal dialog where the user picks a software file or URL for the given devices, chooses
 * when the download starts (now, or at a picked time up to 100 days ahead) and when the device
 * reboots into the new software, then hands the request to the device manager. getPanel builds the
 * whole UI lazily through build() on its first call, and initUI then restores the last used source
 * from UserSettings into the file selection panel. The OK button ends in doApply, which calls
 * sendRequest(false). For a single device whose type starts with a71 or a72, an extra button calls
 * hasValidInput and then sendRequest(true). sendRequest stores the chosen source back into
 * UserSettings so the next dialog starts with it.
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
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * A dialog to send firmware to a pager, including information about the time
 * when to send the file
 *
 */
public class FirmwareUpgradeDialog extends PdmDialog implements ActionListener {
	
	/** The UID */
	private static final long serialVersionUID = -3695983350188686185L;
	
	/**
	 * These labels are translated once, when the class loads, so the translator must be ready by
	 * then and later translation changes do not reach them.
	 */
	private static final String TITLE = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_TITLE); 
	private static final String DOWNLOAD_TIME = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_DOWN_TIME);
	private static final String REBOOT_WHEN = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_REBOOT_WHEN);
	/**
	 * Key under which sendRequest stores the last used file or URL and initUI reads it back;
	 * renaming it loses what users have stored.
	 */
	private static final String LAST_USED_FILE_SETTING = 
		"com.ralvenex.pdmgui.presentation.filehandling.firmware.lastUsedFile";
	/**
	 * Key for the flag that tells whether the stored source is a URL rather than an imported file,
	 * so initUI can restore the right selection mode.
	 */
	private static final String LAST_SELECTED_FILE_IS_URL_SETTING = 
		"com.ralvenex.pdmgui.presentation.filehandling.firmware.lastUsedFileIsUrl";

	/** button group for downloading radio buttons */
	private ButtonGroup downloadRadioBtnGroup;
	
	/** button group for activating radio buttons */
	private ButtonGroup activationButtonGroup;	

	/** radio button for download immediately */
	private JRadioButton immediateDownloadButton;
	
	/** radio button for scheduled auto download */
	private JRadioButton scheduledRadioButton;

	/** radio button for allowing reboot immediately */
	private JRadioButton immediateActivationButton;

	/** radio button for allowing reboot when pager is idle */
	private JRadioButton whenIdleButton;

	/** radio button for allowing reboot when pager is idle and in charger */
	private JRadioButton idleInChargerButton;

	/** radio button for allowing reboot after manual restart */
	private JRadioButton afterRestartButton;

	/** current time, the earliest selectable time of the date picker */
	private GregorianCalendar calendar;
	
	/** custom date picker component */
	private DateTimePicker customPicker;

	/** the panel to show in the dialog */
	private JPanel panel;
	
    /** the upper file selection panel */
	private FirmwareUpgradeFileSelectionPanel upperPanel;

    /** software manager */
    private final SoftwareManager softwareManager;
	
    /** package manager */
    private final PackageManager packageManager;

	/** device manager */
	private final DeviceManager deviceManager;
	
	/**
	 * The devices chosen by the caller; build() hands them to the file selection panel,
	 * sendRequest passes them to uploadFile, and their count decides whether the force upgrade
	 * buttons appear.
	 */
	private final Device[] devices;
	
	/**
	 * Keyboard focus order filled in by build(), returned by getFocusTraversal; it stays null
	 * until build() has run.
	 */
	private FocusTraversal traversal;
	
	/**
	 * Constructor of the class.
	 *
	 * @param parent
	 *            the parent panel
	 * @param devices
	 *            the selected devices
	 * @param deviceManager 
	 *            the communication unit to send to devices
	 * @param softwareManager
	 *            the software manager
	 * @param packageManager 
	 *            the package manager
	 */
	public FirmwareUpgradeDialog( JPanel parent, Device[] devices, DeviceManager deviceManager, 
			SoftwareManager softwareManager, PackageManager packageManager) {
		// Stores the managers and devices before initDialog and initUI, because build() and
		// sendRequest read them.
		super( parent, TITLE, true, true );
		this.deviceManager = deviceManager;
		this.softwareManager = softwareManager;
		this.packageManager = packageManager;
		this.devices = devices;
		initDialog();
		// Must run after initDialog, since it writes into upperPanel and only build() creates that
		// panel.
		initUI();
	}

	/**
	 * This method is called from within the constructor to initialize the 
     * <code>FirmwareUpgradeDialog</code>.
	 */
	private void initUI() {
		// If nothing was stored before, the defaults give an empty source that is not a URL.
		String lastUsedFile = UserSettings.getInstance().getString( 
				LAST_USED_FILE_SETTING, "" );
		boolean isUrl = UserSettings.getInstance().getBoolean(
				LAST_SELECTED_FILE_IS_URL_SETTING, false );
		upperPanel.setSelectedItem(lastUsedFile, isUrl);
	}

	/**
	 * This method initializes the entire dialog panel
	 */
	private void build() {
		// When the SYSPDM setting is not set, the timing panels stay hidden, so the defaults of
		// immediate download and reboot when idle are what sendRequest sends.
		boolean syspdmSet = Config.isSet( SystemSetting.SYSPDM );

		/* device file selection panel */
		upperPanel = new FirmwareUpgradeFileSelectionPanel(
				softwareManager, packageManager, devices);

		/* lower panel */
		JPanel lowerPanel = new JPanel();
		BoxLayout layout = new BoxLayout( lowerPanel, BoxLayout.X_AXIS );
		lowerPanel.setLayout( layout );

		/* download panel */
		JPanel downloadPanel = new JPanel(new GridBagLayout());
		Border downloadBorder = BorderFactory.createTitledBorder(DOWNLOAD_TIME);
		downloadPanel.setBorder(downloadBorder);
		/* radio buttons for downloading */
		String immediately = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_IMMEDIATELY);
		// Selected by default, which is why the picker is disabled below; its action listener lets
		// actionPerformed re-sync the picker whenever the choice changes.
		immediateDownloadButton = new JRadioButton( immediately );
		immediateDownloadButton.setIconTextGap(10);
		immediateDownloadButton.setMnemonic( KeyEvent.VK_M );
		immediateDownloadButton.setSelected( true );		
		immediateDownloadButton.setHorizontalTextPosition (SwingConstants.RIGHT);
		immediateDownloadButton.addActionListener( this );
        downloadPanel.add(immediateDownloadButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
        		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 0, 8), 0, 0));
		String later = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_LATER);
		// Choosing this button is what enables the date picker and makes sendRequest use the
		// picked time as the download start.
		scheduledRadioButton = new JRadioButton( later );
        scheduledRadioButton.setIconTextGap(10);
		scheduledRadioButton.setMnemonic( KeyEvent.VK_L );
		scheduledRadioButton.setHorizontalTextPosition (SwingConstants.RIGHT);
		scheduledRadioButton.addActionListener( this );
        downloadPanel.add(scheduledRadioButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
        		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 8, 0, 8), 0, 0));
		/* download button group */
		downloadRadioBtnGroup = new ButtonGroup();
		// The group makes the two download choices exclusive, so exactly one of immediate or
		// scheduled stays selected.
		downloadRadioBtnGroup.add( scheduledRadioButton );
		downloadRadioBtnGroup.add( immediateDownloadButton );
		/* custom time picker */
		createDateTimePicker();
		// Disabled to match the default immediate selection; updateRadioButtonSelection enables it
		// only while the scheduled button is selected.
		customPicker.setEnabled( false );
        // Weight 1.0 on the last row takes up the extra height, keeping the radio buttons packed
        // at the top of the panel.
        downloadPanel.add(customPicker, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, 
        		GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 8, 0, 8), 0, 0));
		
		/* activation panel */
        JPanel activationPanel = new JPanel(new GridBagLayout());
        Border activateBorder = BorderFactory.createTitledBorder(REBOOT_WHEN);
        activationPanel.setBorder(activateBorder);
		/* radio buttons for activation */
		immediateActivationButton = new JRadioButton( immediately );
		immediateActivationButton.setIconTextGap(10);
		immediateActivationButton.setMnemonic( KeyEvent.VK_T );
		immediateActivationButton.setHorizontalTextPosition (SwingConstants.RIGHT);
        activationPanel.add(immediateActivationButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
        		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 0, 8), 0, 0));
		String whenIdle = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_WHEN_IDLE);
		whenIdleButton = new JRadioButton( whenIdle );
		// Default selection, matching the WHEN_IDLE fallback that sendRequest uses.
		whenIdleButton.setSelected( true );
        whenIdleButton.setIconTextGap(10);
		whenIdleButton.setMnemonic( KeyEvent.VK_W );
		whenIdleButton.setHorizontalTextPosition (SwingConstants.RIGHT);
        activationPanel.add(whenIdleButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, 
        		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 8, 0, 8), 0, 0));
		String idleInCharger = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_IDLE_CHARGER);
		idleInChargerButton = new JRadioButton( idleInCharger );
        idleInChargerButton.setIconTextGap(10);
		idleInChargerButton.setMnemonic( KeyEvent.VK_C );
		idleInChargerButton.setHorizontalTextPosition (SwingConstants.RIGHT);
        activationPanel.add(idleInChargerButton, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, 
        		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 8, 0, 8), 0, 0));
		String manual = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_MAN_RESTART);
		afterRestartButton = new JRadioButton( manual );
        afterRestartButton.setIconTextGap(10);
		afterRestartButton.setMnemonic( KeyEvent.VK_F );
		afterRestartButton.setHorizontalTextPosition (SwingConstants.RIGHT);
        // The last row absorbs the spare space so the rows above stay top aligned.
        activationPanel.add(afterRestartButton, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0, 
        		GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(1, 8, 0, 8), 0, 0));
		/* button group for activation */
		activationButtonGroup = new ButtonGroup();
		activationButtonGroup.add( immediateActivationButton );
		activationButtonGroup.add( whenIdleButton );
		activationButtonGroup.add( idleInChargerButton );
		activationButtonGroup.add( afterRestartButton );

		lowerPanel.add( downloadPanel );
		lowerPanel.add( activationPanel );
		// Both visibility and enabled state follow the SYSPDM setting read at the start of
		// build().
		lowerPanel.setEnabled( syspdmSet );
		lowerPanel.setVisible( syspdmSet );
        // The file selection panel takes the first row with no vertical weight; the timing panels
        // fill the second row and take any extra height.
        this.panel = new JPanel( new GridBagLayout() );
        this.panel.add(upperPanel, 
                new GridBagConstraints(0, 0, GridBagConstraints.REMAINDER, 1, 
                                       1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH, 
                    new Insets(0, 0, 0, 0), 0, 0));
        this.panel.add(lowerPanel, 
                new GridBagConstraints(0, 1, GridBagConstraints.REMAINDER, 1, 
                                       1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
                new Insets(10, 8, 0, 8), 0, 0));

        // Focus moves through the file selection panel's own order first, then the download
        // choices and picker, then the four activation choices in their on-screen order.
        traversal = new FocusTraversal();
        traversal.append(upperPanel.getFocusTraversal());
        traversal.addNextComponent(immediateDownloadButton);
        traversal.addNextComponent(scheduledRadioButton);
        traversal.addNextComponent(customPicker);

        traversal.addNextComponent(immediateActivationButton);
        traversal.addNextComponent(whenIdleButton);
        traversal.addNextComponent(idleInChargerButton);
        traversal.addNextComponent(afterRestartButton);

        // OK is the default button, so Enter ends in doApply.
        addDefaultDialogButton(PdmDialog.DialogButton.OK);
        addDialogButton(PdmDialog.DialogButton.CANCEL);
        
		// The force buttons only appear for exactly one device; the loop checks that device's
		// type, where indexOf equal to zero means the type begins with the prefix, so a72x
		// qualifies but xa71 (index 1) does not.
		if(devices.length == 1) {
			boolean forceAvailable = false;

			for (Device device : devices) {
				String pagerType = device.getDeviceType();
				if(pagerType.indexOf("a71") == 0) {
					forceAvailable = true;
				}
				else if(pagerType.indexOf("a72") == 0) {
					forceAvailable = true;
				}
				else {
					forceAvailable = false;
				}
			}
			
			if(forceAvailable) {
				// The action command strings set here are what actionPerformed compares against to
				// route the click.
				JButton forceSwUpgrButton = new JButton("Force software upgrade");
				forceSwUpgrButton.setActionCommand("ForceDownload");
				forceSwUpgrButton.addActionListener(this);
				addCustomComponentToButtonPanel(forceSwUpgrButton);
				JButton forceInfoButton = new JButton("?");
				forceInfoButton.setActionCommand("ShowForceInfo");
				forceInfoButton.addActionListener(this);
				addCustomComponentToButtonPanel(forceInfoButton);
		    }
		}
        setResizable( false );
	}
	
	private void createDateTimePicker() {
	    LocaleSpecificResources.setHourFormat(2);
	    
        // The current time is both the default shown and the earliest selectable moment; maxCal
        // copies it and adds 100 days, so a dialog opened at 10:00 allows times up to 10:00 on the
        // hundredth day after.
        calendar = new GregorianCalendar();
        GregorianCalendar maxCal = (GregorianCalendar) calendar.clone();
        maxCal.add(Calendar.DAY_OF_MONTH, 100);
        
        // Pattern with two-digit day, abbreviated month name, four-digit year and 24-hour time;
        // Locale.ENGLISH keeps month names in English whatever the default locale is.
        customPicker = new DateTimePicker( calendar, "dd-MMM-yyyy HH:mm:ss",
        		true, true, Locale.ENGLISH );
        // The same bounds are applied to the calendar and the time panel, so neither a day nor a
        // time outside the window can be picked.
        customPicker.getCalendarPanel().setMinSelectableDate(calendar);
        customPicker.getCalendarPanel().setMaxSelectableDate(maxCal);
        customPicker.getTimePanel().setMinSelectableTime(calendar);
        customPicker.getTimePanel().setMaxSelectableTime(maxCal);
       
        customPicker.setLocale( Locale.ENGLISH );
        customPicker.getTimePanel().getClockPanel().setHourNeedleColor( Color.DARK_GRAY);
        customPicker.getTimePanel().getClockPanel().setMinNeedleColor( Color.DARK_GRAY.brighter()  );
        customPicker.getTimePanel().getClockPanel().setSecNeedleColor( Color.DARK_GRAY.brighter().brighter() );


     // COLORING THE CALENDAR : SELECTED AND UNAVAILABLE DAYS
        customPicker.getCalendarPanel().setSelectedDayColor(Color.ORANGE);
        customPicker.getCalendarPanel().setUnavailableDayColor(Color.DARK_GRAY);
        customPicker.setBounds(160, 179, 160, 21);
        customPicker.setDisplayTodayButton( false );
    
        // The drop-down button is hidden, so only the picker component itself stays on screen.
        customPicker.getDropDownButton().setVisible(false);
        customPicker.setDateTimePopupAutoCancelEnabled(true);
        customPicker.setAutoscrolls(true);
        customPicker.setFocusable(true);
        
    		}
	
	 /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // A force download checks hasValidInput(), then calls sendRequest(true) and closes the
        // dialog.
        if (e.getActionCommand() == "ForceDownload") {
        
        	// The force path runs validation itself before sending, then closes the dialog only
        	// when input was accepted.
        	if (hasValidInput()) {
        		sendRequest(true);
        		closeDialog();
        	}
        	
        }
        else
        	if (e.getActionCommand() == "ShowForceInfo") {
	    		// A null parent lets the option pane pick its default frame for placement.
	    		JOptionPane.showMessageDialog(null,
	    		"Force software upgrade of Ascom a71 or a72.\n\n" +
	    		"Can be used when a software upgrade has been interrupted and the pager is stuck in software download mode.\n\n" +
	    		"Note:\n" +
	    		"- The software is transferred via the pager COM port configured in WinPDM\r\n"+
	    		"   Options->Preferences->Pager COM port\r\n"+
	    		"- Forced software upgrade works even when the device is shown as offline\n"+
	    		"- Before a force software upgrade, the Pager may need to be restarted by removing and inserting the battery\n",
	    		"Force software upgrade",
	    		JOptionPane.INFORMATION_MESSAGE);
        	}
        else {
	    	// The two download radio buttons are the other components in this class that register
	    	// this listener; either click re-syncs the picker.
	    	updateRadioButtonSelection();
        }
    }

    /**
	 * This method sets the enables or disables the automatically download in
	 * time panel according to the option the user chose
	 */
	private void updateRadioButtonSelection() {
		// Keeps the picker enabled exactly while scheduled download is selected.
		customPicker.setEnabled( scheduledRadioButton.isSelected() );		
	}

	/**
	 * Sends the selected file or URL to the devices and stores it as the
	 * last used one.
	 * @param forceDownload whether the software upgrade is forced
	 */
	private void sendRequest(boolean forceDownload) {

        // If neither source option is selected, the source stays empty and is not treated as a
        // URL.
        String source = "";
        boolean isUrl = false;
        if (upperPanel.isImportedFilesButtonSelected()) {

            /* the user selected a file from the drop-down list */
            source = upperPanel.getSelectedItem().toString();
        }
        else if (upperPanel.isUrlButtonSelected()) {

            /* the user has entered a URL */
            source = upperPanel.getUrl();
            isUrl = true;
        }

		/* the time when to download */
		Date startDownloadsAfter = null;
		// With immediate download chosen, the start time stays null.
		if (scheduledRadioButton.isSelected()) {
			startDownloadsAfter = customPicker.getDate();
		}
		/* the time when to activate */
		DeviceUpgradeActivation activationWhen =
				DeviceUpgradeActivation.WHEN_IDLE;
		if (immediateActivationButton.isSelected()) {
			activationWhen = DeviceUpgradeActivation.IMMIDIATE;
		} else if (whenIdleButton.isSelected()) {
			activationWhen = DeviceUpgradeActivation.WHEN_IDLE;
		} else if (idleInChargerButton.isSelected()) {
			activationWhen = DeviceUpgradeActivation.WHEN_IDLE_IN_CHARGER;
		} else if (afterRestartButton.isSelected()) {
			activationWhen = DeviceUpgradeActivation.AFTER_RESTART;
		}

        /* store the last selected file */
        UserSettings.getInstance().setString(
                LAST_USED_FILE_SETTING, source);
        // The source is saved before uploadFile is called, so it is kept whatever the upload does.
        UserSettings.getInstance().setBoolean(
                LAST_SELECTED_FILE_IS_URL_SETTING, isUrl);

		String tmpDirPath = "";
				
		// The forceDownload flag goes straight through, so the same request serves both the OK
		// path and the force button.
		deviceManager.uploadFile(devices, source, isUrl, DownloadType.SOFTWARE,
				startDownloadsAfter, activationWhen, tmpDirPath, forceDownload);
	}

    /* (non-Javadoc)
     * @see com.ralvenex.pdmgui.presentation.PdmDialog#doApply()
     */
    public void doApply() {
        // Sends a normal, non-forced request and closes the dialog afterwards.
        sendRequest(false);
        closeDialog();
    }

    /* (non-Javadoc)
     * @see com.ralvenex.pdmgui.presentation.PdmDialog#doClose()
     */
    public void doClose() {
    }
    
    /* (non-Javadoc)
     * @see com.ralvenex.pdmgui.presentation.PdmDialog#getFocusTraversal()
     */
    @Override
    protected FocusTraversal getFocusTraversal() {
        // Null until getPanel has triggered build().
        return traversal;
    }
    
	/* (non-Javadoc)
	 * @see com.ralvenex.pdmgui.presentation.PdmDialog#getPanel()
	 */
	@Override
	protected JPanel getPanel() {
		// Builds the UI only once; later calls return the same panel.
		if (panel == null) {
			build();
		}
		return panel;
	}
	
    /**
     * {@inheritDoc}
     * @see com.ralvenex.pdmgui.presentation.PdmDialog#hasValidInput()
     */
    public boolean hasValidInput() {
        // An imported-file choice with nothing selected is refused with an information message.
        if (upperPanel.isImportedFilesButtonSelected()
                && upperPanel.getSelectedItem() == null) {
			String msg = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_SEL_MESSAGE);
			String title = Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_SEL_TITLE);
            JOptionPane.showMessageDialog(
                panel, msg, title,
                JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        else if(upperPanel.isUrlButtonSelected()) {
            // An empty URL text is refused with an error message.
            if (upperPanel.getUrl().equals("")) {
                JOptionPane.showMessageDialog(                   this,
                         Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_EMPT_MESSAGE),
                         Translator.translate(TranslationId.FIRMWARE_UPGR_DLG_EMPT_TITLE),
                         JOptionPane.ERROR_MESSAGE);
                      return false;
            }
        }
        // Any other state passes, including when neither source option is selected.
        return true;
    }
}

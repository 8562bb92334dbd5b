/*
 * Modal dialog that sends one generic file, chosen from imported files or given as a URL, to every
 * device passed in, for a download target that the user picks. getPanel builds the content lazily,
 * and initUI then preselects the file and URL mode saved from the last use. hasValidInput checks
 * the target, the selection, the URL and the file suffix. doApply sends the upload request through
 * the device manager and closes the dialog. sendRequest saves the choice to UserSettings, so the
 * next time the dialog opens it starts from that file.
 */
package com.ralvenex.pdmgui.presentation.filehandling.genericfiles;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.definitions.DownloadTarget;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.devices.DownloadType;
import com.ralvenex.pdmgui.model.genericfiles.GenericFileManager;
import com.ralvenex.pdmgui.model.packages.PackageManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;
import com.lavantech.gui.comp.DateTimePicker;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class GenericFileDownloadDialog extends PdmDialog implements ActionListener {

	private static final long serialVersionUID = -3695983350188686185L;
	private static final String TITLE = Translator.translate(TranslationId.GENFILE_DLG_TITLE);
	private static final String LAST_USED_FILE_SETTING = "com.ralvenex.pdmgui.presentation.filehandling.genericfile.lastUsedFile";
	private static final String LAST_SELECTED_FILE_IS_URL_SETTING = "com.ralvenex.pdmgui.presentation.filehandling.genericfile.lastUsedFileIsUrl";

	private DateTimePicker customPicker;
	private JPanel panel;
	private GenericFileDownloadSelectionPanel upperPanel;
	private final Device[] devices;
	private final GenericFileManager genericFileManager;
	private final PackageManager packageManager;
	private final DeviceManager deviceManager;
	private final DefinitionManager definitionManager;
	
	private FocusTraversal traversal;

	
	public GenericFileDownloadDialog(JPanel parent, Device[] devices, DeviceManager deviceManager,
			GenericFileManager genericFileManager, PackageManager packageManager, DefinitionManager definitionManager) {

		super(parent, TITLE, true, true);

		this.deviceManager = deviceManager;
		this.genericFileManager = genericFileManager;
		this.packageManager = packageManager;
		this.devices = devices;		
		this.definitionManager = definitionManager;
		
		// initUI uses upperPanel, which is created only in build, so the content must already have
		// been built by the time initUI runs.
		initDialog();
		initUI();
	}

	private void initUI() {
		// When nothing has been saved yet, this gives an empty file name and non-URL mode.
		String lastUsedFile = UserSettings.getInstance().getString(LAST_USED_FILE_SETTING, "");
		boolean lastUsedIsUrl = UserSettings.getInstance().getBoolean(LAST_SELECTED_FILE_IS_URL_SETTING, false);
		
		upperPanel.setSelectedItem(lastUsedFile, lastUsedIsUrl);
	}
	
	private void build() {
		
		// This setting only decides whether the scheduling row is shown and enabled. The values
		// sent by sendRequest do not depend on it.
		boolean isChild = Config.isSet(SystemSetting.SYSPDM);
		
		upperPanel = new GenericFileDownloadSelectionPanel(genericFileManager, packageManager, devices, definitionManager);
		// Add a panel for scheduling
		JPanel schedule = new JPanel();
		schedule.setLayout(new BoxLayout(schedule, BoxLayout.X_AXIS));

		schedule.setEnabled(isChild);
		schedule.setVisible(isChild);

		panel = new JPanel(new GridBagLayout());
		// Row 0 holds the file and target selector and spans all columns. Row 1 holds the
		// scheduling strip below it.
		panel.add(upperPanel, new GridBagConstraints(0, 0, GridBagConstraints.REMAINDER, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(schedule, new GridBagConstraints(0, 1, GridBagConstraints.REMAINDER, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 0, 8), 0, 0));

		// Focus moves through the selector's own components first, then goes to the date-time
		// picker.
		this.traversal = new FocusTraversal();
		this.traversal.append(upperPanel.getFocusTraversal());
		this.traversal.addNextComponent(customPicker);

		addDefaultDialogButton(DialogButton.OK);
		addDialogButton(DialogButton.CANCEL);

		setResizable(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
	}
	
	private void sendRequest() {
		
		// These are the values used if neither radio button is selected: an empty file name, a
		// target with empty names, and non-URL mode.
		String selectedFile = "";
		DownloadTarget selectedTarget = new DownloadTarget("", "");
		boolean isUrl = false;
		
		if(upperPanel.isImportedFilesButtonSelected()){
			selectedFile = upperPanel.getSelectedItem().toString();
			selectedTarget = (DownloadTarget) upperPanel.getSelectedDownloadTarget();
		} else if (upperPanel.isUrlButtonSelected()){
			selectedFile = upperPanel.getUrl();
			isUrl = true;
			selectedTarget = (DownloadTarget) upperPanel.getSelectedDownloadTarget();
		}

		// No apply time is sent, and activation is always WHEN_IDLE. Nothing in the scheduling row
		// is read.
		Date applyTime = null;
		DeviceManager.DeviceUpgradeActivation activationTime = DeviceManager.DeviceUpgradeActivation.WHEN_IDLE;
		
		//keep last used file info between dialog opens
		UserSettings.getInstance().setString(LAST_USED_FILE_SETTING, selectedFile);
		UserSettings.getInstance().setBoolean(LAST_SELECTED_FILE_IS_URL_SETTING, isUrl);
		
		// The request covers all devices passed to the dialog, not just the first one.
		deviceManager.uploadFile(devices, selectedFile, isUrl, DownloadType.GENERICFILE_DOWNLOAD, applyTime, activationTime, selectedTarget.getName(), false);
	}

	@Override
	public void doApply() {
		sendRequest();
		// The request is sent first and the dialog closes afterwards.
		closeDialog();
	}

	@Override
	public void doClose() {
		// nothing to do
	}

	@Override
	protected FocusTraversal getFocusTraversal() {
		return traversal;
	}

	@Override
	protected JPanel getPanel() {
		// The first call builds the layout and its fields. Later calls return the same panel.
		if (panel == null) {
			build();
		}
		return panel;
	}

	@Override
	public boolean hasValidInput() {
		// The target is checked first. It is null when the target combo is empty, and the suffix
		// check further down dereferences it.
		DownloadTarget target = (DownloadTarget) upperPanel.getSelectedDownloadTarget();
		if (target == null) {
			JOptionPane.showMessageDialog(this, Translator.translate(TranslationId.GENFILE_DL_DIALOG_SEL_TAR_MSG),
					Translator.translate(TranslationId.GENFILE_DL_DI_SEL_TAR_TITLE),
					JOptionPane.OK_OPTION);
			return false;
		} else if (upperPanel.isImportedFilesButtonSelected() && upperPanel.getSelectedItem() == null) {
			String msg = Translator.translate(TranslationId.GENFILE_DL_DIALOG_SEL_MSG);
			String title = Translator.translate(TranslationId.GENFILE_DL_DIALOG_TITLE);
			JOptionPane.showMessageDialog(panel, msg, title, JOptionPane.INFORMATION_MESSAGE);
			return false;
		} else if (upperPanel.isUrlButtonSelected() && upperPanel.getUrl().equals("")) {
			JOptionPane.showMessageDialog(this, Translator.translate(TranslationId.GENFILE_DL_DIALOG_EMPTY_MSG),
					Translator.translate(TranslationId.GENFILE_DL_DIALOG_EMPTY_TITLE),
					JOptionPane.OK_OPTION);
			return false;
		} else if (target.getSuffixes().length > 0) {
			String tmpFileSuffix = "";
			
			if (upperPanel.isImportedFilesButtonSelected()) {
				tmpFileSuffix = upperPanel.getSelectedItem().getFileSuffix();
			} else if(upperPanel.isUrlButtonSelected()) {
				int lastDotIndex = upperPanel.getUrl().lastIndexOf(".");
				if (lastDotIndex > -1) {
					tmpFileSuffix = upperPanel.getUrl().substring(lastDotIndex+1)+" FILE";
				}
			}
			
			boolean targetSuffixMatches = false;
			for (String suffix : target.getSuffixes()) {
				suffix = suffix+" FILE";
				// The loop does not stop at the first match, but any match sets the flag and the
				// result is the same.
				if (tmpFileSuffix.toLowerCase().equals(suffix.toLowerCase())) {
					targetSuffixMatches = true;
				}
			}

			if (!targetSuffixMatches) {
				JOptionPane.showMessageDialog(this, Translator.translate(TranslationId.GENFILE_DL_DIALOG_DLT_MSG),
						Translator.translate(TranslationId.GENFILE_DL_DIALOG_DLT_TITLE),
						JOptionPane.OK_OPTION);
				return false;
			}
		}

		return true;
	}
}

/*
 * Builds a modal dialog that places the baseline status panel above an editable baseline table,
 * and saves both when the user applies. The content is built on the first getPanel call, and that
 * build also creates the focus order that getFocusTraversal returns. On apply, modified baselines
 * go to the baseline manager first. The status setting is committed only after that save reports
 * DONE, or straight away when nothing in the table changed. The dialog closes only after the
 * setting's transaction reports DONE. Extra controls switch to FancyBaselineDialog, store a user
 * preference, and open the file handling dialog.
 */
package com.ralvenex.pdmgui.presentation.baselines;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.baselines.Baseline;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.conversions.ParameterConversionManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.language.LanguageManager;
import com.ralvenex.pdmgui.model.packages.PackageManager;
import com.ralvenex.pdmgui.model.phonebook.PhoneBookManager;
import com.ralvenex.pdmgui.model.settings.SettingsManager;
import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.userfiles.UserFileManager;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.pdmgui.presentation.filehandling.FileHandlerDialog;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class AdvancedBaselineDialog extends PdmDialog {

	private static final long serialVersionUID = -7500735735866875239L;
    /**
     * Key of the boolean user preference that the checkbox writes, and that is read back to
     * initialise the checkbox when the panel is built.
     */
    public static final String ALWAYS_USE_ADVANCED_MODE = "com.ralvenex.pdmgui.presentation.baseline.alwaysUseAdvancedDialog";

	private JPanel panel;
	private FocusTraversal focusTraversal;

	/**
	 * The managers are kept so they can be passed on to the table model, the table, the status
	 * panel and the dialogs opened from the buttons.
	 */
	private BaselineManager baselineManager;
	private DefinitionManager definitionManager;
	private SoftwareManager softwareManager;
	private TemplateManager templateManager;
	private LanguageManager languageManager;
	private VsimManager vsimManager;
	private DeviceManager deviceManager;
	private SettingsManager settingsManager;
	private PackageManager packageManager;
	private UserFileManager userFileManager;
	private PhoneBookManager phoneBookManager;
	private ParameterConversionManager parameterConversionManager;

	/**
	 * Both are created in build. doApply reads tableModel and updateSettingsManager reads
	 * statusPanel, so applying depends on the panel having been built.
	 */
	private BaselineTableModel tableModel;
	private BaselineStatusPanel statusPanel;

	public AdvancedBaselineDialog(
			Component ancestor,
			BaselineManager baselineManager,
			DefinitionManager definitionManager,
			SoftwareManager softwareManager,
			LanguageManager languageManager,
			TemplateManager templateManager,
			VsimManager vsimManager,
			DeviceManager deviceManager,
			SettingsManager settingsManager,
			PackageManager packageManager,
			PhoneBookManager phoneBookManager,
			UserFileManager userFileManager,
			ParameterConversionManager parameterConversionManager
	) {
		super(ancestor, Translator.translate(TranslationId.BL_ADV_DLG_TITLE), true, true);
		this.baselineManager = baselineManager;
		this.definitionManager = definitionManager;
		this.softwareManager = softwareManager;
		this.languageManager = languageManager;
		this.templateManager = templateManager;
		this.vsimManager = vsimManager;
		this.deviceManager = deviceManager;
		this.settingsManager = settingsManager;
		this.packageManager = packageManager;
		this.userFileManager = userFileManager;
		this.phoneBookManager = phoneBookManager;
		this.parameterConversionManager = parameterConversionManager;

		initDialog();
	}

	private void build() {
		panel = new JPanel(new GridBagLayout());
		panel.setBackground(Color.WHITE);
		panel.setBorder(BorderFactory.createTitledBorder(Translator.translate(TranslationId.BL_ADV_DLG_PNL_TITLE)));

		// The status panel reads the current setting from settingsManager when it is constructed.
		statusPanel = new BaselineStatusPanel(settingsManager);
		tableModel = new BaselineTableModel(baselineManager, definitionManager, softwareManager, templateManager, languageManager, vsimManager, deviceManager);
		BaselineTable baselineTable = new BaselineTable(tableModel, softwareManager, templateManager, languageManager, definitionManager);
		final PdmTableScrollPane baselinePanel = new PdmTableScrollPane(baselineTable);
		// The viewport is painted white so that rows not filled by the table match the white
		// panel.
		baselinePanel.getViewport().setBackground(Color.WHITE);

		panel.add(
				statusPanel,
				new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0,
						GridBagConstraints.NORTH,
						GridBagConstraints.HORIZONTAL,
						new Insets(4, 4, 4, 4), 0, 0));
		panel.add(
				baselinePanel,
				new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.BOTH,
						new Insets(4, 4, 4, 4), 0, 0));

		// Focus moves in the order of the addNextComponent calls: the table first, then the three
		// extra controls.
		focusTraversal = new FocusTraversal();
		focusTraversal.addNextComponent(baselineTable);

		final JButton btnClearBaseline = new JButton(Translator.translate(TranslationId.BL_ADV_DLG_BTN_BASIC));
		btnClearBaseline.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Asks for confirmation only when the table has unsaved edits. Any answer other
				// than Yes keeps this dialog open with its edits.
				if(tableModel.getModifiedBaselines().length > 0) {
					int answer = JOptionPane.showConfirmDialog(
						panel,
						Translator.translate(TranslationId.BL_ADV_DLG_PNL_UNSAVED_MSG),
						Translator.translate(TranslationId.BL_ADV_DLG_PNL_UNSAVED_HDR),
						JOptionPane.YES_NO_OPTION);
					if(answer != JOptionPane.YES_OPTION) {
						return;
					}
				}
				// This dialog closes before the other one opens, and the table edits are not saved
				// on this path.
				closeDialog();
				FancyBaselineDialog ok = new FancyBaselineDialog(panel, baselineManager, definitionManager, deviceManager, vsimManager, softwareManager, languageManager, templateManager, packageManager, settingsManager, phoneBookManager, userFileManager, parameterConversionManager);
				ok.showDialog();
			}
		});

		final JCheckBox chkAlwaysAdv = new JCheckBox(Translator.translate(TranslationId.BL_ADV_DLG_BTN_ALWAYS_USE_ADV));
		chkAlwaysAdv.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UserSettings.getInstance().setBoolean(ALWAYS_USE_ADVANCED_MODE, chkAlwaysAdv.isSelected());
			}
		});

		final JButton btnFileHandling = new JButton("File handling");
		btnFileHandling.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FileHandlerDialog fileHandlerDialog = new FileHandlerDialog(panel,
					definitionManager,
					softwareManager,
					languageManager,
					phoneBookManager,
					packageManager,
					userFileManager,
					baselineManager,
					parameterConversionManager);
				fileHandlerDialog.showDialog();
			}
		});

		// The checkbox shows the stored preference. Its listener writes the preference as soon as
		// it is clicked, not when OK is pressed.
		chkAlwaysAdv.setSelected(UserSettings.getInstance().getBoolean(ALWAYS_USE_ADVANCED_MODE));
		
		focusTraversal.addNextComponent(btnClearBaseline);
		focusTraversal.addNextComponent(chkAlwaysAdv);
		focusTraversal.addNextComponent(btnFileHandling);

		addCustomComponentToButtonPanel(btnClearBaseline);
		addCustomComponentToButtonPanel(chkAlwaysAdv);
		addCustomComponentToButtonPanel(btnFileHandling);
		
		addDialogButton(PdmDialog.DialogButton.OK);
		addDialogButton(PdmDialog.DialogButton.CANCEL);
	}

	/**
	 * With no table edits, the baseline save is skipped and the status setting is committed
	 * directly.
	 */
	protected void doApply() {
		Baseline[] baselines = tableModel.getModifiedBaselines();
		if(baselines.length == 0) {
			updateSettingsManager();
		} else {
			Transaction transaction = baselineManager.setBaselines(baselines);
			// Waits for the baseline save before touching the setting. DONE moves on to the
			// setting commit, ERROR or TIMEOUT shows a message and leaves the dialog open, and any
			// other status is ignored.
			transaction.addListener(new ModelObjectListener() {
				public void modelObjectChanged(ModelObject affectedObject, Object eventData, Object eventMetaData) {
					switch(transaction.getStatus()) {
					case DONE:
						updateSettingsManager();
						break;
					case ERROR:
					case TIMEOUT:
						JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.BL_ADV_DLG_PNL_ERROR_SAVE_BL));
						break;
					}
				}
			});
		}
	}

	private void updateSettingsManager() {
		// The dialog closes only on DONE. ERROR or TIMEOUT shows a message and keeps the dialog
		// open so the user can retry.
		Transaction transaction = statusPanel.commitChanges();
		
		transaction.addListener(new ModelObjectListener() {
			public void modelObjectChanged(ModelObject affectedObject, Object eventData, Object eventMetaData) {
				switch(transaction.getStatus()) {
				case DONE:
					closeDialog();
					break;
				case ERROR:
				case TIMEOUT:
					JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.BL_ADV_DLG_PNL_ERR_SAVE_SETTN));
					break;
				}
			}
		});
	}

	protected void doClose() {
		// nothing to do
	}

	@Override
	protected FocusTraversal getFocusTraversal() {
		return focusTraversal;
	}

	/**
	 * Builds the content on the first call and returns the same panel after that.
	 */
	protected JPanel getPanel() {
		if(panel == null) {
			build();
		}
		return panel;
	}

	@Override
	protected boolean hasValidInput() {
		return true;
	}
}

/*
 * A modal wizard that opens when a device is detected and offers four follow-up actions as radio
 * buttons: associate the device with a vsim, run a template, edit its parameters, or do nothing.
 * getPanel builds the layout once, on first use, and build disables each action for which its
 * manager finds nothing compatible. The constructor then restores the choice saved last time.
 * Pressing OK in doApply opens the sub-dialog for the selected action, and the wizard closes only
 * when that sub-dialog also ends with OK. On close, the selected button's name is written to
 * UserSettings, but only after OK, so the next wizard can preselect it.
 */
package com.ralvenex.pdmgui.presentation.devices;

import static com.ralvenex.util.translation.TranslationId.*;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.parameters.EditParametersDialog;
import com.ralvenex.pdmgui.presentation.parameters.templates.RunTemplateDialog;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The dialog shown to the user when the GUI detects a device.
 */
public class DeviceWizard extends PdmDialog {

	private static final long serialVersionUID = 3655201059591870408L;

	/**
	 * User-settings key for the selected option. The stored value is the name given to each radio
	 * button in build ("associate", "template", "edit" or "nothing").
	 */
	private static final String LAST_USED_OPTION = "com.ralvenex.pdmgui.presentation.device.wizard.lastUsedOption";

	/** The label text for OK button (it's not actually a button). */
	private static final String LABEL_OK = Translator.translate(DEV_WIZ_LABEL_OK);
	/**
	 * These texts are shown while an option that opens a sub-dialog is selected.
	 * updateFromSelection swaps them for LABEL_OK and the OK text when "do nothing" is selected.
	 */
	private static final String LABEL_NEXT = Translator.translate(DEV_WIZ_LABEL_NEXT);
	private static final String BUTTON_NEXT = Translator.translate(DEV_WIZ_BUTTON_NEXT) + " >";

	private JLabel labelContinue;
	private JButton buttonContinue;

	/**
	 * Holds the sub-dialog only while showSubDialog is running, so doClose can close it together
	 * with the wizard; otherwise it is null.
	 */
	private PdmDialog currentlyActiveSubDialog;

	/**
	 * build fills this with the TAB order, and getFocusTraversal hands it to the base class.
	 */
	private FocusTraversal focusTraversal;
	
	/**
	 * Outer panel with the etched border. It stays null until getPanel first calls build, which
	 * keeps building to a single run.
	 */
	private JPanel panel;

	private Device device;

	private ButtonGroup radioButtonGroup;
	private JRadioButton associateButton;
	private JRadioButton templateButton;
	private JRadioButton doNothingButton;
	private JRadioButton editParametersButton;

	private VsimManager vsimManager;
	private TemplateManager templateManager;
	private DefinitionManager definitionManager;
	private DeviceManager deviceManager;

	/**
	 * Creates a new instance of the dialog.
	 */
	public DeviceWizard(Component parent, final Device device, VsimManager vsimManager, TemplateManager templateManager,
				DefinitionManager definitionManager, DeviceManager deviceManager) {
		super(parent, Translator.translate(DEV_WIZ_TITLE), true, true);
		this.device = device;
		this.vsimManager = vsimManager;
		this.templateManager = templateManager;
		this.definitionManager = definitionManager;
		this.deviceManager = deviceManager;
		focusTraversal = new FocusTraversal();
		// The radio buttons and their group must exist before restoreLastSelectedOption reads
		// them, so the layout has to be set up before the next call.
		initDialog();

		/*
		 * The last selected option is saved in user settings. This selection is restored as the "default selection".
		 * However, if the last selected option is disabled, the "do nothing" option is selected instead.
		 */
		restoreLastSelectedOption();
	}

	/**
	 * Constructs the panel to show.
	 */
	private void build() {

		panel = new JPanel(new GridBagLayout());
		// This local panel shadows the field. In this method, "panel" means the inner content
		// panel and "this.panel" means the outer one; the inner panel is placed inside the outer
		// one near the end.
		JPanel panel = new JPanel(new GridBagLayout());

		/*
		 * Header label.
		 */
		JLabel label = new JLabel(Translator.translate(DEV_WIZ_HEADER));
		// Keeps the label's current font family but forces plain style at size 18.
		label.setFont(new Font(label.getFont().getName(), Font.PLAIN, 18));
		panel.add(label,
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.NONE, new Insets(8, 8, 0, 8), 0, 0));

		
		// Joins the application name, two translated fragments, the device type and the parameter
		// version with single spaces.
		String detectedText = Config.getApplicationName() 
				+ " " 
				+ Translator.translate(DEV_WIZ_DETECTED_DEVICE_1) + " " 
				+ device.getDeviceType() 
				+ " "
				+ Translator.translate(DEV_WIZ_DETECTED_DEVICE_2) + " " 
				+ device.getParameterVersion(); 
		
		panel.add(new JLabel(detectedText),
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.NONE, new Insets(18, 8, 0, 8), 0, 0));
		
		String whatToDoText = Translator.translate(DEV_WIZ_WHAT_TO_DO);
		panel.add(new JLabel(whatToDoText),
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.NONE, new Insets(8, 8, 0, 8), 0, 0));

		/*
		 * Association with number.
		 */
		associateButton = new JRadioButton(Translator.translate(DEV_WIZ_RADIO_ASSOCIATE_NUMBER));
		associateButton.setName("associate");
		associateButton.setBackground(Color.WHITE);

		panel.add(associateButton,
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.NONE, new Insets(10, 8, 0, 8), 0, 0));
		
		// Each description label is indented by the icon-text gap plus 18, on top of the normal
		// 8-pixel left inset, so it lines up under its button's text. For example, a gap of 4
		// gives an indent of 22 and a left inset of 30.
		int indent = associateButton.getIconTextGap() + 18;
		
		JLabel associateNumberLabel;
		// With no compatible vsim, the button is disabled and its label explains why. The template
		// and definition checks below follow the same pattern.
		if (vsimManager.getVsimsCompatibleWithDevice(device).length == 0) {
			associateNumberLabel = new JLabel(Translator.translate(DEV_WIZ_NO_COMPATIBLE_NUMBERS));
			associateButton.setEnabled(false);
		} else {
			associateNumberLabel = new JLabel(Translator.translate(DEV_WIZ_LABEL_ASSOCIATE_NUMBER));
		}
		
		panel.add(associateNumberLabel,
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.NONE, new Insets(0, 8 + indent, 0, 8), 0, 0));

		/*
		 * Apply template.
		 */
		templateButton = new JRadioButton(Translator.translate(DEV_WIZ_RADIO_RUN_TEMPLATE));
		templateButton.setName("template");
		templateButton.setBackground(Color.WHITE);

		panel.add(templateButton,
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.NONE, new Insets(10, 8, 0, 8), 0, 0));
		
		JLabel templateLabel;
		if (templateManager.getCompatibleTemplates(device.getDeviceType(), device.getParameterVersion()).length == 0) {
			templateLabel = new JLabel(Translator.translate(DEV_WIZ_NO_COMPATIBLE_TEMPLATE));
			templateButton.setEnabled(false);
		} else {
			templateLabel =new JLabel(Translator.translate(DEV_WIZ_LABEL_RUN_TEMPLATE));
		}
		
		panel.add(templateLabel,
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
						new Insets(0, 8 + indent, 0, 8),
						0, 0));
		
		/*
		 * Edit parameters.
		 */
		editParametersButton = new JRadioButton(Translator.translate(DEV_WIZ_RADIO_EDIT_PARAMETERS));
		editParametersButton.setName("edit");
		editParametersButton.setBackground(Color.WHITE);

		panel.add(editParametersButton,
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.NONE, new Insets(10, 8, 0, 8), 0, 0));

		JLabel editParametersLabel;
		
		// Unlike the two checks above, this test is positive: the button stays enabled only if a
		// compatible definition exists.
		if (definitionManager.hasCompatibleDefinition(device.getDeviceType(), device.getParameterVersion())) {
			editParametersLabel = new JLabel(Translator.translate(DEV_WIZ_LABEL_EDIT_PARAMETERS));
		} else {
			editParametersLabel = new JLabel(Translator.translate(DEV_WIZ_NO_COMPAT_DEF));
			editParametersButton.setEnabled(false);
		}
		
		panel.add(editParametersLabel,
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.NONE, new Insets(0, 8 + indent, 0, 8), 0, 0));

		/*
		 * Do nothing.
		 */
		doNothingButton = new JRadioButton(Translator.translate(DEV_WIZ_RADIO_DO_NOTHING));
		doNothingButton.setName("nothing");
		doNothingButton.setBackground(Color.WHITE);

		panel.add(doNothingButton,
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.NONE, new Insets(10, 8, 0, 8), 0, 0));
		panel.add(new JLabel(Translator.translate(DEV_WIZ_LABEL_DO_NOTHING)),
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.NONE, new Insets(0, 8 + indent, 0, 8), 0, 0));

		labelContinue = new JLabel(LABEL_NEXT);
		panel.add(labelContinue, new GridBagConstraints(0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(18, 8, 0, 8), 0, 0));
		
		buttonContinue = new JButton(BUTTON_NEXT);
		// buttonContinue is registered in the OK role, so its text changes in updateFromSelection
		// affect the dialog's OK button, and doClose's OK test refers to it.
		registerDialogButton(DialogButton.OK, buttonContinue);
		
		// One shared listener keeps the continue label and button text in step with whichever
		// option the user clicks.
		ActionListener selectionListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				updateFromSelection();
			}

		};

		associateButton.addActionListener(selectionListener);
		templateButton.addActionListener(selectionListener);
		editParametersButton.addActionListener(selectionListener);
		doNothingButton.addActionListener(selectionListener);

		// The group allows only one selected button at a time. The order in which buttons are
		// added is also the order that saveLastSelectedOption and restoreLastSelectedOption
		// enumerate them.
		radioButtonGroup = new ButtonGroup();
		radioButtonGroup.add(associateButton);
		radioButtonGroup.add(templateButton);
		radioButtonGroup.add(editParametersButton);
		radioButtonGroup.add(doNothingButton);

		/*
		 * The default selection (will be updated in restoreLastSelectedOption()).
		 */
		if (associateButton.isEnabled()) {
			// The first enabled of associate and template is preselected, with "do nothing" as the
			// fallback. "Edit parameters" is never the initial choice here, even when it is
			// enabled.
			associateButton.setSelected(true);
		} else if (templateButton.isEnabled()) {
			templateButton.setSelected(true);
		} else {
			doNothingButton.setSelected(true);
		}

		panel.setBackground(Color.WHITE);
		// The outer panel gets weights of 1 and BOTH fill, so the inner panel fills it inside an
		// 8-pixel margin.
		this.panel.setBackground(Color.WHITE);
		this.panel.setBorder(BorderFactory.createEtchedBorder());
		this.panel.add(panel,
				new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(8, 8, 8, 8), 0, 0));

		/*
		 * This determines the order in which focus changes when the user hits TAB.
		 */
		focusTraversal.addNextComponent(associateButton);
		focusTraversal.addNextComponent(templateButton);
		focusTraversal.addNextComponent(doNothingButton);
		focusTraversal.addNextComponent(buttonContinue);

		addDialogButton(DialogButton.CANCEL);

		setResizable(false);
	}

	/**
	 * The sub-dialog is recorded only while showDialog runs, so that closing the wizard during
	 * that time also closes the sub-dialog.
	 */
	private void showSubDialog(PdmDialog subDialog) {
		currentlyActiveSubDialog = subDialog;
		subDialog.showDialog();
		currentlyActiveSubDialog = null;
	}

	/**
	 * Saves which option the user selected to the user settings.
	 */
	private void saveLastSelectedOption() {

		// Stores the name of the first selected button in group order. If nothing is selected,
		// nothing is written.
		Enumeration<?> elements = radioButtonGroup.getElements();

		while (elements.hasMoreElements()) {
			AbstractButton aButton = (AbstractButton) elements.nextElement();
			if (aButton.isSelected()) {
				UserSettings.getInstance().setString(LAST_USED_OPTION, aButton.getName());
				break;
			}
		}
	}

	/**
	 * Sets the selected radio button from the value in the user settings.
	 */
	private void restoreLastSelectedOption() {

		// The stored value matches a button only if that button is also enabled. For example, a
		// stored "template" is ignored when no template is compatible, and the code falls back to
		// "do nothing".
		String lastUsedOption = UserSettings.getInstance().getString(LAST_USED_OPTION);
		Enumeration<?> elements = radioButtonGroup.getElements();

		boolean selectionMade = false;

		while (elements.hasMoreElements()) {
			AbstractButton aButton = (AbstractButton) elements.nextElement();
			// Button names are the saved values, so each button must have a non-empty name for
			// this round trip to work.
			if (aButton.getName().isEmpty()) {
				throw new Error("Unnamed radio buttons are not allowed");
			}
			boolean aButtonIsEnabledAndTheLastSelectedOption = aButton.isEnabled() && aButton.getName().equals(lastUsedOption);
			if (aButtonIsEnabledAndTheLastSelectedOption) {
				aButton.setSelected(true);
				aButton.requestFocusInWindow();
				selectionMade = true;
				break;
			}
		}

		if ( ! selectionMade) {
			doNothingButton.setSelected(true);
			// On fallback, focus goes to the OK button instead of a radio button.
			getButton(DialogButton.OK).requestFocusInWindow();
		}

		// Needed because setSelected does not fire ActionEvents, so the selection listener never
		// sees the changes made above.
		updateFromSelection();
	}

	@Override
	protected void doApply() {
		// For example, if the template option is selected and the user cancels RunTemplateDialog,
		// doApply returns early and the wizard stays open for another choice. With "do nothing",
		// no sub-dialog is created and the wizard closes at once.
		PdmDialog subDialog = null;
		if (associateButton.isSelected()) {
			subDialog = new AssociateDeviceWithVsimDialog(panel, device, vsimManager);
		} else if (templateButton.isSelected()) {
			subDialog = new RunTemplateDialog(panel, device, templateManager);
		} else if (editParametersButton.isSelected()) {
			subDialog = new EditParametersDialog<Device>(panel, device, deviceManager, definitionManager);
		}
		if (subDialog != null) {
			showSubDialog(subDialog);
			DialogButton lastPressedButton = subDialog.getLastPressedButton();
			DialogButton success = DialogButton.OK;
			if (lastPressedButton != success) {
				return;
			}
		}
		closeDialog();
	}

	@Override
	protected void doClose() {
		// Any open sub-dialog is closed first. The choice is saved only when the wizard's last
		// pressed button is OK, so cancelling leaves the stored option unchanged.
		if (currentlyActiveSubDialog != null) {
			currentlyActiveSubDialog.closeDialog();
		}
		if (getLastPressedButton() == DialogButton.OK) {
			saveLastSelectedOption();
		}
	}

	@Override
	protected FocusTraversal getFocusTraversal() {
		return focusTraversal;
	}

	@Override
	protected JPanel getPanel() {
		// Builds the panel lazily on first request; later calls return the same panel.
		if (panel == null) {
			build();
		}
		return panel;
	}

	@Override
	protected boolean hasValidInput() {
		// Some option is always selected, so there is nothing to validate.
		return true;
	}

	/**
	 * The three options that open a sub-dialog show the "next" texts, and "do nothing" shows the
	 * OK texts. If nothing is selected, both texts are left as they are.
	 */
	private void updateFromSelection() {
		if (associateButton.isSelected() || templateButton.isSelected() || editParametersButton.isSelected()) {
			buttonContinue.setText(BUTTON_NEXT);
			labelContinue.setText(LABEL_NEXT);
		} else if (doNothingButton.isSelected()) {
			buttonContinue.setText(PdmDialog.DialogButton.OK.toString());
			labelContinue.setText(LABEL_OK);
		}
	}

}

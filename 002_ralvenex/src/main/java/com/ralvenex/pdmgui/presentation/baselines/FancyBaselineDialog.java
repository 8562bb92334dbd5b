/*
 * Edits one baseline per device type. A list of device types sits on the left, check boxes and
 * combo boxes for firmware, boot software, template and language sit in the centre with
 * certificate rows below them, and an app table sits on the right. Selecting a list entry loads
 * that entry's MutableBaseline into the controls with the combo listeners detached. Later user
 * edits flow back into the same MutableBaseline through the check box and combo listeners. The
 * firmware choice drives the language and template lists, which are filtered by the chosen
 * software's device type and parameter version. doApply sends only the baselines that differ from
 * the manager's stored copies, doClose cancels, and base class callbacks refresh the list or
 * combos when the managers change.
 */
package com.ralvenex.pdmgui.presentation.baselines;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.apps.AppManager;
import com.ralvenex.pdmgui.model.baselines.Baseline;
import com.ralvenex.pdmgui.model.baselines.BaselineAppManager;
import com.ralvenex.pdmgui.model.baselines.BaselineCertificate;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.certificates.CertificateParser;
import com.ralvenex.pdmgui.model.conversions.ParameterConversionManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.genericfiles.GenericFileManager;
import com.ralvenex.pdmgui.model.language.Language;
import com.ralvenex.pdmgui.model.language.LanguageManager;
import com.ralvenex.pdmgui.model.packages.PackageManager;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability;
import com.ralvenex.pdmgui.model.phonebook.PhoneBookManager;
import com.ralvenex.pdmgui.model.settings.SettingsManager;
import com.ralvenex.pdmgui.model.software.Software;
import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.model.software.SoftwareType;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.userfiles.UserFileManager;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.ImportListenerThread;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.pdmgui.presentation.apps.AppBaselineTable;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;
import com.ralvenex.pdmgui.presentation.packages.ImportHandling;
import com.ralvenex.pdmgui.presentation.vsims.ConfirmCertificateDialog;
import com.ralvenex.pdmgui.presentation.vsims.ShowCertificateDialog;
import com.ralvenex.pdmgui.settings.BrandSetting;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FancyBaselineDialog extends BaselineDialog {
	private static final long serialVersionUID = -3523973416562542230L;

	/**
	 * Its selected index is the key that getSelectedBaseline uses, so every edit made in the
	 * centre and certificate controls goes to the baseline selected here.
	 */
	private JList deviceTypeList;
	/**
	 * Created on the first definitionManagerUpdated call and installed as the list's model;
	 * getSelectedBaseline reads from it, so it must exist before any selection is handled.
	 */
	private BaselineListModel deviceTypeListModel;
	private JPanel panel;
	/**
	 * Collects focusable controls in the order the build methods add them, so the order of those
	 * calls sets the focus order; the base class receives it through getFocusTraversal.
	 */
	private FocusTraversal focusTraversal;
	private JComboBox softwareComboBox;
	private JCheckBox softwareCheckBox;
	private JButton softwareImportButton;
	private JComboBox bootSoftwareComboBox;
	private JCheckBox bootSoftwareCheckBox;
	private JButton bootSoftwareImportButton;
	private JComboBox languageComboBox;
	private JCheckBox languageCheckBox;
	private JProgressBar languageProgressBar;

	private JLabel languageCompatibilityLabel;
	private JButton languageImportButton;
	private JLabel languageCompatibilityValueLabel;
	private JComboBox templateComboBox;
	private JCheckBox templateCheckBox;

	private JProgressBar templateProgressBar;

	private JLabel templateCompatibilityLabel;

	private JButton templateImportButton;
	private JLabel templateCompatibilityValueLabel;
	private JButton appImportButton;

	private AppManager appManager;
	/**
	 * Wraps the baseline and app managers for the app table; updateBaseLinePanel tells it about
	 * every newly selected baseline.
	 */
	private BaselineAppManager baselineAppManager;
	private PackageManager packageManager;
	private SettingsManager settingsManager;
	private UserFileManager userFileManager;
	private PhoneBookManager phoneBookManager;
	private GenericFileManager genericFileManager;
	private ParameterConversionManager parameterConversionManager;

	private JPanel baselinePanel;

	/**
	 * Registered with appManager when the app panel is built and removed again in both doApply and
	 * doClose.
	 */
	private AppManagerListener appManagerListener = null;

	private JScrollPane scrollPaneApps;

	private JSeparator certificatesJSeparator;

	/**
	 * Shown or hidden per device type by updateBaseLinePanel, together with
	 * certificatesJSeparator.
	 */
	private JPanel baselineCertificateOverviewPanel = null;

	/**
	 * Holds the row panels stacked vertically; its children stay in the same order as
	 * SelectedBaselineCertificates.
	 */
	private JPanel baselineCertificatePanels = null;

	/**
	 * Certificate rows of the selected device type, kept in the same order as the child panels of
	 * baselineCertificatePanels; a row whose certificate ID is empty offers the Add button.
	 */
	private Vector<BaselineCertificatePresentation> SelectedBaselineCertificates;

	private JScrollPane certificatesScroll = null;

	private JPanel appPanel = null;
	/**
	 * Placed above everything else; it receives the settings manager in the constructor and its
	 * changes are committed in doApply.
	 */
	private BaselineStatusPanel baselineStatusPanel;

	/**
	 * Shows each list entry by its device type string; the cast means the list model may only hold
	 * MutableBaseline objects.
	 */
	private class DeviceTypeListRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = -7487363323390383496L;

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			MutableBaseline b = (MutableBaseline) value;
			return super.getListCellRendererComponent(list, b.getDeviceType(), index, isSelected, cellHasFocus);
		}

	}

	private class DeviceTypeListSelectionListener implements ListSelectionListener {
		/**
		 * Loads the newly selected baseline into all controls; a null selection leaves the
		 * controls as they were.
		 */
		@Override
		public void valueChanged(ListSelectionEvent e) {
			MutableBaseline baseline = getSelectedBaseline();

			if (baseline != null) {
				updateBaseLinePanel(baseline);
			} else {
				return;
			}
		}
	}

	private class SoftwareCheckBoxListener implements ActionListener {
		/**
		 * Order matters here: the combo is refilled before it is enabled and read, and the
		 * baseline then stores getSelectedSoftware, which is null once the box is unticked and so
		 * clears the firmware. Only after that are the language and template combos rebuilt,
		 * because both filter on the software now selected.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			String deviceType = getSelectedDeviceType();

			if (deviceType == null) {
				softwareComboBox.setEnabled(false);
				return;
			} else {

				updateSoftwareCombo(deviceType);

				if (softwareCheckBox.isSelected()) {
					softwareComboBox.setEnabled(true);
				} else {
					softwareComboBox.setEnabled(false);
				}

				getSelectedBaseline().setSoftware(getSelectedSoftware());

				updateLanguageCombo(deviceType);

				updateTemplateCombo(deviceType);

				repack();

			}

			return;
		}
	}
	
	private class BootSoftwareCheckBoxListener implements ActionListener {
		/**
		 * Follows the same steps as the firmware check box, but boot software feeds no other list,
		 * so only its own combo is refreshed before the file name or null is stored.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			String deviceType = getSelectedDeviceType();

			if (deviceType == null) {
				bootSoftwareComboBox.setEnabled(false);
				return;
			} else {

				updateBootSoftwareCombo(deviceType);

				if (bootSoftwareCheckBox.isSelected()) {
					bootSoftwareComboBox.setEnabled(true);
				} else {
					bootSoftwareComboBox.setEnabled(false);
				}

				getSelectedBaseline().setBootSoftware(getSelectedBootSoftware());

				repack();

			}

			return;
		}
	}

	private class LanguageCheckBoxListener implements ActionListener {
		/**
		 * Refills the language list first, then ties the combo, compatibility label, bar and
		 * percent label to the check box state, and stores the language file name, or null when
		 * the box is unticked.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			String deviceType = getSelectedDeviceType();

			if (deviceType == null) {
				languageComboBox.setEnabled(false);
				return;
			}

			updateLanguageCombo(deviceType);

			boolean selected = languageCheckBox.isSelected();
			languageComboBox.setEnabled(selected);
			languageCompatibilityLabel.setEnabled(selected);
			languageProgressBar.setEnabled(selected);
			languageCompatibilityValueLabel.setEnabled(selected);

			getSelectedBaseline().setLanguage(getSelectedLanguage());

			repack();
		}
	}

	private class TemplateCheckBoxListener implements ActionListener {
		/**
		 * Unlike the other check box listeners this one does not call setTemplate itself. When
		 * updateTemplateCombo finds templates, its setSelectedItem runs with listeners attached,
		 * so TemplateComboBoxListener stores getSelectedTemplate(), which is null while the box is
		 * unticked.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			String deviceType = getSelectedDeviceType();

			if (deviceType == null) {
				templateComboBox.setEnabled(false);
				return;
			}

			updateTemplateCombo(deviceType);

			boolean selected = templateCheckBox.isSelected();
			templateComboBox.setEnabled(selected);
			templateCompatibilityLabel.setEnabled(selected);
			templateProgressBar.setEnabled(selected);
			templateCompatibilityValueLabel.setEnabled(selected);

			repack();
		}
	}

	private class SoftwareComboListener implements ActionListener {
		/**
		 * A new firmware choice changes which languages and templates are compatible, so both
		 * lists are rebuilt before the firmware file name is stored.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			String deviceType = getSelectedDeviceType();

			if (deviceType == null) {
				return;
			}

			updateLanguageCombo(deviceType);
			updateTemplateCombo(deviceType);

			getSelectedBaseline().setSoftware(getSelectedSoftware());
		}
	}
	
	private class BootSoftwareComboListener implements ActionListener {
		/**
		 * Only stores the chosen boot software file name; no other list depends on it.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			String deviceType = getSelectedDeviceType();

			if (deviceType == null) {
				return;
			}

			getSelectedBaseline().setBootSoftware(getSelectedBootSoftware());
		}
	}

	private class LanguageComboBoxListener implements ActionListener {
		/**
		 * Recomputes the language compatibility bar for the new choice before storing its file
		 * name in the selected baseline.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			String deviceType = getSelectedDeviceType();

			updateLanguageProgressBar(deviceType);

			getSelectedBaseline().setLanguage(getSelectedLanguage());
		}
	}

	private class TemplateComboBoxListener implements ActionListener {
		/**
		 * Templates are stored by name rather than by file, and the bar is computed from the same
		 * name.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			String templateName = getSelectedTemplate();

			updateTemplateProgressBar(templateName);

			getSelectedBaseline().setTemplate(templateName);
		}
	}

	private class ImportButtonActionListener implements ActionListener {
		/**
		 * One instance serves the four import buttons of the centre panel and a second instance
		 * serves the app button; the event source picks the import. Firmware and boot software
		 * share the same software import, and the app import returns at once without a
		 * transaction. For the other imports an ImportListenerThread is attached to the returned
		 * transaction only when the transaction carries data.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			Transaction transaction = null;

			if (e.getSource() == softwareImportButton) {
				transaction = FileImportDialog.importSoftwareFiles(panel, softwareManager, packageManager);
			} else if (e.getSource() == bootSoftwareImportButton) {
				transaction = FileImportDialog.importSoftwareFiles(panel, softwareManager, packageManager);
			} else if (e.getSource() == languageImportButton) {
				transaction = FileImportDialog.importLanguageFiles(panel, languageManager);
			} else if (e.getSource() == templateImportButton) {
				transaction = ImportHandling.showImportTemplateDialog(panel, templateManager);
			} else if (e.getSource() == appImportButton) {
				FileImportDialog.importAppFiles(panel, appManager);
				return;
			} else {
				return;
			}

			if (transaction.getData() != null) {
				transaction.addListener(new ImportListenerThread(panel));
			}
		}
	}

	/**
	 * The managers that the base class does not take are stored before initDialog because the
	 * build methods read them: createBaselineAppPanel passes baselineAppManager to the app table
	 * and registers a listener with appManager. The certificate vector is also created first so
	 * that rows can be added as soon as a baseline is loaded.
	 */
	public FancyBaselineDialog(Component parent, BaselineManager baselineManager, DefinitionManager definitionManager, DeviceManager deviceManager, VsimManager vsimManager,
			SoftwareManager softwareManager, LanguageManager languageManager, TemplateManager templateManager, PackageManager packageManager, SettingsManager settingsManager,
			PhoneBookManager phoneBookManager, UserFileManager userFileManager, ParameterConversionManager parameterConversionManager, 
			GenericFileManager genericFileManager, AppManager appManager) {

		super(parent, baselineManager, definitionManager, deviceManager, vsimManager, softwareManager, languageManager, templateManager);

		this.packageManager = packageManager;
		this.settingsManager = settingsManager;
		this.userFileManager = userFileManager;
		this.phoneBookManager = phoneBookManager;
		this.parameterConversionManager = parameterConversionManager;
		this.genericFileManager = genericFileManager;
		this.appManager = appManager;
		this.baselineAppManager = new BaselineAppManager(baselineManager, appManager);
		this.SelectedBaselineCertificates = new Vector<>();

		initDialog();

		// deviceTypeList and baselineStatusPanel are created only in build(), which getPanel runs,
		// so these lines rely on initDialog having requested the panel. Pinning the list's minimum
		// size to its preferred size keeps the grid layout from squeezing the list.
		deviceTypeList.setMinimumSize(deviceTypeList.getPreferredSize());

		baselineStatusPanel.setManager(settingsManager);

		repack();
	}

	/**
	 * getPanel calls this only while panel is null, so the content is built once. The status panel
	 * goes on top, the device list at the line start, the baseline controls in the centre and the
	 * app panel at the line end. focusTraversal must exist before the three create methods run,
	 * because each one appends its controls to it.
	 */
	private void build() {

		panel = new JPanel(new BorderLayout());
		panel.setBackground(Color.WHITE);
		panel.setBorder(BorderFactory.createEtchedBorder());

		baselineStatusPanel = new BaselineStatusPanel();
		panel.add(baselineStatusPanel, BorderLayout.BEFORE_FIRST_LINE);

		focusTraversal = new FocusTraversal();

		panel.add(createListViewPanel(), BorderLayout.LINE_START);
		panel.add(createBaselinePanel(), BorderLayout.CENTER);
		panel.add(createBaselineAppPanel(), BorderLayout.LINE_END);
		setResizable(false);
		addDefaultDialogButton(PdmDialog.DialogButton.OK);
		addDialogButton(PdmDialog.DialogButton.CANCEL);
	}

	/**
	 * Single selection keeps at most one baseline under edit. The label and the scroll pane share
	 * one column, and only the scroll pane has weight, so it takes all the extra height.
	 */
	private JPanel createListViewPanel() {
		deviceTypeList = new JList();
		deviceTypeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		deviceTypeList.setLayoutOrientation(JList.VERTICAL);
		deviceTypeList.setVisibleRowCount(-1);
		deviceTypeList.setCellRenderer(new DeviceTypeListRenderer());
		deviceTypeList.addListSelectionListener(new DeviceTypeListSelectionListener());

		JScrollPane listScrollPane = new JScrollPane(deviceTypeList);

		int nY = 1;

		JPanel listViewPanel = new JPanel(new GridBagLayout());
		listViewPanel.add(new JLabel(Translator.translate(TranslationId.BL_DLG_LBL_CHOOSE_DEV_TYPE)), new GridBagConstraints(0, nY, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(8, 4, 2, 4), 0, 0));
		nY++;
		listViewPanel.add(listScrollPane, new GridBagConstraints(0, nY, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));
		listViewPanel.setBackground(Color.WHITE);

		focusTraversal.addNextComponent(deviceTypeList);

		return listViewPanel;
	}

	/**
	 * Builds four sections with the same layout: a check box row, then the combo indented by 26
	 * pixels with its import button two columns to the right. The template and language sections
	 * add a compatibility label and a progress bar with a percent label. Every combo starts
	 * disabled until a baseline is loaded. The sections are stacked with separators, followed by
	 * the certificate separator and certificate panel that updateBaseLinePanel shows or hides.
	 */
	private JPanel createBaselinePanel() {

		baselinePanel = new JPanel(new GridBagLayout());
		baselinePanel.setBackground(Color.WHITE);
		int nY;

		// Shared by the four import buttons below; the listener tells them apart by event source.
		ImportButtonActionListener importButtonListener = new ImportButtonActionListener();

		// SOFTWARE-data:
		this.softwareComboBox = new JComboBox();
		softwareComboBox.setEnabled(false);
		softwareComboBox.addActionListener(new SoftwareComboListener());

		this.softwareCheckBox = new JCheckBox(Translator.translate(TranslationId.BL_DLG_LBL_INCLUDE_SOFTWARE));
		softwareCheckBox.setBackground(Color.WHITE);
		softwareCheckBox.addActionListener(new SoftwareCheckBoxListener());

		this.softwareImportButton = new JButton(Translator.translate(TranslationId.BL_DLG_BTN_IMPORT_SOFTWARE));
		softwareImportButton.addActionListener(importButtonListener);

		focusTraversal.addNextComponent(softwareCheckBox);
		focusTraversal.addNextComponent(softwareComboBox);
		focusTraversal.addNextComponent(softwareImportButton);

		JPanel softwareDataPanel = new JPanel(new GridBagLayout());
		softwareDataPanel.setBackground(Color.WHITE);

		nY = 1;
		softwareDataPanel.add(softwareCheckBox, new GridBagConstraints(0, nY, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		nY++;
		softwareDataPanel.add(softwareComboBox, new GridBagConstraints(0, nY, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(4, 26, 4, 4), 0, 0));
		softwareDataPanel.add(softwareImportButton, new GridBagConstraints(2, nY, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));

		// BOOT SW-data:
		this.bootSoftwareComboBox = new JComboBox();
		bootSoftwareComboBox.setEnabled(false);
		bootSoftwareComboBox.addActionListener(new BootSoftwareComboListener());

		this.bootSoftwareCheckBox = new JCheckBox(Translator.translate(TranslationId.BL_DLG_LBL_INCLUDE_BOOT));
		bootSoftwareCheckBox.setBackground(Color.WHITE);
		bootSoftwareCheckBox.addActionListener(new BootSoftwareCheckBoxListener());

		this.bootSoftwareImportButton = new JButton(Translator.translate(TranslationId.BL_DLG_BTN_IMPORT_BOOT));
		bootSoftwareImportButton.addActionListener(importButtonListener);

		focusTraversal.addNextComponent(bootSoftwareCheckBox);
		focusTraversal.addNextComponent(bootSoftwareComboBox);
		focusTraversal.addNextComponent(bootSoftwareImportButton);

		JPanel bootSoftwareDataPanel = new JPanel(new GridBagLayout());
		bootSoftwareDataPanel.setBackground(Color.WHITE);

		nY = 1;
		bootSoftwareDataPanel.add(bootSoftwareCheckBox, new GridBagConstraints(0, nY, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		nY++;
		bootSoftwareDataPanel.add(bootSoftwareComboBox, new GridBagConstraints(0, nY, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(4, 26, 4, 4), 0, 0));
		bootSoftwareDataPanel.add(bootSoftwareImportButton, new GridBagConstraints(2, nY, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		
		// TEMPLATE-data:
		this.templateComboBox = new JComboBox();
		templateComboBox.setEnabled(false);
		templateComboBox.addActionListener(new TemplateComboBoxListener());

		this.templateCheckBox = new JCheckBox(Translator.translate(TranslationId.BL_DLG_LBL_INCLUDE_TEMPLATE));
		templateCheckBox.setBackground(Color.WHITE);
		templateCheckBox.addActionListener(new TemplateCheckBoxListener());

		this.templateCompatibilityLabel = new JLabel(Translator.translate(TranslationId.BL_DLG_LBL_TEMPLATE_COMPAT));

		this.templateCompatibilityValueLabel = new JLabel("0%");

		this.templateProgressBar = new JProgressBar();
		this.templateImportButton = new JButton(Translator.translate(TranslationId.BL_DLG_BTN_IMPORT_TEMPLATE));
		templateImportButton.addActionListener(importButtonListener);

		focusTraversal.addNextComponent(templateCheckBox);
		focusTraversal.addNextComponent(templateComboBox);
		focusTraversal.addNextComponent(templateImportButton);

		JPanel templateDataPanel = new JPanel(new GridBagLayout());
		templateDataPanel.setBackground(Color.WHITE);

		nY = 0;
		templateDataPanel.add(templateCheckBox, new GridBagConstraints(0, nY, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		nY++;
		// The skipped row holds no component, so GridBagLayout gives it no height and the combo
		// follows the check box directly.
		nY++;
		templateDataPanel.add(templateComboBox, new GridBagConstraints(0, nY, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 26, 4, 4), 0, 0));
		templateDataPanel.add(templateImportButton, new GridBagConstraints(2, nY, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		nY++;
		templateDataPanel.add(templateCompatibilityLabel, new GridBagConstraints(0, nY, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 26, 4, 4), 0, 0));
		nY++;
		templateDataPanel.add(templateProgressBar, new GridBagConstraints(0, nY, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 26, 4, 4), 0, 0));
		templateDataPanel.add(templateCompatibilityValueLabel, new GridBagConstraints(1, nY, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));

		// LANGUAGE-data:
		this.languageComboBox = new JComboBox();
		languageComboBox.setEnabled(false);
		languageComboBox.addActionListener(new LanguageComboBoxListener());

		this.languageCheckBox = new JCheckBox(Translator.translate(TranslationId.BL_DLG_LBL_INCLUDE_LANGUAGE));
		languageCheckBox.setBackground(Color.WHITE);
		languageCheckBox.addActionListener(new LanguageCheckBoxListener());

		this.languageCompatibilityLabel = new JLabel(Translator.translate(TranslationId.BL_DLG_LBL_LANGUAGE_COMPAT));

		this.languageCompatibilityValueLabel = new JLabel("0%");

		this.languageProgressBar = new JProgressBar();
		this.languageImportButton = new JButton(Translator.translate(TranslationId.BL_DLG_BTN_IMPORT_LANGUAGE));
		this.languageImportButton.addActionListener(importButtonListener);

		focusTraversal.addNextComponent(languageCheckBox);
		focusTraversal.addNextComponent(languageComboBox);
		focusTraversal.addNextComponent(languageImportButton);

		JPanel languageDataPanel = new JPanel(new GridBagLayout());
		languageDataPanel.setBackground(Color.WHITE);

		nY = 0;
		languageDataPanel.add(languageCheckBox, new GridBagConstraints(0, nY, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		nY++;
		// The same empty row as in the template section, so both sections line up alike.
		nY++;
		languageDataPanel.add(languageComboBox, new GridBagConstraints(0, nY, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 26, 4, 4), 0, 0));
		languageDataPanel.add(languageImportButton, new GridBagConstraints(2, nY, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		nY++;
		languageDataPanel.add(languageCompatibilityLabel, new GridBagConstraints(0, nY, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 26, 4, 4), 0, 0));
		nY++;

		languageDataPanel.add(languageProgressBar, new GridBagConstraints(0, nY, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 26, 4, 4), 0, 0));
		languageDataPanel.add(languageCompatibilityValueLabel, new GridBagConstraints(1, nY, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));

		// CERTIFICATE-data, shown only for device types supporting certificate files:
		this.certificatesJSeparator = new JSeparator();

		this.baselineCertificateOverviewPanel = new JPanel(new GridBagLayout());
		this.baselineCertificateOverviewPanel.setBackground(Color.WHITE);

		nY = 0;
		this.baselineCertificateOverviewPanel.add(new JLabel(Translator.translate(TranslationId.BL_DLG_LBL_INCLUDE_CERTS)), new GridBagConstraints(0, nY, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 26, 4, 4), 0, 0));

		// Rows are stacked along the Y axis in the order they are added, so the blank Add row
		// appended last stays at the bottom.
		baselineCertificatePanels = new JPanel();
		BoxLayout boxlayout = new BoxLayout(baselineCertificatePanels, BoxLayout.Y_AXIS);
		baselineCertificatePanels.setLayout(boxlayout);
		baselineCertificatePanels.setBackground(Color.WHITE);

		// Its preferred size is adjusted in UpdateBaselineCertificatePresentations as rows come
		// and go.
		certificatesScroll = new JScrollPane(baselineCertificatePanels);
		certificatesScroll.setBorder(BorderFactory.createEmptyBorder());
		certificatesScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		nY++;
		this.baselineCertificateOverviewPanel.add(certificatesScroll, new GridBagConstraints(0, nY, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 20,
				4, 4), 0, 0));

		nY = 0;
		nY++;
		this.baselinePanel.add(softwareDataPanel, new GridBagConstraints(0, nY, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(20, 4, 4, 4), 0, 0));

		JSeparator softwareSeparator = new JSeparator();
		nY++;
		this.baselinePanel.add(softwareSeparator, new GridBagConstraints(0, nY, 1, 1, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(4, 10, 4, 10), 0, 0));

		nY++;
		this.baselinePanel.add(bootSoftwareDataPanel, new GridBagConstraints(0, nY, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));

		JSeparator bootSoftwareSeparator = new JSeparator();
		nY++;
		this.baselinePanel.add(bootSoftwareSeparator, new GridBagConstraints(0, nY, 1, 1, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(4, 10, 4, 10), 0, 0));

		nY++;
		this.baselinePanel.add(templateDataPanel, new GridBagConstraints(0, nY, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));

		JSeparator templateSeparator = new JSeparator();
		nY++;
		this.baselinePanel.add(templateSeparator, new GridBagConstraints(0, nY, 1, 1, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(4, 10, 4, 10), 0, 0));

		nY++;
		this.baselinePanel.add(languageDataPanel, new GridBagConstraints(0, nY, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));

		nY++;
		this.baselinePanel.add(certificatesJSeparator, new GridBagConstraints(0, nY, 1, 1, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(4, 10, 4, 10), 0, 0));

		nY++;
		this.baselinePanel.add(baselineCertificateOverviewPanel, new GridBagConstraints(0, nY, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));

		return baselinePanel;
	}

	/**
	 * The app label and the import button share one grid cell, anchored west and east, and the app
	 * table sits below them with full weight. The app manager listener registered here is the one
	 * that doApply and doClose remove.
	 */
	private JPanel createBaselineAppPanel() {
		int nY;

		ImportButtonActionListener importButtonListener = new ImportButtonActionListener();

		// create app Panel

		this.appPanel = new JPanel(new GridBagLayout());
		appPanel.setBackground(Color.WHITE);

		nY = 0;
		appPanel.add(new JLabel(Translator.translate(TranslationId.BL_DLG_LBL_INCLUDE_APPS)), new GridBagConstraints(0, nY, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(20, 4, 4, 4), 0, 0));

		this.appImportButton = new JButton(Translator.translate(TranslationId.BL_DLG_BTN_IMPORT_APP));
		appPanel.add(appImportButton, new GridBagConstraints(0, nY, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(20, 4, 4, 4), 0, 0));
		appImportButton.addActionListener(importButtonListener);

		AppBaselineTable appBaselineTable = new AppBaselineTable(baselineAppManager);
		
		scrollPaneApps = new PdmTableScrollPane(appBaselineTable);
		nY = 2;
		appPanel.add(scrollPaneApps, new GridBagConstraints(0, nY, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 0, 4, 0), 0, 0));

		appManagerListener = new AppManagerListener();
		appManager.addListener(appManagerListener);

		focusTraversal.addNextComponent(appImportButton);
		
		return appPanel;
	}

	/**
	 * Every row re-checks whether to show Add or info and Remove, since a row may just have been
	 * linked or removed. The preferred size changes only at exactly five and four rows. Reaching
	 * five widens the current preferred size by 20 pixels and fixes it, so the height stays at
	 * five rows and later rows scroll; dropping back to four clears the fixed size so Swing
	 * computes it again. For example, a width of 300 becomes 320 when the fifth row arrives.
	 */
	private void UpdateBaselineCertificatePresentations() {
		for (int index = 0; index < SelectedBaselineCertificates.size(); ++index) {
			SelectedBaselineCertificates.get(index).ChangeActiveButton();
		}

		Dimension scrollPreferedSize = certificatesScroll.getPreferredSize();

		// make room for the vertical scroll bar once the list grows past four entries
		if (SelectedBaselineCertificates.size() == 5) {
			scrollPreferedSize.width = scrollPreferedSize.width + 20;
			certificatesScroll.setPreferredSize(scrollPreferedSize);
		} else if (SelectedBaselineCertificates.size() == 4) {
			certificatesScroll.setPreferredSize(null);
		}

		repack();
	}

	/**
	 * Appends the row to the vector and its panel to the stacked container, keeping both in the
	 * same order, then refreshes the buttons, the size and the layout.
	 */
	private void AddNewBaselineCertificatePresentation(BaselineCertificatePresentation baselineCertificatePresentation) {
		SelectedBaselineCertificates.add(baselineCertificatePresentation);
		baselineCertificatePanels.add(baselineCertificatePresentation.getPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		UpdateBaselineCertificatePresentations();
	}

	/**
	 * A fresh row has an empty certificate ID, so it shows only the Add button.
	 */
	private void AddNewBaselineCertificatePresentation(String deviceType) {
		BaselineCertificatePresentation presentation = new BaselineCertificatePresentation(deviceType);
		AddNewBaselineCertificatePresentation(presentation);
	}

	/**
	 * Adds one linked row per certificate ID, each labelled with the name baselineManager reports
	 * for that device type and ID, then one blank row for adding more. For example, a baseline
	 * with two IDs yields three rows: two with info and Remove, and the last with Add. A null ID
	 * array still yields the blank row, while a null baseline adds nothing.
	 */
	private void AddAllBaselineCertificatePresentations(MutableBaseline mutableBaseline) {

		if (mutableBaseline != null) {

			String[] certificateIds = mutableBaseline.getCertificateIds();

			if (certificateIds != null) {
				for (String certificateId : certificateIds) {
					BaselineCertificatePresentation baseLineCertificatePresentation = new BaselineCertificatePresentation(mutableBaseline.getDeviceType());
					baseLineCertificatePresentation.setCertificateId(certificateId);
					String presentationName = this.baselineManager.getCertificatePresentationName(mutableBaseline.getDeviceType(), certificateId);
					baseLineCertificatePresentation.setPresentationName(presentationName);
					AddNewBaselineCertificatePresentation(baseLineCertificatePresentation);
				}
			}

			AddNewBaselineCertificatePresentation(mutableBaseline.getDeviceType());
		}
	}

	/**
	 * Clears both containers without a repack; its only caller refills the rows and repacks
	 * afterwards.
	 */
	private void RemoveAllBaselineCertificatePresentations() {
		SelectedBaselineCertificates.removeAllElements();
		baselineCertificatePanels.removeAll();
	}

	/**
	 * Removes the row from the vector and its panel from the container, then resizes; the
	 * baseline's certificate list is changed by the caller, not here.
	 */
	private void RemoveBaselineCertificatePresentation(BaselineCertificatePresentation baseLineCertificatePresentation) {
		SelectedBaselineCertificates.remove(baseLineCertificatePresentation);
		baselineCertificatePanels.remove(baseLineCertificatePresentation.getPanel());

		UpdateBaselineCertificatePresentations();
	}

	/**
	 * Each combo is loaded with its action listeners detached, so refilling the combo and
	 * selecting the stored values cannot write back into the baseline or start the cascading
	 * refreshes. Firmware is loaded first because the language and template lists read
	 * getSelectedSoftware, which must already reflect this baseline.
	 */
	private void updateBaseLinePanel(MutableBaseline baseline) {
		String deviceType;

		deviceType = baseline.getDeviceType();

		ActionListener[] listeners = removeListeners(softwareComboBox);
		updateSoftwareCombo(deviceType);
		softwareCheckBox.setSelected(baseline.hasSoftware());
		softwareComboBox.setEnabled(baseline.hasSoftware());

		if (baseline.hasSoftware()) {
			// The baseline keeps a file name, which softwareManager maps back to the Software
			// object that the combo holds.
			Software software = softwareManager.getSoftwareFilename(baseline.getSoftware());
			softwareComboBox.setSelectedItem(software);
		}

		addListeners(softwareComboBox, listeners);
		
		listeners = removeListeners(bootSoftwareComboBox);
		updateBootSoftwareCombo(deviceType);
		bootSoftwareCheckBox.setSelected(baseline.hasBootSoftware());
		bootSoftwareComboBox.setEnabled(baseline.hasBootSoftware());

		if (baseline.hasBootSoftware()) {
			Software software = softwareManager.getSoftwareFilename(baseline.getBootSoftware());
			bootSoftwareComboBox.setSelectedItem(software);
		}

		addListeners(bootSoftwareComboBox, listeners);

		listeners = removeListeners(languageComboBox);
		updateLanguageCombo(deviceType);
		languageCheckBox.setSelected(baseline.hasLanguage());
		languageComboBox.setEnabled(baseline.hasLanguage());

		// Called explicitly because the combo's own listener is detached and would not refresh the
		// bar.
		updateLanguageProgressBar(deviceType);
		addListeners(languageComboBox, listeners);

		listeners = removeListeners(templateComboBox);
		updateTemplateCombo(deviceType);
		templateCheckBox.setSelected(baseline.hasTemplate());
		templateComboBox.setEnabled(baseline.hasTemplate());
		// getSelectedTemplate is null when the template box is unticked, which gives a 0% bar.
		updateTemplateProgressBar(getSelectedTemplate());
		addListeners(templateComboBox, listeners);

		// update the certificates
		RemoveAllBaselineCertificatePresentations();
		AddAllBaselineCertificatePresentations(baseline);

		// check if Apps are supported

		DefinitionFile[] definitionFiles = definitionManager.getItems();

		// Only the first definition file for this device type is used. Apps are shown only when
		// the SYSPDM system setting, the ENABLE_APPS brand setting and the file's apps capability
		// all hold, and the certificate section follows the certificateFiles capability. When no
		// definition file matches, both panels keep the visibility left by the previous selection.
		for (DefinitionFile definitionFile : definitionFiles) {
			if (baseline.getDeviceType().equals(definitionFile.getDeviceType())) {
				if (Config.isSet(SystemSetting.SYSPDM) && Config.isSet(BrandSetting.ENABLE_APPS)
						&& definitionFile.hasCapability(DefinitionCapability.DefinitionCapabilityType.apps)) {
					appPanel.setVisible(true);
				} else {
					appPanel.setVisible(false);
				}

				if (definitionFile.hasCapability(DefinitionCapability.DefinitionCapabilityType.certificateFiles)) {
					// show baseline certificate table.
					this.certificatesJSeparator.setVisible(true);
					this.baselineCertificateOverviewPanel.setVisible(true);
				} else {
					// hide baseline certificate table.
					this.certificatesJSeparator.setVisible(false);
					this.baselineCertificateOverviewPanel.setVisible(false);
				}
				
				break;
			}
		}

		// Points the app table at the apps of this baseline.
		baselineAppManager.setSelectedBaseline(baseline);

		repack();

	}

	/**
	 * Re-attaches the listeners taken by removeListeners in their original order; null means there
	 * is nothing to restore.
	 */
	private void addListeners(JComboBox combo, ActionListener[] listeners) {
		if (listeners == null) {
			return;
		}

		for (ActionListener listener : listeners) {
			combo.addActionListener(listener);
		}

	}

	/**
	 * Detaches every action listener and returns them so that addListeners can restore them.
	 * Paired calls may nest, and then the inner call finds no listeners and restores none.
	 */
	private ActionListener[] removeListeners(JComboBox combo) {
		ActionListener[] listeners = combo.getActionListeners();

		for (ActionListener listener : listeners) {
			combo.removeActionListener(listener);
		}

		return listeners;
	}

	/**
	 * The list and its model share indexes, so the model entry at the selected index is the
	 * baseline shown in the controls; with no selection the index passed is -1.
	 */
	private MutableBaseline getSelectedBaseline() {
		MutableBaseline baseLine = deviceTypeListModel.getBaselineAt(deviceTypeList.getSelectedIndex());

		if (baseLine == null) {
			return null;
		}

		return baseLine;
	}

	/**
	 * Null when no baseline is selected; callers use that null to skip their work.
	 */
	private String getSelectedDeviceType() {
		MutableBaseline baseLine = getSelectedBaseline();

		if (baseLine == null) {
			return null;
		}

		return baseLine.getDeviceType();
	}

	/**
	 * Null unless the check box is ticked and the combo holds an item; storing this null is how
	 * unticking clears the firmware. The baseline keeps the file name.
	 */
	private String getSelectedSoftware() {
		if (softwareCheckBox.isSelected() && softwareComboBox.getSelectedItem() != null) {
			return ((Software) softwareComboBox.getSelectedItem()).getFilename();
		} else {
			return null;
		}
	}
	
	/**
	 * Same rule as getSelectedSoftware, read from the boot software controls.
	 */
	private String getSelectedBootSoftware() {
		if (bootSoftwareCheckBox.isSelected() && bootSoftwareComboBox.getSelectedItem() != null) {
			return ((Software) bootSoftwareComboBox.getSelectedItem()).getFilename();
		} else {
			return null;
		}
	}

	/**
	 * Null unless the box is ticked and an item is chosen; languages are stored by file name.
	 */
	private String getSelectedLanguage() {
		if (languageCheckBox.isSelected() && languageComboBox.getSelectedItem() != null) {
			return ((Language) languageComboBox.getSelectedItem()).getFilename();
		} else {
			return null;
		}
	}

	/**
	 * Null unless the box is ticked and an item is chosen; templates are identified by name, which
	 * templateManager.getTemplate later resolves.
	 */
	private String getSelectedTemplate() {
		if (templateCheckBox.isSelected() && templateComboBox.getSelectedItem() != null) {
			return ((Template) templateComboBox.getSelectedItem()).getName();
		} else {
			return null;
		}
	}

	@Override
	public void doApply() {

		Set<Baseline> modifiedBaselines = getModifiedBaselines();

		// The array is sized to the set, so toArray fills it in place.
		Baseline modifiedBaseLinesArray[] = new Baseline[modifiedBaselines.size()];
		modifiedBaseLinesArray = modifiedBaselines.toArray(modifiedBaseLinesArray);

		baselineManager.setBaselines(modifiedBaseLinesArray);

		baselineStatusPanel.commitChanges();

		appManager.removeListener(appManagerListener);

		closeDialog();
	}

	@Override
	public void doClose() {
		appManager.removeListener(appManagerListener);

		baselineManager.cancelBaseline();
	}

	/**
	 * Compares each edited baseline with the one that baselineManager returns for the same device
	 * type, using identical(); the set holds the edited baselines that differ, in no fixed order.
	 */
	private Set<Baseline> getModifiedBaselines() {

		Set<Baseline> changedBaselines = new HashSet<Baseline>();

		for (MutableBaseline mutableBaseLine : deviceTypeListModel.getBaselines()) {
			Baseline originalBaseLine = baselineManager.getBaseline(mutableBaseLine.getDeviceType());

			if (!originalBaseLine.identical(mutableBaseLine.getBaseline())) {
				changedBaselines.add(mutableBaseLine.getBaseline());
			}
		}

		return changedBaselines;
	}

	@Override
	protected void definitionManagerUpdated() {
		if (deviceTypeListModel == null) {
			deviceTypeListModel = new BaselineListModel();
			deviceTypeList.setModel(deviceTypeListModel);
		}

		deviceTypeListModel.clear();

		// Keep selected deviceType if still in the list
		Object selectedDeviceType = deviceTypeList.getSelectedValue();

		for (String deviceType : definitionManager.getDeviceTypes()) {
			Baseline baseLine = baselineManager.getBaseline(deviceType);
			deviceTypeListModel.addBaseline(baseLine);
		}

		if (selectedDeviceType != null) {
			// setSelectedValue finds the entry by equals and scrolls it into view.
			deviceTypeList.setSelectedValue(selectedDeviceType, true);
		} else if (deviceTypeList.getModel().getSize() > 0) {
			deviceTypeList.setSelectedIndex(0);
		}
	}

	@Override
	protected void softwareManagerUpdated() {
		String deviceType = getSelectedDeviceType();

		if (deviceType == null) {
			return;
		}

		updateSoftwareCombo(deviceType);
		updateBootSoftwareCombo(deviceType);
	}

	@Override
	protected void languageManagerUpdated() {
		String deviceType = getSelectedDeviceType();

		if (deviceType == null) {
			return;
		}

		updateLanguageCombo(deviceType);
	}

	@Override
	protected void templateManagerUpdated() {
		String deviceType = getSelectedDeviceType();

		if (deviceType == null) {
			return;
		}

		updateTemplateCombo(deviceType);
	}

	@Override
	protected void baselineCertificateAdded(BaselineCertificate baselineCertificate) {

		// update the certificate ID of the first BaselineCertificatePresentation without one
		MutableBaseline selectedBaseline = getSelectedBaseline();

		if (selectedBaseline == null) {
			return;
		}

		if (!selectedBaseline.getDeviceType().equals(baselineCertificate.getDeviceType())) {
			return;
		}

		for (int i = 0; i < SelectedBaselineCertificates.size(); ++i) {

			BaselineCertificatePresentation baseLineCertificatePresentation = SelectedBaselineCertificates.get(i);

			if (baseLineCertificatePresentation.getCertificateId().isEmpty()) {
				if (selectedBaseline.setCertificateId(baselineCertificate.getCertificateId())) {
					// link the presentation to the new certificate ID
					baseLineCertificatePresentation.setCertificateId(baselineCertificate.getCertificateId());

					// set the presentation name of the certificate:
					baseLineCertificatePresentation.setPresentationName(baselineCertificate.getCertificateDisplayName());

					// add a new baselineCertificate presentation for the same device type
					AddNewBaselineCertificatePresentation(selectedBaseline.getDeviceType());
				}
				break;
			}
		}
	}

	@Override
	protected FocusTraversal getFocusTraversal() {
		return focusTraversal;
	}

	@Override
	protected JPanel getPanel() {
		if (panel == null) {
			build();
		}
		return panel;
	}

	/**
	 * Lists only FIRMWARE software for the device type; updateComboBox disables the check box when
	 * there is none.
	 */
	private void updateSoftwareCombo(String deviceType) {

		Software[] softwares = softwareManager.getSoftwaresForDeviceType(deviceType, SoftwareType.FIRMWARE);

		updateComboBox(softwareComboBox, softwareCheckBox, softwares);
	}
	
	/**
	 * Same as updateSoftwareCombo, but with BOOT software.
	 */
	private void updateBootSoftwareCombo(String deviceType) {

		Software[] softwares = softwareManager.getSoftwaresForDeviceType(deviceType, SoftwareType.BOOT);

		updateComboBox(bootSoftwareComboBox, bootSoftwareCheckBox, softwares);
	}

	/**
	 * Starts from all languages of the device type. If the current firmware selection resolves to
	 * a Software whose compatible definition is missing or not translatable, the list is emptied,
	 * which unticks and disables the language check box. Otherwise the baseline's stored language
	 * is selected. Unless the caller detached the listeners, that selection fires
	 * LanguageComboBoxListener, which stores the choice.
	 */
	private void updateLanguageCombo(String deviceType) {
		Language[] languages = languageManager.getLanguagesForDeviceType(deviceType);

		// filter the list if software is selected.
		Software software = softwareManager.getSoftwareFilename(getSelectedSoftware());

		if (software != null) {
			DefinitionFile definitionFile = definitionManager.getCompatibleDefinition(software.getDeviceType(), software.getShortParameterVersion());

			if (definitionFile == null || !definitionFile.hasCapability(DefinitionCapability.DefinitionCapabilityType.translatable)) {
				languages = new Language[0];
			}
		}

		updateComboBox(languageComboBox, languageCheckBox, languages);

		updateLanguageProgressBar(deviceType);

		// The check box was already unticked and disabled by updateComboBox, so here the combo and
		// labels follow it.
		if (languages.length == 0) {
			languageComboBox.setEnabled(false);
			languageCompatibilityLabel.setEnabled(false);
			languageCompatibilityValueLabel.setEnabled(false);
		} else {
			// the default is to use the selected Baseline
			Language currentSelectedLanguage = languageManager.getLanguageFromFilename(getSelectedBaseline().getLanguageFilename());
			languageComboBox.setSelectedItem(currentSelectedLanguage);

			// A null stored language clears the selection and leaves the index at -1, so the first
			// entry is chosen instead; a language not in the list leaves the first entry selected.
			if (languageComboBox.getSelectedIndex() == -1) {
				languageComboBox.setSelectedIndex(0);
			}
		}
	}

	/**
	 * Picks the template list in three cases. With firmware selected, the list holds templates
	 * compatible with its device type and parameter version if parameter management is allowed for
	 * them, and none otherwise. Without firmware, it holds all templates of the device type unless
	 * parameter management is not allowed for that type, and none in that case.
	 */
	private void updateTemplateCombo(String deviceType) {

		// Determine template list based on if SW is selected
		Template[] templates = templateManager.getTemplatesForDeviceType(deviceType);

		// filter the list if software is selected.
		Software software = softwareManager.getSoftwareFilename(getSelectedSoftware());

		if (software != null) {
			if (definitionManager.isParameterManagementAllowed(software.getDeviceType(), software.getShortParameterVersion())) {
				templates = templateManager.getCompatibleTemplates(software.getDeviceType(), software.getShortParameterVersion());
			} else {
				templates = new Template[0];
				// Cleared directly because the combo will be empty, so no combo listener would
				// store the null.
				this.getSelectedBaseline().setTemplate(null);
			}
		} else if (!definitionManager.isParameterManagementAllowed(deviceType)) {
			templates = new Template[0];
			this.getSelectedBaseline().setTemplate(null);
		}

		updateComboBox(templateComboBox, templateCheckBox, templates);

		updateTemplateProgressBar(getSelectedTemplate());

		if (templates.length == 0) {
			templateComboBox.setEnabled(false);
			templateCompatibilityLabel.setEnabled(false);
			templateCompatibilityValueLabel.setEnabled(false);
		} else {
			// the default is to use the selected Baseline
			Template currentSelectedTemplate = this.templateManager.getTemplate(this.getSelectedBaseline().getTemplateName());
			templateComboBox.setSelectedItem(currentSelectedTemplate);

			// Same fallback as the language list: a null lookup clears the selection and the first
			// template is chosen.
			if (templateComboBox.getSelectedIndex() == -1) {
				templateComboBox.setSelectedIndex(0);
			}
		}
	}

	/**
	 * Refills a combo with its listeners detached so that no listener reacts to the intermediate
	 * states. The check box is enabled only when items exist and is unticked when there are none.
	 * The previous selection is restored when an equal item is still present. Otherwise the first
	 * item, which the default model selects when it is added, stays selected, because a
	 * non-editable JComboBox ignores setSelectedItem for an object it does not contain.
	 */
	private void updateComboBox(JComboBox box, JCheckBox checkBox, Object[] items) {
		ActionListener[] listeners = removeListeners(box);

		Object selectedItem = box.getSelectedItem();

		box.removeAllItems();

		// An empty array, as produced by the filters in updateLanguageCombo and
		// updateTemplateCombo, disables and unticks the check box.
		boolean available = items.length > 0;

		checkBox.setEnabled(available);

		if (!available) {
			checkBox.setSelected(false);
		}

		for (Object item : items) {
			box.addItem(item);
		}

		if (selectedItem == null && available) {
			box.setSelectedIndex(0);
		} else if (selectedItem != null) {
			box.setSelectedItem(selectedItem);
		}

		addListeners(box, listeners);
	}

	/**
	 * Shows 0% while the box is unticked and 100% whenever firmware is selected. Otherwise it
	 * shows the fraction from calculateLanguageCompatibility scaled to a percent and truncated, so
	 * 0.876 shows as 87%. The bar and the label always show the same integer.
	 */
	private void updateLanguageProgressBar(String deviceType) {
		double value = 0;

		if (languageCheckBox.isSelected()) {
			if (getSelectedSoftware() != null) {
				value = 100;
			} else if (deviceType != null) {
				value = calculateLanguageCompatibility(deviceType) * 100.0;
			}
		}

		languageProgressBar.setValue((int) value);
		languageCompatibilityValueLabel.setText((int) value + "%");
	}

	/**
	 * Resolves the name through templateManager; an unticked box or a null lookup result gives 0%.
	 * With firmware selected the value is 100%, otherwise calculateTemplateCompatibility is scaled
	 * and truncated as for languages.
	 */
	private void updateTemplateProgressBar(String templateName) {
		double value = 0;
		Template template = templateManager.getTemplate(templateName);

		if (templateCheckBox.isSelected() && template != null) {
			if (getSelectedSoftware() != null) {
				value = 100;
			} else {
				value = calculateTemplateCompatibility(template) * 100.0;
			}
		}

		templateProgressBar.setValue((int) value);
		templateCompatibilityValueLabel.setText((int) value + "%");
	}

	/**
	 * Forwards every app manager change to baselineAppManager so the app table can follow; changes
	 * arriving before the app panel exists are ignored.
	 */
	private class AppManagerListener implements ModelObjectListener {

		@Override
		public void modelObjectChanged(ModelObject source, Object reason, Object value) {
			if (appPanel == null) {
				// GUI not yet activated
				return;
			}
			baselineAppManager.AppManagerUpdatedApps();
		}

	}

	/**
	 * Handles the Add button of one certificate row. The user picks a file, which is parsed as
	 * PKCS#7 or else as PKCS#12 with a password; certificate chains are rejected, the user
	 * confirms the certificate, and its public PEM is saved for the row's device type. Nothing
	 * here changes the row or the baseline; linking a row to an ID happens in
	 * baselineCertificateAdded.
	 */
	private class CertificateAddButtonActionListener implements ActionListener {

		/**
		 * User settings key under which the last certificate folder is remembered between dialogs.
		 */
		final private static String CERTIFICATES_DIR = "com.ralvenex.pdmgui.certificates.certificatesdir";
		final private BaselineCertificatePresentation baselineCertificatePresentation;

		public CertificateAddButtonActionListener(BaselineCertificatePresentation baselineCertificatePresentation) {
			this.baselineCertificatePresentation = baselineCertificatePresentation;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			CertificateParser certificateParser = new CertificateParser();

			JFileChooser chooser = new JFileChooser();
			// The accept-all filter is turned off below, so only files with these extensions can
			// be chosen.
			FileNameExtensionFilter filter = new FileNameExtensionFilter("Certificate files  (*.cer, *.der, *.crt, *.pem, *.p12, *.pfx, *.p7b)", "CER", "cer", "CRT", "crt", "p12",
					"P12", "PFX", "pfx", "PEM", "pem", "DER", "der", "P7B", "p7b");
			chooser.setFileFilter(filter);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setAcceptAllFileFilterUsed(false);
			String currentPath = UserSettings.getInstance().getString(CERTIFICATES_DIR);

			if (currentPath != null) {
				chooser.setCurrentDirectory(new File(currentPath));
			}

			if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
				return;
			}

			File selectedFile = chooser.getSelectedFile();

			if (selectedFile == null) {
				return;
			}

			// Stores the folder even when parsing later fails, so the next chooser opens there.
			UserSettings.getInstance().setString(CERTIFICATES_DIR, chooser.getCurrentDirectory().getAbsolutePath());

			// A file that parses as PKCS#7 is taken as it is; anything else is tried as PKCS#12
			// below.
			if (certificateParser.parsePKCS7(selectedFile)) {
				// PKCS7
				if (certificateParser.hasCertificatechain()) {
					JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.EDIT_CERT_DLG_OPEN_CHAIN_MSG), Translator
							.translate(TranslationId.EDIT_CERT_DLG_OPEN_ERROR_HDR), JOptionPane.ERROR_MESSAGE);

					return;
				}
			} else {
				// PKCS12: prompt the user for the file password
				JPasswordField pwdField = new JPasswordField(10);

				// When the password dialog's window appears, a focus listener is added to it, so
				// the field takes focus whenever that window gains focus and the user can type the
				// password at once.
				pwdField.addHierarchyListener(new HierarchyListener() {

					@Override
					public void hierarchyChanged(HierarchyEvent e) {
						final Component c = e.getComponent();
						if (c.isShowing() && ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)) {
							Window toplevel = SwingUtilities.getWindowAncestor(c);
							toplevel.addWindowFocusListener(new WindowAdapter() {

								@Override
								public void windowGainedFocus(WindowEvent e) {
									c.requestFocus();
								}
							});
						}
					}
				});

				// 0 is JOptionPane.OK_OPTION; cancelling or closing the prompt returns without
				// parsing.
				if (JOptionPane.showConfirmDialog(null, pwdField, Translator.translate(TranslationId.EDIT_CERT_DLG_ENTER_PWD), JOptionPane.OK_CANCEL_OPTION) != 0) {
					return;
				}

				boolean ok = certificateParser.parsePKCS12(selectedFile, pwdField.getPassword());

				if (!ok) {
					JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.EDIT_CERT_DLG_OPEN_ERROR_MSG), Translator
							.translate(TranslationId.EDIT_CERT_DLG_OPEN_ERROR_HDR), JOptionPane.ERROR_MESSAGE);

					return;
				}

				if (certificateParser.hasCertificatechain()) {
					JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.EDIT_CERT_DLG_OPEN_CHAIN_MSG), Translator
							.translate(TranslationId.EDIT_CERT_DLG_OPEN_ERROR_HDR), JOptionPane.ERROR_MESSAGE);

					return;
				}
			}

			// Only an OK press in the confirmation dialog leads to saving the certificate.
			ConfirmCertificateDialog dialog = new ConfirmCertificateDialog(panel, certificateParser, false);

			dialog.showDialog();

			if (dialog.getLastPressedButton() != PdmDialog.DialogButton.OK) {
				return;
			}

			// Save the certificate data for the device type
			Transaction transaction = baselineManager.saveCertificate(baselineCertificatePresentation.getDeviceType(), certificateParser.getPublicPEM());

			// Waits through WORKING updates and shows an error on TIMEOUT or ERROR; on any status
			// other than WORKING it detaches itself, so it reacts only once.
			transaction.addListener(new ModelObjectListener() {
				@Override
				public void modelObjectChanged(ModelObject source, Object reason, Object value) {
					switch (transaction.getStatus()) {
					case WORKING:
						return;
					case TIMEOUT:
					case ERROR:
						JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.EDIT_CERT_DLG_SAVE_ERROR));
						break;
					default:
						break;
					}
					transaction.removeListener(this);
				}
			});
		}
	}

	/**
	 * Removes the ID from the selected baseline only when the row belongs to the same device type,
	 * then removes the row itself in every case; the remaining rows refresh and the dialog
	 * repacks.
	 */
	private class CertificateRemoveButtonActionListener implements ActionListener {
		private final BaselineCertificatePresentation baselineCertificatePresentation;

		public CertificateRemoveButtonActionListener(BaselineCertificatePresentation baselineCertificatePresentation) {
			this.baselineCertificatePresentation = baselineCertificatePresentation;
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			MutableBaseline selectedBaseLine = getSelectedBaseline();

			if (selectedBaseLine != null) {
				if (selectedBaseLine.getDeviceType().equals(this.baselineCertificatePresentation.getDeviceType())) {
					selectedBaseLine.removeCertificateId(this.baselineCertificatePresentation.getCertificateId());
				}
			}

			RemoveBaselineCertificatePresentation(this.baselineCertificatePresentation);
		}

	}

	/**
	 * A left click loads the stored certificate data for the row's device type and ID and shows it
	 * only if it parses as PKCS#7; hovering swaps both the icon and the hand cursor.
	 */
	private class InformationIconMouseAdapter extends MouseAdapter {
		private final BaselineCertificatePresentation baselineCertificatePresentation;

		public InformationIconMouseAdapter(BaselineCertificatePresentation baselineCertificatePresentation) {
			this.baselineCertificatePresentation = baselineCertificatePresentation;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON1) {
				CertificateParser certificateParser = new CertificateParser();

				if (certificateParser.parsePKCS7(baselineManager.getCertificateData(baselineCertificatePresentation.getDeviceType(),
						baselineCertificatePresentation.getCertificateId()))) {
					ShowCertificateDialog dialog = new ShowCertificateDialog(panel, certificateParser);
					dialog.showDialog();
				}
			}
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			baselineCertificatePresentation.UseHoverInformationIcon();
		}

		@Override
		public void mouseExited(MouseEvent e) {
			baselineCertificatePresentation.UseNormalInformationIcon();
		}
	}

	/**
	 * One certificate row. The dialog adds its panel rather than the object itself. An empty
	 * certificateId marks a blank row that offers Add, while a set ID shows the info icon and
	 * Remove.
	 */
	class BaselineCertificatePresentation extends Component {
		private static final long serialVersionUID = 1L;

		private JPanel panel;
		private JLabel iconLabelInfo;
		private JButton addButton;
		private JButton removeButton;
		private JLabel labelName;
		private ImageIcon iconNormal;
		private ImageIcon iconHover;
		private Cursor handCursor;

		private String deviceType;
		private String certificateId;

		BaselineCertificatePresentation(String deviceType) {
			this.deviceType = deviceType;
			this.certificateId = "";
			this.panel = new JPanel(new GridBagLayout());
			this.panel.setBackground(Color.WHITE);
			this.handCursor = new Cursor(Cursor.HAND_CURSOR);
			build();
		}

		/**
		 * Add and Remove share the same grid cell, and ChangeActiveButton keeps exactly one of
		 * them visible; both icons are loaded from the classpath.
		 */
		private void build() {
			int nY = 0;

			labelName = new JLabel();
			panel.add(labelName, new GridBagConstraints(0, nY, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 0, 0), 0, 0));

			iconNormal = new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/Information_icon_normal_state.png"));
			iconHover = new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/Information_icon_Mouseover.png"));
			iconLabelInfo = new JLabel(iconNormal);
			iconLabelInfo.addMouseListener(new InformationIconMouseAdapter(this));
			panel.add(iconLabelInfo, new GridBagConstraints(1, nY, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(4, 4, 0, 4), 0, 0));

			addButton = new JButton(Translator.translate(TranslationId.BL_DLG_LBL_CERTIFICATE_ADD));
			addButton.addActionListener(new CertificateAddButtonActionListener(this));
			panel.add(addButton, new GridBagConstraints(2, nY, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(4, 0, 0, 4), 0, 0));

			removeButton = new JButton(Translator.translate(TranslationId.BL_DLG_LBL_CERTIFICATE_REMOVE));
			removeButton.addActionListener(new CertificateRemoveButtonActionListener(this));
			panel.add(removeButton, new GridBagConstraints(2, nY, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(4, 0, 0, 4), 0, 0));

			ChangeActiveButton();
		}

		/**
		 * Called for every row after each change to the row set, so the buttons match the current
		 * ID.
		 */
		public void ChangeActiveButton() {
			if (certificateId.isEmpty()) {
				// no certificate yet: offer adding one
				iconLabelInfo.setVisible(false);
				addButton.setVisible(true);
				removeButton.setVisible(false);
			} else {
				// certificate set: offer info and removal
				iconLabelInfo.setVisible(true);
				addButton.setVisible(false);
				removeButton.setVisible(true);
			}
		}

		/**
		 * The cursor is compared by reference with this row's own handCursor instance.
		 */
		public void UseNormalInformationIcon() {
			iconLabelInfo.setIcon(iconNormal);
			if (panel.getCursor() == handCursor) {
				panel.setCursor(Cursor.getDefaultCursor());
			}
		}

		public void UseHoverInformationIcon() {
			iconLabelInfo.setIcon(iconHover);
			if (panel.getCursor() != handCursor) {
				panel.setCursor(handCursor);
			}
		}

		public void setPresentationName(String presentationName) {
			if (labelName != null) {
				labelName.setText(presentationName);
			}
		}

		public JPanel getPanel() {
			return panel;
		}

		public String getDeviceType() {
			return deviceType;
		}

		public String getCertificateId() {
			return certificateId;
		}

		public void setCertificateId(String certificateId) {
			this.certificateId = certificateId;
		}
	}
}

package com.ralvenex.pdmgui.presentation.settings;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.loginhandling.LicenseOption;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.model.settings.ServerSetting;
import com.ralvenex.pdmgui.model.settings.SettingsManager;
import com.ralvenex.pdmgui.presentation.PdmComboBox;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.settings.BrandSetting;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog to set several server settings.
 */
public class ServerSettingsDialog extends PdmDialog {

    private static final long serialVersionUID = 7719400911008668599L;

    private JPanel panel;

    /**
     * Holds the keyboard focus order of the controls. build() fills it and getFocusTraversal()
     * returns it for the base class.
     */
    private FocusTraversal traversal = new FocusTraversal();

    private LoginManager loginManager;
    private SettingsManager settingsManager;

    /**
     * Snapshot of the server settings taken in loadSettings. sendRequest walks this array, so only
     * settings named here are ever compared and sent, whatever the controls hold.
     */
    private ServerSetting[] originalSettings;

    private PdmComboBox<String> comboBoxSelectGospelComPort;
    private PdmComboBox<String> comboBoxSelectCuspSerialComPort;
    private PdmComboBox<String> comboBoxSelectIHSerialComPort;
    private PdmComboBox<String> comboBoxSelectPCLSerialComPort;
    private PdmComboBox<String> comboBoxSelectPCLSerialComPortRate;
    private PdmComboBox<String> comboBoxSelectPCLSerialParity;
    private JTextField textFieldPCLSerialPassword;
    private JTextField textFieldPCLSerialPagerNumber;
    private JTextField textFieldPCLSerialRack;
    private JTextField textFieldPCLSerialRackPos;

    private JCheckBox checkBoxAutoEnable;

    private JCheckBox checkBoxSaveOnSight;

    private JCheckBox checkBoxUseBaseline;

    /**
     * This box is checked when the server's UsePersistentPagerSettings is "false". loadSettings
     * and sendRequest both invert the value, so the two must stay in step.
     */
    private JCheckBox checkBoxClearPagerSettings;

    private JPanel contentPanel;

    public ServerSettingsDialog(JPanel parent, LoginManager loginManager, SettingsManager settingsManager) {
        super(parent, Translator.translate(TranslationId.SET_DLG_TITLE), true, true);

        // Both managers are stored before anything else because createContentPanel reads
        // loginManager, both for the baseline license check and for the COM port list.
        this.loginManager = loginManager;
        this.settingsManager = settingsManager;

        initDialog();
        // loadSettings writes into the controls, which exist only once build() has run through
        // getPanel(). It also takes the snapshot that sendRequest later diffs against.
        loadSettings();
    }

    public static boolean haveSettings() {
        // True when either flag that makes the dialog show its main rows is set. The debug-only
        // rows and the license-gated baseline row are not considered here.
        return Config.isSet(SystemSetting.SYSPDM) ||
               Config.isSet(BrandSetting.ENABLE_COM_PORT_SETTINGS);
    }
    
    private void build() {
        // The outer panel holds only the bordered content panel, which is stretched to fill both
        // directions.
        panel = new JPanel(new GridBagLayout());

        contentPanel = createContentPanel();
        panel.add(contentPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        //--- traversal---
        traversal.addNextComponent(comboBoxSelectGospelComPort);
        // Together with the call just above, these calls fix the Tab order: the four port combos,
        // then rate and parity, then the four PCL text fields, then three of the checkboxes.
        traversal.addNextComponent(comboBoxSelectCuspSerialComPort);
        traversal.addNextComponent(comboBoxSelectIHSerialComPort);
        traversal.addNextComponent(comboBoxSelectPCLSerialComPort);
        traversal.addNextComponent(comboBoxSelectPCLSerialComPortRate);
        traversal.addNextComponent(comboBoxSelectPCLSerialParity);
        traversal.addNextComponent(textFieldPCLSerialPassword);
        traversal.addNextComponent(textFieldPCLSerialPagerNumber);
        traversal.addNextComponent(textFieldPCLSerialRack);
        traversal.addNextComponent(textFieldPCLSerialRackPos);
        traversal.addNextComponent(checkBoxSaveOnSight);
        traversal.addNextComponent(checkBoxUseBaseline);
        traversal.addNextComponent(checkBoxClearPagerSettings);

        //--- add buttons ---
        addDialogButton(DialogButton.OK);
        // Cancel is added through addDefaultDialogButton and OK through the plain variant.
        addDefaultDialogButton(DialogButton.CANCEL);

        // The size is fixed. Which rows are present depends on the configuration flags and the
        // license option read in createContentPanel.
        setResizable(false);
    }

    /**
     * Creates content panel.
     */
    private JPanel createContentPanel() {
        // Every control below is created regardless of configuration, so loadSettings and
        // sendRequest can always touch them; the flags only decide which ones are placed. A hidden
        // control still receives its server value and, being untouched, yields that same value
        // back, so it is not sent as a change.
        JPanel panel = new JPanel(new GridBagLayout());
        JLabel label;

        //--- Gospel ---
        JLabel gospelLabel = new JLabel(Translator.translate(TranslationId.SET_DLG_MWPCSI_COM));
        comboBoxSelectGospelComPort = new PdmComboBox<>();
        gospelLabel.setDisplayedMnemonic(KeyEvent.VK_P);
        gospelLabel.setLabelFor(comboBoxSelectGospelComPort);
        // The empty-string entry stands for no port. Each real port is stored as its bare name and
        // shown with a COM prefix, so port "3" is shown as "COM3". The server value is matched
        // against the stored part.
        comboBoxSelectGospelComPort.add("", Translator.translate(TranslationId.SET_DLG_NOT_USED));
        // Each port combo fetches and sorts the port list again through getAvailableComPorts.
        for (String comPort : getAvailableComPorts()) {
            comboBoxSelectGospelComPort.add(comPort, "COM" + comPort);
        }
        // The component name equals the server setting name that loadSettings and sendRequest
        // match on.
        comboBoxSelectGospelComPort.setName("GospelCSIComPort");

        //--- Cusp Serial ---
        JLabel cuspSerialLabel = new JLabel(Translator.translate(TranslationId.SET_DLG_CUSPSERIAL_CSI_COM));
        comboBoxSelectCuspSerialComPort = new PdmComboBox<>();
        cuspSerialLabel.setDisplayedMnemonic(KeyEvent.VK_D);
        cuspSerialLabel.setLabelFor(comboBoxSelectCuspSerialComPort);
        comboBoxSelectCuspSerialComPort.add("", Translator.translate(TranslationId.SET_DLG_CUSPSERIAL_NOT_USED));
        for (String comPort : getAvailableComPorts()) {
            comboBoxSelectCuspSerialComPort.add(comPort, "COM" + comPort);
        }
        comboBoxSelectCuspSerialComPort.setName("CuspSerialCSIComPort");

        //--- IH Serial ---
        JLabel ihSerialLabel = new JLabel(Translator.translate(TranslationId.SET_DLG_IHSERIAL_CSI_COM));
        comboBoxSelectIHSerialComPort = new PdmComboBox<>();
        // No mnemonic is set for this label or for the PCL labels below; only the Gospel and Cusp
        // rows get one.
        ihSerialLabel.setLabelFor(comboBoxSelectIHSerialComPort);
        comboBoxSelectIHSerialComPort.add("", Translator.translate(TranslationId.SET_DLG_IHSERIAL_NOT_USED));
        for (String comPort : getAvailableComPorts()) {
            comboBoxSelectIHSerialComPort.add(comPort, "COM" + comPort);
        }
        comboBoxSelectIHSerialComPort.setName("IHSerialCSIComPort");

        //--- PCL Serial ---
        JLabel pclSerialLabel = new JLabel(Translator.translate(TranslationId.SET_DLG_PCLSERIAL_CSI_COM));
        comboBoxSelectPCLSerialComPort = new PdmComboBox<>();
        pclSerialLabel.setLabelFor(comboBoxSelectPCLSerialComPort);
        comboBoxSelectPCLSerialComPort.add("", Translator.translate(TranslationId.SET_DLG_PCLSERIAL_NOT_USED));
        for (String comPort : getAvailableComPorts()) {
            comboBoxSelectPCLSerialComPort.add(comPort, "COM" + comPort);
        }
        comboBoxSelectPCLSerialComPort.setName("PCLSerialCSIComPort");

        JLabel rateLabel = new JLabel(Translator.translate(TranslationId.SET_DLG_PCLSERIAL_CSI_COM_RATE));
        comboBoxSelectPCLSerialComPortRate = new PdmComboBox<>();
        rateLabel.setLabelFor(comboBoxSelectPCLSerialComPortRate);
        comboBoxSelectPCLSerialComPortRate.add("19200");
        comboBoxSelectPCLSerialComPortRate.add("9600");
        comboBoxSelectPCLSerialComPortRate.setName("PCLSerialCSIComPortRate");

        JLabel parityLabel = new JLabel(Translator.translate(TranslationId.SET_DLG_PCLSERIAL_CSI_PARITY));
        comboBoxSelectPCLSerialParity = new PdmComboBox<>();
        parityLabel.setLabelFor(comboBoxSelectPCLSerialParity);
        // Parity is stored on the server as the item index, not the text: Even is "0", Odd is "1"
        // and Not used is "2". Reordering these entries changes what the stored values mean.
        comboBoxSelectPCLSerialParity.add("Even");
        comboBoxSelectPCLSerialParity.add("Odd");
        comboBoxSelectPCLSerialParity.add("Not used");
        comboBoxSelectPCLSerialParity.setName("PCLSerialCSIParity");

        JLabel passwordLabel = new JLabel(Translator.translate(TranslationId.SET_DLG_PCLSERIAL_CSI_PASSWORD));
        // The column count only sets the preferred width; it does not limit how many characters
        // can be typed.
        textFieldPCLSerialPassword = new JTextField(8);
        passwordLabel.setLabelFor(textFieldPCLSerialPassword);
        textFieldPCLSerialPassword.setName("PCLSerialCSIPassword");

        JLabel pagerNumberLabel = new JLabel(Translator.translate(TranslationId.SET_DLG_PCLSERIAL_PAGER_NR));
        textFieldPCLSerialPagerNumber = new JTextField(8);
        pagerNumberLabel.setLabelFor(textFieldPCLSerialPagerNumber);
        textFieldPCLSerialPagerNumber.setName("PCLSerialCSIPagerNumber");

        JLabel rackLabel = new JLabel(Translator.translate(TranslationId.SET_DLG_PCLSERIAL_RACK));
        textFieldPCLSerialRack = new JTextField(5);
        rackLabel.setLabelFor(textFieldPCLSerialRack);
        textFieldPCLSerialRack.setName("PCLSerialCSIRack");

        JLabel rackPosLabel = new JLabel(Translator.translate(TranslationId.SET_DLG_PCLSERIAL_RACKPOS));
        // Two columns for the rack position and five for the rack; as above, these are widths
        // only.
        textFieldPCLSerialRackPos = new JTextField(2);
        rackPosLabel.setLabelFor(textFieldPCLSerialRackPos);
        textFieldPCLSerialRackPos.setName("PCLSerialCSIRackPos");

        //--- Save Pager Settings in server ---
        JLabel savePagerLabel = new JLabel(Translator.translate(TranslationId.SET_DLG_SAVE_PAGER_SETTINGS));
        checkBoxClearPagerSettings = new JCheckBox();
        checkBoxClearPagerSettings.setName("UsePersistentPagerSettings");

        //--- layout ---
        int row = 0;
        // The port and PCL rows appear only when SYSPDM is off and COM port settings are enabled.
        // With SYSPDM on they stay hidden even if the brand flag is set.
        if (Config.isSet(SystemSetting.SYSPDM) == false && Config.isSet(BrandSetting.ENABLE_COM_PORT_SETTINGS)) {
            panel.add(gospelLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 5, 5), 0, 0));
            // Each row puts the label in column 0 and the control in column 1. Only the second add
            // advances row, so both share one gridy.
            panel.add(comboBoxSelectGospelComPort, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 8), 0, 0));
            panel.add(cuspSerialLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 5, 5), 0, 0));
            panel.add(comboBoxSelectCuspSerialComPort, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 8), 0, 0));
            panel.add(ihSerialLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 5, 5), 0, 0));
            panel.add(comboBoxSelectIHSerialComPort, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 8), 0, 0));
            panel.add(pclSerialLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 5, 5), 0, 0));
            panel.add(comboBoxSelectPCLSerialComPort, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 8), 0, 0));
            panel.add(rateLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 5, 5), 0, 0));
            panel.add(comboBoxSelectPCLSerialComPortRate, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 8), 0, 0));
            panel.add(parityLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 5, 5), 0, 0));
            panel.add(comboBoxSelectPCLSerialParity, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 8), 0, 0));
            panel.add(passwordLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 5, 5), 0, 0));
            panel.add(textFieldPCLSerialPassword, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 8), 0, 0));
            //--- Pager settings sub panel ---
            JPanel sub_panel1 = new JPanel(new GridBagLayout());
            // The pager fields use their own grid inside sub_panel1, rows 0 to 2, independent of
            // the outer row counter.
            sub_panel1.add(pagerNumberLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 5, 5), 0, 0));
            sub_panel1.add(textFieldPCLSerialPagerNumber, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 8), 0, 0));
            sub_panel1.add(rackLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 5, 5), 0, 0));
            sub_panel1.add(textFieldPCLSerialRack, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 8), 0, 0));
            sub_panel1.add(rackPosLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 5, 5), 0, 0));
            sub_panel1.add(textFieldPCLSerialRackPos, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 8), 0, 0));
            // Here row is still the outer counter, which is 7 after the seven port and PCL rows,
            // so the save-pager row sits at gridy 7 inside the sub panel. GridBagLayout gives the
            // empty rows 3 to 6 no height, so this row appears right under the rack position. The
            // increment makes the sub panel itself land at outer row 8.
            sub_panel1.add(savePagerLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 5, 5), 0, 0));
            sub_panel1.add(checkBoxClearPagerSettings, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 1, 5, 8), 0, 0));
            savePagerLabel.setLabelFor(checkBoxClearPagerSettings);
            sub_panel1.setBorder(BorderFactory.createTitledBorder(Translator.translate(TranslationId.SET_PAGER_DLG_BORDER_TITLE))); 
            // The sub panel spans both columns (gridwidth 2), so it lines up under the label and
            // control columns.
            panel.add(sub_panel1, new GridBagConstraints(0, row++, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 5, 5), 0, 0));
        }

        label = new JLabel(Translator.translate(TranslationId.SET_DLG_AUTO_ENABLE));
        label.setDisplayedMnemonic(KeyEvent.VK_E);
        checkBoxAutoEnable = new JCheckBox();
        checkBoxAutoEnable.setName("AutomaticDeviceEnable");
        label.setLabelFor(checkBoxAutoEnable);
        // Auto-enable is shown normally on SYSPDM systems. Elsewhere it is shown only in debug
        // mode, with a prefixed label; otherwise it exists but is not placed.
        if (Config.isSet(SystemSetting.SYSPDM) == true) {
            panel.add(label,
                    new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 8, 5, 5), 0, 0));

            panel.add(checkBoxAutoEnable,
                    new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 1, 5, 8), 0, 0));
        } else if (Config.isDebug() == true) {
            label.setText("(Debug visible) " + label.getText());
            panel.add(label,
                    new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 8, 5, 5), 0, 0));

            panel.add(checkBoxAutoEnable,
                    new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 1, 5, 8), 0, 0));
        }

        //--- Auto-save ---
        label = new JLabel(Translator.translate(TranslationId.SET_DLG_AUTO_SAVE));
        label.setDisplayedMnemonic(KeyEvent.VK_A);
        checkBoxSaveOnSight = new JCheckBox();
        checkBoxSaveOnSight.setName("AutomaticVSimSave");
        label.setLabelFor(checkBoxSaveOnSight);
        // Auto-save is placed only in debug mode, with the same label prefix.
        if (Config.isDebug() == true) {
            label.setText("(Debug visible) " + label.getText());
            panel.add(label,
                    new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 8, 5, 5), 0, 0));
    
            panel.add(checkBoxSaveOnSight,
                    new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 1, 5, 8), 0, 0));
        }

        //--- use baseline ---
        label = new JLabel(Translator.translate(TranslationId.SET_DLG_USE_BASELINE));
        label.setDisplayedMnemonic(KeyEvent.VK_U);
        checkBoxUseBaseline = new JCheckBox();
        checkBoxUseBaseline.setName("UseBaselineConfiguration");
        label.setLabelFor(checkBoxUseBaseline);
        // The baseline row depends on a license option of the logged-in session, not on the
        // configuration flags.
        if (loginManager.hasOption(LicenseOption.BASELINE_ENABLED)) {
            panel.add(label,
                    new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 8, 5, 5), 0, 0));

            panel.add(checkBoxUseBaseline,
                    new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 1, 5, 8), 0, 0));
        }
        panel.setBorder(BorderFactory.createTitledBorder(Translator.translate(TranslationId.SET_DLG_BORDER_TITLE)));
        return panel;
    }

    /**
     * Returns the parsed number, or default_value when input is not a valid decimal int. Null also
     * lands in the catch, because Integer.parseInt throws NumberFormatException for it. For
     * example, "1" gives 1, and "odd" with default 0 gives 0.
     */
    private int ParseInt(String input, int default_value) {
        int default_ret = default_value;
        int num = default_value;
        try {
            num = Integer.parseInt(input);
        }
        catch (NumberFormatException nfe)
        {
            num = default_value;
        }
        return (num);
    }
    /**
     * Loads the current settings from serverside.
     */
    private void loadSettings() {
        // clone copies only the array, so a later change to the manager's array does not alter the
        // snapshot, while the ServerSetting objects themselves are shared.
        this.originalSettings = settingsManager.getSettings().clone();

        // Each setting is routed by name to its control. Names not listed are ignored, and a
        // control whose name never appears keeps its initial state.
        for (ServerSetting setting : settingsManager.getSettings()) {
            if (setting.getName().equals("GospelCSIComPort")) {
                comboBoxSelectGospelComPort.setSelectedItemData(setting.getValue());
            } else if (setting.getName().equals("CuspSerialCSIComPort")) {
                comboBoxSelectCuspSerialComPort.setSelectedItemData(setting.getValue());
            } else if (setting.getName().equals("IHSerialCSIComPort")) {
                comboBoxSelectIHSerialComPort.setSelectedItemData(setting.getValue());
            } else if (setting.getName().equals("PCLSerialCSIComPort")) {
                comboBoxSelectPCLSerialComPort.setSelectedItemData(setting.getValue());
            } else if (setting.getName().equals("PCLSerialCSIComPortRate")) {
                comboBoxSelectPCLSerialComPortRate.setSelectedItemData(setting.getValue());
            } else if (setting.getName().equals("PCLSerialCSIParity")) {
                // The parity value is an index; a non-numeric value falls back to 0, which is
                // Even.
                comboBoxSelectPCLSerialParity.setSelectedIndex(ParseInt(setting.getValue(), 0));
            } else if (setting.getName().equals("PCLSerialCSIPassword")) {
                textFieldPCLSerialPassword.setText(setting.getValue());
            } else if (setting.getName().equals("PCLSerialCSIPagerNumber")) {
                textFieldPCLSerialPagerNumber.setText(setting.getValue());
            } else if (setting.getName().equals("PCLSerialCSIRack")) {
                textFieldPCLSerialRack.setText(setting.getValue());
            } else if (setting.getName().equals("PCLSerialCSIRackPos")) {
                textFieldPCLSerialRackPos.setText(setting.getValue());
            } else if (setting.getName().equals("AutomaticVSimSave")) {
                // Only the exact text "true" selects the box; "TRUE" or any other value leaves it
                // clear.
                checkBoxSaveOnSight.setSelected(setting.getValue().equals("true"));
            } else if (setting.getName().equals("AutomaticDeviceEnable")) {
                checkBoxAutoEnable.setSelected(setting.getValue().equals("true"));
            } else if (setting.getName().equals("UseBaselineConfiguration")) {
                checkBoxUseBaseline.setSelected(setting.getValue().equals("true"));
            } else if (setting.getName().equals("UsePersistentPagerSettings")) {
                // Inverted: the box is checked when persistence is "false".
                checkBoxClearPagerSettings.setSelected(setting.getValue().equals("false"));
            }
        }
    }

    /**
     * Sends the changed settings. The dialog closes on success, but
     * displays a message box on failure.
     */
    private void sendRequest() {
        // Only settings whose control now differs from the snapshot are collected, each as a new
        // ServerSetting carrying the control's value.
        ArrayList<ServerSetting> changedSettings = new ArrayList<ServerSetting>();
        // These start empty so that, if the server reports no rack or rack position setting, the
        // pairing check below treats that side as blank.
        String rack_value = new String();
        String rackpos_value = new String();
        for (ServerSetting setting : originalSettings) {
            if (setting.getName().equals("GospelCSIComPort")) {
                String itemdata = comboBoxSelectGospelComPort.getSelectedItemData();
                if (setting.getValue().equals(itemdata) == false) {
                    changedSettings.add(new ServerSetting(setting.getName(), itemdata));
                }
            } else if (setting.getName().equals("CuspSerialCSIComPort")) {
                String itemdata = comboBoxSelectCuspSerialComPort.getSelectedItemData();
                if (setting.getValue().equals(itemdata) == false) {
                    changedSettings.add(new ServerSetting(setting.getName(), itemdata));
                }
            } else if (setting.getName().equals("IHSerialCSIComPort")) {
                String itemdata = comboBoxSelectIHSerialComPort.getSelectedItemData();
                if (setting.getValue().equals(itemdata) == false) {
                    changedSettings.add(new ServerSetting(setting.getName(), itemdata));
                }
            } else if (setting.getName().equals("PCLSerialCSIComPort")) {
                String itemdata = comboBoxSelectPCLSerialComPort.getSelectedItemData();
                if (setting.getValue().equals(itemdata) == false) {
                    changedSettings.add(new ServerSetting(setting.getName(), itemdata));
                }
            } else if (setting.getName().equals("PCLSerialCSIComPortRate")) {
                String itemdata = comboBoxSelectPCLSerialComPortRate.getSelectedItemData();
                if (setting.getValue().equals(itemdata) == false) {
                    changedSettings.add(new ServerSetting(setting.getName(), itemdata));
                }
            } else if (setting.getName().equals("PCLSerialCSIParity")) {
                // The parity index is turned back into text to compare with the stored value;
                // selecting Odd gives "1".
                String itemdata = Integer.toString(comboBoxSelectPCLSerialParity.getSelectedIndex());
                if (setting.getValue().equals(itemdata) == false) {
                    changedSettings.add(new ServerSetting(setting.getName(), itemdata));
                }
            } else if (setting.getName().equals("PCLSerialCSIPassword")) {
                String itemdata = textFieldPCLSerialPassword.getText();
                if (itemdata == null)
                    itemdata = new String();
                if (setting.getValue().equals(itemdata) == false) {
                    changedSettings.add(new ServerSetting(setting.getName(), itemdata));
                }
            } else if (setting.getName().equals("PCLSerialCSIPagerNumber")) {
                String itemdata = textFieldPCLSerialPagerNumber.getText();
                if (itemdata == null)
                    itemdata = new String();
                if (setting.getValue().equals(itemdata) == false) {
                    changedSettings.add(new ServerSetting(setting.getName(), itemdata));
                }
            } else if (setting.getName().equals("PCLSerialCSIRack")) {
                String itemdata = textFieldPCLSerialRack.getText();
                if (itemdata == null)
                    itemdata = new String();
                // The trimmed text is written back into the field, and it is what gets sent and
                // what the pairing check sees. The change test compares the text as typed; for
                // example, "  4 " is shown and sent as "4".
                rack_value = itemdata.trim();
                textFieldPCLSerialRack.setText(rack_value);
                if (setting.getValue().equals(itemdata) == false) {
                    changedSettings.add(new ServerSetting(setting.getName(), rack_value));
                }
            } else if (setting.getName().equals("PCLSerialCSIRackPos")) {
                String itemdata = textFieldPCLSerialRackPos.getText();
                if (itemdata == null)
                    itemdata = new String();
                rackpos_value = itemdata.trim();
                textFieldPCLSerialRackPos.setText(rackpos_value);
                if (setting.getValue().equals(itemdata) == false) {
                    changedSettings.add(new ServerSetting(setting.getName(), rackpos_value));
                }
            } else if (setting.getName().equals("AutomaticVSimSave")) {
                String itemdata = checkBoxSaveOnSight.isSelected() ? "true" : "false";
                if (setting.getValue().equals(itemdata) == false) {
                    changedSettings.add(new ServerSetting(setting.getName(), itemdata));
                }
            } else if (setting.getName().equals("AutomaticDeviceEnable")) {
                String itemdata = checkBoxAutoEnable.isSelected() ? "true" : "false";
                if (setting.getValue().equals(itemdata) == false) {
                    changedSettings.add(new ServerSetting(setting.getName(), itemdata));
                }
            } else if (setting.getName().equals("UseBaselineConfiguration")) {
                String itemdata = checkBoxUseBaseline.isSelected() ? "true" : "false";
                if (setting.getValue().equals(itemdata) == false) {
                    changedSettings.add(new ServerSetting(setting.getName(), itemdata));
                }
            } else if (setting.getName().equals("UsePersistentPagerSettings")) {
                // Inverted again: a checked box sends "false".
                String itemdata = checkBoxClearPagerSettings.isSelected() ? "false" : "true";
                if (setting.getValue().equals(itemdata) == false) {
                    changedSettings.add(new ServerSetting(setting.getName(), itemdata));
                }
            }
        }

        // rack and rack position must be specified together
        if (rack_value.isEmpty() && !rackpos_value.isEmpty()) {
            // With a rack but no position, or the reverse, focus moves to the empty field and the
            // method returns, so nothing is saved and the dialog stays open. For example, rack "3"
            // with position "" focuses the position field. Both blank or both filled pass.
            textFieldPCLSerialRack.requestFocus();
            return ;
        } else if (!rack_value.isEmpty() && rackpos_value.isEmpty()) {
            textFieldPCLSerialRackPos.requestFocus();
            return ;
        }

        if (changedSettings.size() > 0) {
            // saveSettings returns a transaction, and the listener checks its status on each
            // change notification.
            final Transaction transaction = settingsManager.saveSettings(changedSettings);

            transaction.addListener(new ModelObjectListener () {
                @Override
                public void modelObjectChanged(ModelObject modelObject, Object what, Object arg) {
                    // Only DONE, ERROR and TIMEOUT are acted on; any other status leaves the
                    // listener attached to wait for the next notification. Each handled case
                    // removes the listener first so it does not react again.
                    switch (transaction.getStatus()) {
                        case DONE:
                            transaction.removeListener(this);
                            // close without error
                            closeDialog();
                            break;

                        case ERROR:
                        case TIMEOUT:
                            transaction.removeListener(this);
                            String message = Translator.translate(TranslationId.SET_DLG_SAVE_ERROR_MESSAGE);
                            String title = Translator.translate(TranslationId.SET_DLG_SAVE_ERROR_TITLE);

                            // On failure the dialog stays open with the user's edits, so the
                            // request can be sent again. originalSettings is not refreshed, so a
                            // retry diffs against the same snapshot.
                            JOptionPane.showMessageDialog(panel, message, title, JOptionPane.ERROR_MESSAGE);
                            break;
                    }
                }
            });

        } else {
            // Nothing changed, so no request is made and the dialog closes directly.
            closeDialog();
        }
    }

    //--- abstract implementation ---

    @Override
    protected void doApply() {
        // Applying runs sendRequest, which itself closes the dialog on success or when nothing
        // changed.
        sendRequest();
    }

    @Override
    protected void doClose() {
        // do nothing
    }

    @Override
    protected FocusTraversal getFocusTraversal() {
        return traversal;
    }

    @Override
    protected JPanel getPanel() {
        // The panel is built lazily on the first request and reused afterwards. The controls that
        // loadSettings fills exist only after this has run.
        if (panel == null) {
            build();
        }

        return panel;
    }

    @Override
    protected boolean hasValidInput() {
        // Always accepts; the only input check, rack and position pairing, happens in sendRequest.
        return true;
    }

    private String[] getAvailableComPorts() {
        List<String> portsList;

        // The collection is copied into a new array and wrapped by Arrays.asList, a fixed-size
        // list that still allows sorting in place, so loginManager's own collection is not
        // reordered.
        portsList = Arrays.asList(loginManager.getAvailableComPorts().toArray(new String[0]));
        // Sorting compares strings, so "10" comes before "2": ports "3", "10", "1" come out as
        // "1", "10", "3".
        Collections.sort(portsList);

        return portsList.toArray(new String[0]);
    }
}

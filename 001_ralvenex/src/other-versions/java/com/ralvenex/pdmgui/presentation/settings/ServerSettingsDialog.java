/*
 * Shows a settings dialog with two port selectors and three check boxes, and sends only the values
 * the user changed back through SettingsManager. Each selector lists a not-used entry followed by
 * COM1 to COM20, and a port is stored as its item index. Some rows appear only depending on the
 * SYSPDM setting, debug mode or the baseline licence option, but every control is created and
 * loaded either way. loadSettings snapshots the manager's settings and fills the controls from
 * them. On apply, sendRequest compares the controls against that snapshot. The dialog closes once
 * the save transaction reports DONE or when nothing changed; on ERROR or TIMEOUT it shows a
 * message and stays open.
 */
package com.ralvenex.pdmgui.presentation.settings;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.loginhandling.LicenseOption;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.model.settings.ServerSetting;
import com.ralvenex.pdmgui.model.settings.SettingsManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Shows a dialog to edit the server settings.
 */
public class ServerSettingsDialog extends PdmDialog
{

    private static final long serialVersionUID = 7719400911008668599L;

    private JPanel contentPanel;
    private JComboBox comboBoxSelectGospelComPort;
    private JComboBox comboBoxSelectCuspSerialComPort;
    private JCheckBox checkBoxAutoEnable;
    private JCheckBox checkBoxSaveOnSight;
    private JCheckBox checkBoxUseBaseline;
    private SettingsManager settingsManager;
    /**
     * Set by loadSettings. Array clone is shallow, so it is a new array holding the same
     * ServerSetting objects; sendRequest iterates it to decide what changed.
     */
    private ServerSetting[] originalSettings;
    private JPanel panel;
    private FocusTraversal traversal = new FocusTraversal();
    private LoginManager loginManager;
    
    public ServerSettingsDialog(JPanel frame, LoginManager loginManager, SettingsManager sm) 
    {
        super(frame, Translator.translate(TranslationId.SET_DLG_TITLE), true, true);
        this.loginManager = loginManager;
        settingsManager = sm;
        initDialog();
        // loadSettings uses the combo boxes and check boxes created in build, so those controls
        // must exist before this call.
        loadSettings();
    }
    
    /**
     * Creates the outer panel around the content panel and registers the focus order. OK is added
     * as a plain button and CANCEL through addDefaultDialogButton.
     */
    private void build()
    {
        panel = new JPanel(new GridBagLayout());
        
        contentPanel = createContentPanel();
        panel.add(contentPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));  
        
        traversal.addNextComponent(comboBoxSelectGospelComPort);
        traversal.addNextComponent(comboBoxSelectCuspSerialComPort);
        traversal.addNextComponent(checkBoxSaveOnSight);
        traversal.addNextComponent(checkBoxUseBaseline);
        
        addDialogButton(DialogButton.OK);
        addDefaultDialogButton(DialogButton.CANCEL);
        setResizable(false);
    }
    
    
    private JPanel createContentPanel() 
    {
        // This local panel is a different object from the field of the same name; build nests it
        // inside that field.
        JPanel panel = new JPanel(new GridBagLayout());
        int row = 0;
        JLabel labelSelectGospelComPort = new JLabel(Translator.translate(TranslationId.SET_DLG_MWPCSI_COM));
        comboBoxSelectGospelComPort = new JComboBox();
        labelSelectGospelComPort.setDisplayedMnemonic(KeyEvent.VK_P);
        labelSelectGospelComPort.setLabelFor(comboBoxSelectGospelComPort);
        // The not-used entry takes index 0, so COMn sits at index n. For example, COM1 is index 1
        // and COM20 is index 20. The stored values rely on this mapping.
        comboBoxSelectGospelComPort.addItem(Translator.translate(TranslationId.SET_DLG_NOT_USED));
        for (String comPort : getAvailableComPorts()) {
            comboBoxSelectGospelComPort.addItem(comPort);
        }
        // The same strings are matched against setting names in loadSettings and sendRequest.
        comboBoxSelectGospelComPort.setName("GospelCSIComPort");
        
        JLabel labelSelectCuspSerialComPort = new JLabel(Translator.translate(TranslationId.SET_DLG_CUSPSERIAL_CSI_COM));
        comboBoxSelectCuspSerialComPort = new JComboBox();
        labelSelectCuspSerialComPort.setDisplayedMnemonic(KeyEvent.VK_D);
        labelSelectCuspSerialComPort.setLabelFor(comboBoxSelectCuspSerialComPort);
        comboBoxSelectCuspSerialComPort.addItem(Translator.translate(TranslationId.SET_DLG_CUSPSERIAL_NOT_USED));
        for (String comPort : getAvailableComPorts()) {
            comboBoxSelectCuspSerialComPort.addItem(comPort);
        }
        comboBoxSelectCuspSerialComPort.setName("CuspSerialCSIComPort");
        
        // The port rows are only laid out when SYSPDM is not set. The combo boxes are still loaded
        // and compared on apply, so a hidden one matches its stored value unless that value was
        // not a plain index.
        if (!Config.isSet(SystemSetting.SYSPDM))
        {
	        panel.add(labelSelectGospelComPort, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
	            GridBagConstraints.WEST, GridBagConstraints.NONE,
	            new Insets(0, 8, 5, 5), 0, 0));
	        
	        panel.add(comboBoxSelectGospelComPort, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0,
	            GridBagConstraints.WEST, GridBagConstraints.NONE, 
	            new Insets(0, 5, 5, 8), 0, 0));
	        
	        panel.add(labelSelectCuspSerialComPort, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
		            GridBagConstraints.WEST, GridBagConstraints.NONE,
		            new Insets(0, 8, 5, 5), 0, 0));
		        
		    panel.add(comboBoxSelectCuspSerialComPort, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0,
	            GridBagConstraints.WEST, GridBagConstraints.NONE, 
	            new Insets(0, 5, 5, 8), 0, 0));
        }
        
        JLabel labelAutoEnable = new JLabel(Translator.translate(TranslationId.SET_DLG_AUTO_ENABLE));
        labelAutoEnable.setDisplayedMnemonic(KeyEvent.VK_E);
        checkBoxAutoEnable = new JCheckBox();
        checkBoxAutoEnable.setName("AutomaticDeviceEnable");
        labelAutoEnable.setLabelFor(checkBoxAutoEnable);
        panel.add(labelAutoEnable, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 8, 5, 5), 0, 0));
        panel.add(checkBoxAutoEnable, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 1, 5, 8), 0, 0));
        
        JLabel labelAutoSave = new JLabel(Translator.translate(TranslationId.SET_DLG_AUTO_SAVE));
        // In debug mode the label gets a visible prefix, and only then is the row added below.
        if (Config.isDebug()) labelAutoSave.setText("(Debug visible) " + labelAutoSave.getText());
        labelAutoSave.setDisplayedMnemonic(KeyEvent.VK_A);
        checkBoxSaveOnSight = new JCheckBox();
        checkBoxSaveOnSight.setName("AutomaticVSimSave");
        labelAutoSave.setLabelFor(checkBoxSaveOnSight);
        if (Config.isDebug())
        {
	        panel.add(labelAutoSave, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
	                GridBagConstraints.WEST, GridBagConstraints.NONE,
	                new Insets(0, 8, 5, 5), 0, 0));
	        panel.add(checkBoxSaveOnSight, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0,
	                GridBagConstraints.WEST, GridBagConstraints.NONE,
	                new Insets(0, 1, 5, 8), 0, 0));
        } 
        
        String text; 
        text = Translator.translate(TranslationId.SET_DLG_USE_BASELINE); 
        JLabel labelUseBaseline = new JLabel(text);
        
        labelUseBaseline.setDisplayedMnemonic(KeyEvent.VK_U);
        checkBoxUseBaseline = new JCheckBox();
        checkBoxUseBaseline.setName("UseBaselineConfiguration");
        labelUseBaseline.setLabelFor(checkBoxUseBaseline);
        
        // The baseline row is shown only with the BASELINE_ENABLED licence option; the check box
        // is still loaded and compared.
        if (loginManager.hasOption(LicenseOption.BASELINE_ENABLED))
        {
	        panel.add(labelUseBaseline, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
	                GridBagConstraints.WEST, GridBagConstraints.NONE,
	                new Insets(0, 8, 5, 5), 0, 0));
	        panel.add(checkBoxUseBaseline, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0,
	                GridBagConstraints.WEST, GridBagConstraints.NONE,
	                new Insets(0, 1, 5, 8), 0, 0));            
        }
        
        panel.setBorder(BorderFactory.createTitledBorder(Translator.translate(TranslationId.SET_DLG_BORDER_TITLE)));
        return panel;
    }

    
    private void loadSettings()
    {
        originalSettings = settingsManager.getSettings().clone();
        for (ServerSetting setting : settingsManager.getSettings()) {
            // The stored value is the combo index: "3" selects COM3, while a value like "COM3"
            // fails to parse.
            if (setting.getName().equals("GospelCSIComPort")) { 
            	// Values that are not a number select the first item
                try {
                	comboBoxSelectGospelComPort.setSelectedIndex(Integer.parseInt(setting.getValue()));
                } catch (NumberFormatException e) {
                	comboBoxSelectGospelComPort.setSelectedIndex(0);
                }
            } else if (setting.getName().equals("CuspSerialCSIComPort")) { 
            	try {
            		comboBoxSelectCuspSerialComPort.setSelectedIndex(Integer.parseInt(setting.getValue()));
            	} catch (NumberFormatException e) {
            		comboBoxSelectCuspSerialComPort.setSelectedIndex(0);
            	}
            } else if (setting.getName().equals("AutomaticVSimSave")) {
                // The comparison is case-sensitive, so only the exact string "true" ticks the box.
                // Setting names matched by no branch are ignored.
                checkBoxSaveOnSight.setSelected(setting.getValue().equals("true"));
            } else if (setting.getName().equals("AutomaticDeviceEnable")) {
                checkBoxAutoEnable.setSelected(setting.getValue().equals("true"));
            } else if (setting.getName().equals("UseBaselineConfiguration")) {
                checkBoxUseBaseline.setSelected(setting.getValue().equals("true"));
            }
        }
    }
    
    /**
     * Collects a new ServerSetting only where a control differs from the snapshot. Example: a
     * stored GospelCSIComPort of "0" with COM2 now chosen gives index 2, then "2", which differs,
     * so ("GospelCSIComPort", "2") is queued. Settings missing from the snapshot are never sent.
     */
    private void sendRequest()
    {
        ArrayList<ServerSetting> newSettings = new ArrayList<ServerSetting>();
        
        for (ServerSetting setting : originalSettings) {
            if (setting.getName().equals("GospelCSIComPort")) { 
                String newPort = Integer.toString(comboBoxSelectGospelComPort.getSelectedIndex());
                if (!setting.getValue().equals(newPort)) {
                    newSettings.add(new ServerSetting(setting.getName(), newPort));
                }
            } else if (setting.getName().equals("CuspSerialCSIComPort")) { 
                String newPort = Integer.toString(comboBoxSelectCuspSerialComPort.getSelectedIndex());
                if (!setting.getValue().equals(newPort)) {
                    newSettings.add(new ServerSetting(setting.getName(), newPort));
                }
            } else if (setting.getName().equals("AutomaticVSimSave")) {
                // These are the same "true" and "false" strings that loadSettings tests, so an
                // untouched box compares equal to its stored value.
                String newSelection = checkBoxSaveOnSight.isSelected() ? "true" : "false";
                if (!setting.getValue().equals(newSelection)) {
                    newSettings.add(new ServerSetting(setting.getName(), newSelection));
                }
            } else if (setting.getName().equals("AutomaticDeviceEnable")) {
                String newSelection = checkBoxAutoEnable.isSelected() ? "true" : "false";
                if (!setting.getValue().equals(newSelection)) {
                    ServerSetting newSetting = new ServerSetting(setting.getName(), newSelection);
                    newSettings.add(newSetting);
                }
            } else if (setting.getName().equals("UseBaselineConfiguration")) {
                String newSelection = checkBoxUseBaseline.isSelected() ? "true" : "false";
                if (!setting.getValue().equals(newSelection)) {
                    ServerSetting newSetting = new ServerSetting(setting.getName(), newSelection);
                    newSettings.add(newSetting);
                }
            }
        }
        
        // With no differences, no transaction is started and the dialog closes at once.
        if (newSettings.size() > 0) {
            final Transaction transaction = settingsManager.saveSettings(newSettings);
            // The listener may run on any change of the transaction. Only DONE, ERROR and TIMEOUT
            // are handled; for any other status the listener stays attached and waits.
            transaction.addListener(new ModelObjectListener() {
                public void modelObjectChanged(
                        ModelObject modelObject, Object arg0, Object arg1) {
                    switch (transaction.getStatus()) 
                    {
                        case DONE :
                            // Detaching first stops later notifications from closing the dialog
                            // again.
                            transaction.removeListener(this);
                            closeDialog();
                            break;
                        case ERROR :
                        case TIMEOUT :
                            transaction.removeListener(this);
                            String message = Translator.translate(TranslationId.SET_DLG_SAVE_ERROR_MESSAGE);
                            String title = Translator.translate(TranslationId.SET_DLG_SAVE_ERROR_TITLE);
                            // The dialog stays open after the message, so the user can apply
                            // again, which starts a new transaction.
                            JOptionPane.showMessageDialog(panel, message, title, JOptionPane.ERROR_MESSAGE);
                            break;
                    }
                }                
            });
        } 
        else {
            closeDialog();
        }
    }
    
    @Override
    protected void doApply() 
    {
        // The dialog may close later, from the transaction listener, rather than within this call.
        sendRequest();
    }

    @Override
    protected void doClose() 
    {
    }

    @Override
    protected FocusTraversal getFocusTraversal() 
    {
        return traversal;
    }

    @Override
    protected JPanel getPanel() 
    {
        // Builds the panel on the first request; later calls return the same panel.
        if (panel == null) {
            build();
        }
        return panel;
    }

    @Override
    protected boolean hasValidInput() 
    {
        // Every combo selection and check-box state is acceptable, so no input is rejected.
        return true;
    }
    
    /**
     * Called once per combo box, so each box fills from its own freshly built array.
     */
    private String[] getAvailableComPorts()
    {
        ArrayList<String> ports = new ArrayList<String>();
        // Offers the fixed ports COM1 to COM20
        for (int i = 1; i <= 20; i++) {
        	ports.add("COM"+i);
        }
        return ports.toArray(new String[0]);
    }
    
}

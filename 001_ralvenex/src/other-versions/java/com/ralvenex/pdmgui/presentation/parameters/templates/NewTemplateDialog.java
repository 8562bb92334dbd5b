/*
 * Modal dialog that creates a new, empty template for a chosen device type and parameter version,
 * then opens EditTemplateDialog on it. The device combo is filled from the DefinitionManager. Its
 * DeviceTypeListener refills the version combo for the selected device, and both preselect the
 * values that doClose stored in UserSettings the last time. doApply saves the template with an
 * empty parameter map and, once that transaction reports DONE, shows the edit dialog. If the edit
 * dialog is not left with OK, showTemplateDialog requests removal of the template again.
 */
package com.ralvenex.pdmgui.presentation.parameters.templates;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTextFieldLimiter;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class NewTemplateDialog extends PdmDialog {
	private static final long serialVersionUID = -3695982250188686185L;
	private static final String TITLE = Translator.translate(TranslationId.NEW_TMPL_DLG_TITLE);
	/**
	 * These are the keys under which doClose stores the last device type and version, and from
	 * which setupDefinitions and DeviceTypeListener read them back.
	 */
	private static final String SETTING_LAST_USED_DEVICE_TYPE = "com.ralvenex.pdmgui.presentation.templates.add.lastUsedDeviceType";
    private static final String SETTING_LAST_USED_PARAMETER_VERSION = "com.ralvenex.pdmgui.presentation.templates.add.lastUsedParameterVersion";
    private TemplateManager templateManager;
    private DefinitionManager definitionManager;
    private BaselineManager baselineManager;
    
    // GUI components
    private JComboBox deviceComboBox;
    private JComboBox versionComboBox;
    private JPanel panel;
    private FocusTraversal focusTraversal;
    private JTextField nameField;
    
    public NewTemplateDialog(Component parent, TemplateManager templateManager, DefinitionManager definitionManager, BaselineManager baselineManager) {
        super(parent, TITLE, true);
        this.templateManager = templateManager;
        this.definitionManager = definitionManager;
        this.baselineManager = baselineManager;
        // setupDefinitions dereferences deviceComboBox, which only build creates, so the panel
        // must already exist at this point.
        setupDefinitions();
        repack();
    }
    
    private void setupDefinitions() {
        UserSettings settings = UserSettings.getInstance();
        String lastDeviceType = settings.getString(SETTING_LAST_USED_DEVICE_TYPE, "");
        
        // Adding the first item to the empty combo selects it. That fires DeviceTypeListener and
        // fills the version list before any stored choice is applied.
        for (String deviceType : definitionManager.getDeviceTypes()) {
        	deviceComboBox.addItem(deviceType);
        }
        
        // A non-editable JComboBox ignores an item it does not contain, so a stored type that is
        // no longer defined leaves the first device selected. A matching type changes the
        // selection and fires DeviceTypeListener again.
        deviceComboBox.setSelectedItem(lastDeviceType);
    }
    
    private void build() {

        GridBagLayout layout = new GridBagLayout();
        panel = new JPanel(layout);
        panel.setLayout(layout);
        
        int constraintRow = 0;
        int constraintColumn = 0;
        
        // 'Device Type' Label
        String deviceTypeText = Translator.translate(TranslationId.NEW_TMPL_DLG_DEVICE_TYPE);
        // Column 0 holds the labels; each label call post-increments constraintRow, so the device
        // label sits on row 0 and the version label on row 1.
        panel.add(new JLabel(deviceTypeText),
        		  new GridBagConstraints(constraintColumn, constraintRow++, 1, 1, 0, 0, GridBagConstraints.WEST,
                  		                 GridBagConstraints.NONE, new Insets(8, 8, 0, 0), 0, 0));
        
        // 'Parameter Version' Label
        String versionText = Translator.translate(TranslationId.NEW_TMPL_DLG_PARAMETER_VERSION);
        panel.add(new JLabel(versionText),
        		  new GridBagConstraints(constraintColumn, constraintRow++, 1, 1, 0, 0, GridBagConstraints.WEST,
                  		                 GridBagConstraints.HORIZONTAL, new Insets(5, 8, 0, 0), 0, 0));
        
        // 'Device Type' Combobox
        constraintRow = 0;
        deviceComboBox = new JComboBox();
        panel.add(deviceComboBox,
        		  new GridBagConstraints(++constraintColumn, constraintRow++, 0, 1, 1, 0, GridBagConstraints.WEST,
        				  				 GridBagConstraints.HORIZONTAL, new Insets(8, 5, 0, 8), 0, 0));
        // The listener is attached before setupDefinitions adds items, so the very first selection
        // already fills the version combo.
        deviceComboBox.addActionListener(new DeviceTypeListener());
        
        // 'Parameter Version' Combobox
        versionComboBox = new JComboBox();
        panel.add(versionComboBox,
        		  new GridBagConstraints(constraintColumn, constraintRow++, 0, 1, 1, 0, GridBagConstraints.WEST,
        				  				 GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 8), 0, 0));
        
        // 'Name' Label
        constraintColumn = 0;
        String nameText = Translator.translate(TranslationId.NEW_TMPL_DLG_NAME);
        panel.add(new JLabel(nameText),
        		  new GridBagConstraints(constraintColumn, constraintRow, 1, 1, 0, 0, GridBagConstraints.WEST,
                  		                 GridBagConstraints.HORIZONTAL, new Insets(5, 8, 0, 0), 0, 0));
        
        // 'Name' Textfield
        nameField = new JTextField(15);
        nameField.setDocument(new PdmTextFieldLimiter(50));
        panel.add(nameField,
        		  new GridBagConstraints(constraintColumn + 1, constraintRow++, 0, 1, 1, 0, GridBagConstraints.WEST,
        				                 GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 8), 0, 0));
        
        focusTraversal = new FocusTraversal();
        focusTraversal.addNextComponent(deviceComboBox);
        focusTraversal.addNextComponent(versionComboBox);
        focusTraversal.addNextComponent(nameField);
        
        setInitialFocusComponent(nameField);
        
        
        addDialogButton(DialogButton.OK);
        addDialogButton(DialogButton.CANCEL);
        
        setResizable(false);
    }
    
    // Open Edit Template Dialog
    private void showTemplateDialog(Template template) {
        EditTemplateDialog dialog = new EditTemplateDialog(panel, template, templateManager, definitionManager, baselineManager);
        dialog.setModal(true);
        dialog.showDialog();
        if (dialog.getLastPressedButton() != DialogButton.OK) {
            final Transaction transaction = templateManager.removeTemplate(template);
            // On DONE the listener unregisters itself and closes this dialog. On ERROR or TIMEOUT
            // it only shows a message and stays registered, so later status changes still reach
            // it.
            transaction.addListener(new ModelObjectListener() {
                public void modelObjectChanged(ModelObject object, Object oldValue, Object newValue) {
                    switch (transaction.getStatus()) {
                    case DONE:
                        transaction.removeListener(this);
                        closeDialog();
                        break;
                        
                    case ERROR:
                    case TIMEOUT:
                    	String message = Translator.translate(TranslationId.NEW_TMPL_DLG_DELETE_ERROR);
                        JOptionPane.showMessageDialog(panel, message);
                        break;
                    }
                }
            });
        }
    }
    
    @Override
    protected void doApply() {
        // The name comes from the text field and the device type and version from the two combos;
        // hasValidInput refuses an empty or existing name and a missing device.
        final Template template = new Template(nameField.getText(), 
        		(String)deviceComboBox.getSelectedItem(), 
        		(String)versionComboBox.getSelectedItem());
        
        // The template is first persisted with an empty parameter map; the EditTemplateDialog
        // opened on DONE works on this saved template.
        final Transaction transaction = templateManager.saveParameters(template, new HashMap<>());
        
        transaction.addListener(new ModelObjectListener() {
            public void modelObjectChanged(ModelObject object, Object oldValue, Object newValue) {
                switch (transaction.getStatus()) {
                case DONE:
                    // On DONE the edit dialog opens before this dialog is closed; on ERROR or
                    // TIMEOUT a message is shown and this dialog stays open.
                    showTemplateDialog(template);
                    closeDialog();
                    break;
                    
                case ERROR:
                case TIMEOUT:
                	String message = Translator.translate(TranslationId.NEW_TMPL_DLG_CREATING_ERROR);
                    JOptionPane.showMessageDialog(panel, message);
                    break;
                }
            }
        });
    }
    
    
    @Override
    protected void doClose() {
        // Each selection is saved only when present, so an empty combo keeps the previously stored
        // value; these values drive the preselection the next time the dialog opens.
        if (deviceComboBox.getSelectedItem() != null) {
            String deviceType = deviceComboBox.getSelectedItem().toString();
            UserSettings.getInstance().setString(SETTING_LAST_USED_DEVICE_TYPE, deviceType);
        }
        if (versionComboBox.getSelectedItem() != null) {
            String version = versionComboBox.getSelectedItem().toString();
            UserSettings.getInstance().setString(SETTING_LAST_USED_PARAMETER_VERSION, version);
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
    
    @Override
    protected boolean hasValidInput() {
        // The checks run in the order empty name, existing name, missing device, each with its own
        // message, so only the first failing rule is reported.
        if (nameField.getText().length() == 0) {
        	String message = Translator.translate(TranslationId.NEW_TMPL_DLG_INPUT_ERR_NAME);
            JOptionPane.showMessageDialog(panel, message);
            return false;
        } else if(templateManager.getTemplate(nameField.getText()) != null) {
        	String message = Translator.translate(TranslationId.NEW_TMPL_DLG_INPUT_ERR_EXISTS);
            JOptionPane.showMessageDialog(panel, message);
            return false;
        } else if(deviceComboBox.getSelectedItem() == null) {
        	String message = Translator.translate(TranslationId.NEW_TMPL_DLG_INPUT_ERR_DEV);
            JOptionPane.showMessageDialog(panel, message);
            return false;
        }
        
        return true;
    }
         
    /**
     * Refills the version combo for the currently selected device and reselects the remembered
     * version if that device offers it. Otherwise the first listed version, selected by the first
     * addItem, stays selected.
     */
    private final class DeviceTypeListener implements ActionListener {
    	public void actionPerformed(ActionEvent e) {
    		UserSettings settings = UserSettings.getInstance();
            String lastVersion = settings.getString(SETTING_LAST_USED_PARAMETER_VERSION, "");
            versionComboBox.removeAllItems();
            for (String version : definitionManager.getVersionsForDevice((String)deviceComboBox.getSelectedItem())) {
                versionComboBox.addItem(version);
            }
            versionComboBox.setSelectedItem(lastVersion);
    	}
	}
}

/*
 * Builds a scrollable form with one label and one edit control per setting, a check box for
 * Boolean settings and a text field for String and Integer settings. The controls are kept in a
 * map keyed by setting name so that getValue can read each control's current value back as a
 * string. The Apply button copies these strings into Config. The Save button does the same and
 * then also writes them through RegistrySettings.setRegistryValue. Focus moves through the edit
 * controls in setting order, then to Save, then to Apply.
 */
package com.ralvenex.pdmgui.presentation.settings;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.presentation.PdmNumberFieldLimiter;
import com.ralvenex.pdmgui.presentation.PdmTextFieldLimiter;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.RegistrySetting;
import com.ralvenex.pdmgui.settings.RegistrySettings;
import com.ralvenex.pdmgui.settings.Setting;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Holds the components needed to display and update the registry settings in a panel.
 */
public class RegistryPanel extends JPanel 
{
    private static final long serialVersionUID = -3141269892671917365L;
    private RegistrySetting[] settings;
    /**
     * Filled by createPanel and read by getValue. Two settings with the same name would share one
     * key, so the later control replaces the earlier one and both settings read from it.
     */
    private Map<String, Component> editFields;
    private FocusTraversal focusTraversal;
    
    public RegistryPanel(RegistrySetting[] sett) 
    {
    	settings = sett;
        createPanel(sett);
    }
    
    /**
     * Creates the traversal on first use and returns that same instance afterwards. Because
     * createPanel fetches it here, the components it registers end up in the instance that callers
     * receive.
     */
    public FocusTraversal getFocusTraversal() 
    {
        if (focusTraversal == null) { 
            focusTraversal = new FocusTraversal();
        }
        return focusTraversal;
    }

    public void createPanel(Setting[] sett) 
    {
    	focusTraversal = getFocusTraversal();
    	// A new map on each call replaces any earlier lookups, so getValue always reads the
    	// controls built by the latest call.
    	editFields = new HashMap<String, Component>();

    	setLayout(new GridBagLayout());

        // Incremented only after the edit control is placed, so each label and its control share a
        // row: the first setting uses row 0, the second row 1.
        int row = 0;
        JPanel centerPanel = new JPanel(new GridBagLayout());
        
        for (Setting setting : sett) {
            JLabel label = new JLabel(setting.getName() + ":");
            label.setToolTipText(setting.getHelpText());
            centerPanel.add(label, new GridBagConstraints(0, row, 1, 1, 1.0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(5, 8, 0, 0), 0, 0));
            JComponent editField = null;
            // Class objects are compared by identity, so only exactly Boolean.class, String.class
            // or Integer.class choose a control.
            if (setting.getDataType() == Boolean.class) {
                JCheckBox cb = new JCheckBox();
                cb.setSelected(Config.isSet(setting));
                cb.setToolTipText(setting.getHelpText());
                editField = cb;
            } else if (setting.getDataType() == String.class) {
                JTextField textField = new JTextField(25);
                // The document is installed before setText. Text set earlier would be lost
                // together with the default document it replaces.
                textField.setDocument(new PdmTextFieldLimiter(500));
                textField.setText(Config.getString(setting));
                textField.setToolTipText(setting.getHelpText());
                editField = textField;
            } else if (setting.getDataType() == Integer.class) {
                JTextField textField = new JTextField(25);
                // Integer settings still travel as text: getValue returns the field contents
                // unconverted.
                textField.setDocument(new PdmNumberFieldLimiter(10));
                textField.setText(Config.getString(setting));
                textField.setToolTipText(setting.getHelpText());
                editField = textField;
            }
            editFields.put(setting.getName(), editField);
            focusTraversal.addNextComponent(editField);
            centerPanel.add(editField, new GridBagConstraints(1, row++, 1, 1, 1.0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(5, 8, 0, 8), 0, 0));
        }
        
        JButton applyButton = new JButton("Apply");
        applyButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                applySettings();
            }
        });        
        
        // Runs applySettings before saveSettings, so Config and the registry receive the same
        // strings.
        JButton cancelButton = new JButton("Save");
        cancelButton.addActionListener(new ActionListener() 
        {
            @Override
			public void actionPerformed(ActionEvent e) 
            {
                applySettings();
                saveSettings();
            }
        });
        // Registered after all edit fields, making the order fields, then Save, then Apply.
        focusTraversal.addNextComponent(cancelButton);
        focusTraversal.addNextComponent(applyButton);
        
        JPanel footerPanel = new JPanel(new GridBagLayout());
        int col = 0;
        footerPanel.add(cancelButton, new GridBagConstraints(col, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 10, 0, 0), 0, 0));
        footerPanel.add(applyButton, new GridBagConstraints(++col, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 10, 0, 0), 0, 0));      
                
        JPanel mainPanel = new JPanel(new GridBagLayout());
        // The vertical scrollbar is always shown; the horizontal one appears only when the form is
        // wider than the view.
        JScrollPane scrollPane = new JScrollPane(centerPanel, 
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED); 
        mainPanel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 
                GridBagConstraints.NORTH, GridBagConstraints.BOTH, 
                new Insets(0, 8, 8, 0), 0, 0));        
        mainPanel.add(footerPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
                GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, 
                new Insets(0, 8, 8, 0), 0, 0));

        add(mainPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTH, GridBagConstraints.BOTH,
                new Insets(8, 8, 8, 8), 0, 0));
        this.setPreferredSize(new Dimension(600, 400));
    }
    
    /**
     * Returns "true" or "false" for a check box and the raw text for String and Integer fields.
     * Example: an unticked box yields "false", and a field showing 42 yields "42". Any other data
     * type leaves the empty string.
     */
    private String getValue(Setting s) {
        String value = "";
        if (s.getDataType() == Boolean.class) {
            JCheckBox cb = (JCheckBox) editFields.get(s.getName());
            value = cb.isSelected() ? "true" : "false";
        } else if (s.getDataType() == Integer.class || s.getDataType() == String.class) {
            JTextField textField = (JTextField) editFields.get(s.getName());
            value = textField.getText();
        }
        return value;
    }

    private void applySettings() {
        // Iterates the array stored by the constructor, not the argument last passed to
        // createPanel.
        for (RegistrySetting setting : settings) {
            Config.setValue(setting, getValue(setting));
        }
    }

    private void saveSettings() {
        for (RegistrySetting setting : settings) {
            // Writes the same strings that applySettings stored in Config, reading them again from
            // the controls.
            RegistrySettings.setRegistryValue(setting, getValue(setting));
        }
    }

}

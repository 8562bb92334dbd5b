/*
 * Edits every BrandSetting through one labelled field per setting, and moves values between those
 * fields, properties files or streams, and the live Config. The constructor decides where the
 * fields are filled from: a file (or the bundled default branding resource when the file is
 * missing), a caller's stream, or the current Config. createPanel first fills each field from
 * Config and keys it by setting name in editFields. loadBranding then overwrites the fields
 * through setValue, while applyBranding and saveBranding read them back through getValue. Apply
 * pushes values into Config only, Save applies and then writes to the source file, and Save as
 * writes to a chosen file without applying.
 */
package com.ralvenex.pdmgui.presentation.settings;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.presentation.PdmNumberFieldLimiter;
import com.ralvenex.pdmgui.presentation.PdmTextFieldLimiter;
import com.ralvenex.pdmgui.settings.BrandSetting;
import com.ralvenex.pdmgui.settings.BrandSettings;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.UserSettings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * Panel that shows a list of editable branding properties.
 */
public class BrandingPanel extends JPanel {


    private static final long serialVersionUID = -3141269892671917365L;

    /**
     * User settings token - The last location used when saving a branding file.
     */
    private static final String LAST_USED_SAVE_LOCATION =
        "com.ralvenex.pdmgui.presentation.settings.SystemBrandingDialog.saveLocation";
    
    /**
     * User settings token - The last location used when loading a branding file.
     */
    private static final String LAST_USED_OPEN_LOCATION =
        "com.ralvenex.pdmgui.presentation.settings.SystemBrandingDialog.openLocation";


    /**
     * Maps each setting name to its field: a JCheckBox for Boolean settings and a JTextField for
     * String and Integer ones. setValue and getValue cast by data type, so both must match what
     * createPanel builds.
     */
    private Map<String, Component> editFields;
    
    
    /**
     * The property set being edited.
     */
    private Properties properties;

    /**
     * The original source for the branding information.
     */
    private File source;

   
    /**
     * Shared focus order for all edit fields followed by the four buttons.
     */
    private FocusTraversal focusTraversal;

    
    /**
     * Constructor.
     * 
     * Load branding and create a panel for editing normal Branding.
     */
    public BrandingPanel(File sourceFile) {
        // source is set before createPanel, because createPanel hides the Save button when it is
        // null.
        source = sourceFile;
        createPanel();
        // When the file is missing, the default resource fills the fields but source still names
        // that file, so Save writes there and createNewFile creates it.
        if (sourceFile.exists()) {
            loadBranding(sourceFile);            
        } else {
            loadBranding(BrandSettings.class.getResourceAsStream(
            		BrandSettings.DEFAULT_BRANDING));            
        }
    }
    
    /**
     * Constructor.
     * 
     * Create a panel for editing the supplied branding stream
     */
    public BrandingPanel(InputStream brandingStream) {
    	// With a null stream neither createPanel nor loadBranding runs, so no components are added
    	// and editFields stays unset.
    	source = null;
    	if (brandingStream != null)
    	{
	        createPanel();
	        loadBranding(brandingStream);
    	}
    }
    
    
    /**
     * Constructor.
     * 
     * Load the Config properties and create a panel for editing 
     * live controlling Brand Properties.
     */
    public BrandingPanel() {
        source = null;
        // Copies the live Config values into properties. createPanel also reads Config for its
        // fields, so no loadBranding call is needed here.
        properties = new Properties();
		for (BrandSetting property : BrandSetting.values()) {
		    properties.put(property.getName(), Config.getString(property));
		}
		createPanel();
    }
    
    public FocusTraversal getFocusTraversal() {
        if (focusTraversal == null) {
        	focusTraversal = new FocusTraversal();        	
        }
        return focusTraversal;
    }
    
    
    /**
     * Builds the edit fields for all brand settings and the action buttons.
     */
    public void createPanel() {
        // Reuses any traversal already handed out, so callers holding it see the components added
        // below.
        focusTraversal = getFocusTraversal();
        editFields = new HashMap<String, Component>();

        setLayout(new GridBagLayout());

        int rows = 0;
        JPanel panelEdit = new JPanel(new GridBagLayout());
        for (BrandSetting property : BrandSetting.values()) {
            JLabel label = new JLabel(property.getName() + ":");
	  		label.setToolTipText(property.getHelpText());
	  		// rows is incremented before use, so the first setting goes in row 1 and row 0 stays
	  		// empty.
	  		rows++;

            panelEdit.add(label, new GridBagConstraints(0, rows, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 8, 0, 0), 0, 0));

            JComponent field = null;
            // Only Boolean, String and Integer settings get a field; the checkbox starts from
            // Config.isSet and the text fields start from Config.getString.
            if (property.getDataType() == Boolean.class) {
          		JCheckBox checkButton = new JCheckBox();
          		checkButton.setSelected(Config.isSet(property));
          	    checkButton.setToolTipText(property.getHelpText());
          	    field = checkButton;
            } else if (property.getDataType() == String.class) {
            	JTextField textField = new JTextField(25);
            	// The limiter document is installed before setText, so the initial Config value is
            	// also inserted through it.
            	textField.setDocument(new PdmTextFieldLimiter(500));
                textField.setText(Config.getString(property));
                textField.setToolTipText(property.getHelpText());
                field = textField;
            } else if (property.getDataType() == Integer.class) {
            	JTextField numberField = new JTextField(25);
            	numberField.setDocument(new PdmNumberFieldLimiter(10));
            	numberField.setText(Config.getString(property));
            	numberField.setToolTipText(property.getHelpText());
                field = numberField;
            }
            editFields.put(property.getName(), field);
            focusTraversal.addNextComponent(field);

            panelEdit.add(field, new GridBagConstraints(1, rows, 1, 1, 1, 0,
            	GridBagConstraints.WEST, GridBagConstraints.NONE,
            	new Insets(5, 8, 0, 8), 0, 0));

            // The default value goes in a third column in parentheses, for example "(true)".
            if (property.hasDefaultValue()) {
	            panelEdit.add(new JLabel("(" + property.getDefaultValue() + ")"),
		            new GridBagConstraints(2, rows, 1, 1, 1, 0,
	    	            GridBagConstraints.WEST, GridBagConstraints.NONE,
	    	            new Insets(5, 8, 0, 8), 0, 0));
            }
        }


        // Directories are accepted so the chooser can navigate. Files match only when their name
        // starts with "branding.properties", so "branding.properties.bak" is listed too.
        FileFilter filter = new FileFilter() {

            @Override
            public boolean accept(File file) {
                return file.getName().startsWith("branding.properties") || file.isDirectory();
            }

            @Override
            public String getDescription() {
                return "PDM branding file";
            }
        };

        
        
        JButton applyButton = new JButton("Apply");
        applyButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                applyBranding();
            }
        });

        
        JButton buttonSave = new JButton("Save");
        buttonSave.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // Applies first so Config matches what is written; saveBranding returns without
                // doing anything when source is null.
                applyBranding();
            	saveBranding(source);
            }
        });
        // Without a source file there is nowhere for Save to write, so only Save as is offered.
        if (source == null)
        {
        	buttonSave.setVisible(false);
        }
        
        JButton buttonSaveAs = new JButton("Save as...");
        buttonSaveAs.addActionListener(new ActionListener() {

        	public void actionPerformed(ActionEvent event) {
        		JFileChooser fc = new JFileChooser();
        		fc.setFileFilter(filter);
        		fc.setCurrentDirectory(new File(
        			UserSettings.getInstance().getString(
        			    LAST_USED_SAVE_LOCATION), ""));
        		if (fc.showSaveDialog(BrandingPanel.this) == JFileChooser.
        		    APPROVE_OPTION) {
        			File selectedFile = null;
        			// A name containing a dot or a double quote is kept as typed; otherwise ".pdm"
        			// is appended, so "mybrand" becomes "mybrand.pdm" while "my.brand" is
        			// unchanged.
        			if (fc.getSelectedFile().getName().contains("\"") ||
        			    fc.getSelectedFile().getName().contains(".")) {
        				selectedFile = fc.getSelectedFile();
        			} else {
        				selectedFile = new File(fc.getSelectedFile().
        				    getAbsoluteFile() + ".pdm");
        			}

        			// The chooser's directory is remembered only after the user approves, and
        			// reused as the starting folder next time.
        			UserSettings.getInstance().setString(LAST_USED_SAVE_LOCATION,
        			    fc.getCurrentDirectory().getAbsolutePath());
        			saveBranding(selectedFile);
        		}
        	}
        });
        
        JButton buttonLoad = new JButton("Load...");
        buttonLoad.addActionListener(new ActionListener() {

        	public void actionPerformed(ActionEvent event) {
        		JFileChooser fc = new JFileChooser();
        		fc.setFileFilter(filter);
        		fc.setCurrentDirectory(new File(
        			UserSettings.getInstance().getString(
        			    LAST_USED_OPEN_LOCATION), ""));
        		if (fc.showOpenDialog(BrandingPanel.this) == JFileChooser.
        			APPROVE_OPTION) {
        			UserSettings.getInstance().setString(LAST_USED_OPEN_LOCATION,
        			    fc.getCurrentDirectory().getAbsolutePath());
        			// Loading replaces only the field contents; Config is unchanged until Apply or
        			// Save.
        			loadBranding(fc.getSelectedFile());
        		}
        	}
        });

        
        
        // Tabbing through the buttons follows their left-to-right order in the button row.
        focusTraversal.addNextComponent(buttonSave);
        focusTraversal.addNextComponent(applyButton);
        focusTraversal.addNextComponent(buttonLoad);
        focusTraversal.addNextComponent(buttonSaveAs);

        
        JPanel panelButtons = new JPanel(new GridBagLayout());
        // n is pre-incremented, so the four buttons take grid columns 0 to 3.
        int n = -1;
        panelButtons.add(buttonSave, new GridBagConstraints(++n, 0, 1, 1, 0, 0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
        panelButtons.add(applyButton, new GridBagConstraints(++n, 0, 1, 1, 0, 0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,
                10, 0, 0), 0, 0));
        panelButtons.add(buttonLoad, new GridBagConstraints(++n, 0, 1, 1, 0, 0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,
                10, 0, 0), 0, 0));
        panelButtons.add(buttonSaveAs, new GridBagConstraints(++n, 0, 1, 1, 0,
            0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,
            10, 0, 0), 0, 0));
        
        
        
        JPanel panelContent = new JPanel(new GridBagLayout());
        panelContent.add(new JScrollPane(panelEdit, JScrollPane.
        	VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.
        			HORIZONTAL_SCROLLBAR_AS_NEEDED), 
        			new GridBagConstraints(0, 0, 1, 1, 1, 1,
        	GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 8, 8,
        	0), 0, 0));
        panelContent.add(panelButtons, new GridBagConstraints(0, 1, 1, 1, 0, 0,
        	GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0,
        	8, 8, 0), 0, 0));

        
        add(panelContent, new GridBagConstraints(0, 0, 1, 1, 1, 1,
        	GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(8, 8,
        	8, 8), 0, 0));

        setPreferredSize(new Dimension(600, 400));
    }
    

    /**
     * Change the content of an edit field.
     * 
     * @param property Property identification
     * @param value Value to set the edit field to.
     */
    private void setValue(BrandSetting property, String value) {
        // A checkbox is selected only for the exact text "true", so "TRUE" or "" clears it; String
        // and Integer fields take the text unchanged.
        if (property.getDataType() == Boolean.class) {
        	((JCheckBox)editFields.get(property.getName())).setSelected(value.equals("true"));
        } else {
        	((JTextField)editFields.get(property.getName())).setText(value);
        }
    }
    
    
    /**
     * Retrieve value from an edit field.
     *
     * @param property Property identification
     * @return string representation of the content
     */
    private String getValue(BrandSetting property) {
    	String value = "";
        if (property.getDataType() == Boolean.class) {
        	// Booleans are written as "true" or "false", the same text setValue accepts. Any other
        	// data type yields "".
        	value = ((JCheckBox)editFields.get(property.getName())).isSelected() ? "true" : "false";
        } else if ((property.getDataType() == Integer.class) || (property.getDataType() == String.class)){
        	value = ((JTextField)editFields.get(property.getName())).getText();
        }
        return value;
    }

    
    /**
     * Load a Branding properties file.
     * 
     * @param stream InputStream of properties.
     */
    private void loadBranding(InputStream stream) {
	    // A fresh Properties replaces the previous set. If reading fails, keys that were not read
	    // still reach the loop below and fall back to "".
	    properties = new Properties();
	    try {
	        properties.load(stream);
	    } catch (IOException e) {
	        JOptionPane.showMessageDialog(this, "Unable to read stream");
	    }
	
	    for (BrandSetting property : BrandSetting.values()) {
	        // A setting missing from the source gets "", which clears its text field or unchecks
	        // its box.
	        setValue(property, properties.getProperty(property.getName(), ""));
	    }
    }

    /**
     * Load a Branding properties file.
     * 
     * @param file Name of the file containing the properties.
     */
    private void loadBranding(File file) {
    	try {
    		// The FileInputStream opened here is read by the stream overload; only a missing file
    		// is reported from this method.
    		loadBranding(new FileInputStream(file));
    	} catch (FileNotFoundException e) {
    		JOptionPane.showMessageDialog(this, "The supplied file was not found");
    	}
    }

    /**
     * Write properties to a file.
     * 
     * @param file Name of the target file. 
     */
    private void saveBranding(File file) {

    	// A null file is how Save behaves when there is no source, so it returns without a
    	// message.
    	if (file == null) 
    	{
    		return;
    	}
    	
    	// This local set hides the field of the same name; it is built from the edit fields, so
    	// only BrandSetting keys are written and any other keys in a loaded file are dropped.
    	Properties properties = new Properties();
	    for (BrandSetting property : BrandSetting.values()) {
            properties.setProperty(property.getName(), getValue(property));
	    }
	    
	    try {
	        // createNewFile does nothing if the file exists; the output stream then truncates it
	        // before store writes.
	        file.createNewFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                properties.store(out, "");
            }
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(this, "Unable to write to file: \"" + file.getName() + "\"");
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Unable to write to file: \"" + file.getName() + "\"");
		}
    }
    
    /**
     * Apply the new properties to Config.
     * 
     * The live properties are updated, but for persistent values, the file
     * still needs to be saved.
     */
    private void applyBranding() {
    	// Each setting gets the field's text, including Integer fields, so Config receives strings
    	// in every case.
    	for (BrandSetting property : BrandSetting.values()) {
    	    Config.setValue(property, getValue(property));
    	}    	    	    	
    }
}

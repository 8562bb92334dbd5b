/*
 * Builds a scrollable form with one row per SystemSetting, using a checkbox for Boolean settings
 * and a length-limited text field for String and Integer ones, and moves values between that form,
 * the live Config, property streams and files. Each constructor fills the form from a different
 * source: the current Config, a settings file (or the bundled defaults when that file is absent),
 * or a stream. The buttons do the rest: Apply pushes every field into Config, Save applies and
 * then writes to the source file, and Save as and Load pick a file through a chooser whose start
 * directory is remembered in UserSettings. _editFields, keyed by setting name, is the state that
 * setValue and getValue share.
 */
package com.ralvenex.pdmgui.presentation.settings;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.presentation.PdmNumberFieldLimiter;
import com.ralvenex.pdmgui.presentation.PdmTextFieldLimiter;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.pdmgui.settings.SystemSettings;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.filechooser.FileFilter;

/**
 * The pdm system settings UI implementation.
 */
public class SettingsPanel extends JPanel {
	
	/**
	 * Generated serial version UID.
	 */
	private static final long serialVersionUID = -3141269892671917365L;
	
	/** Remember where the user saved the last settings file so we can return there */
	private static final String LAST_USED_SAVE_LOCATION = "com.ralvenex.pdmgui.presentation.settings.SystemSettingsDialog.saveLocation";
	
	/** Remember where the user last opened a settings file from, so we can return there */
	private static final String LAST_USED_OPEN_LOCATION = "com.ralvenex.pdmgui.presentation.settings.SystemSettingsDialog.openLocation";


	/**
	 * Maps a setting field to an edit component.
	 */
	private Map<String, Component> _editFields;
	/**
	 * Holds a set of properties representing this panel.
	 */
	private Properties _properties;	
	/**
	 * The file that is used as a source
	 */
	private File _source;
	/**
	 * The panels focus traversal
	 */
	private FocusTraversal _focusTraversal;
	
	
	/**
	 * Create a new SystemSettings UI loading its values from a file.
	 * 
	 * @param file the file used to load values from.
	 */
	public SettingsPanel(File file) {
		// _source must be set before createPanel, which hides the Save button when it is null; the
		// form is first filled from Config and then overwritten by the file, or by the bundled
		// defaults when the file does not exist yet, so a later Save creates that file.
		_source = file;
		createPanel();
		if(file.exists()) {
			loadSettings(file);			
		} else {
			loadSettings(SystemSettings.class.getResourceAsStream(SystemSettings.DEFAULT_SYSTEM_SETTINGS));
		}
	}


	/**
	 * With this constructor _source stays null, so the Save button is hidden and only Save as can
	 * write; a null stream leaves the panel without a form.
	 */
	public SettingsPanel(InputStream inputStream) {
		_source = null;
		if(inputStream != null) {
			createPanel();
			loadSettings(inputStream);
		}
	}


	/**
	 * Create a new SystemSettings UI using the current configuration values.
	 * Values are not saved to a file.
	 */
	public SettingsPanel() {
		// createPanel fills the fields from Config itself, so this panel shows the live
		// configuration and has no file to Save to.
		_source = null;
		loadCurrentProperties();
		createPanel();
	}
	
	
	/**
	 * Snapshots each setting's current Config value as a string under the setting's name.
	 */
	private void loadCurrentProperties() {
		_properties = new Properties();
		for(SystemSetting setting : SystemSetting.values()) {
			_properties.put(setting.getName(), Config.getString(setting));
		}
	}


	/**
	 * Created lazily so the dialog and createPanel share one instance; components are added in
	 * creation order: the edit fields row by row, then Save, Apply, Load and Save as.
	 */
	public FocusTraversal getFocusTraversal() {
		if(_focusTraversal == null) {
			_focusTraversal = new FocusTraversal();
		}
		return _focusTraversal;
	}
	
	
	/**
	 * Draw the properties panel.
	 */
	public void createPanel() {
		_focusTraversal = getFocusTraversal();
			
		_editFields = new HashMap<String, Component>();
		
		this.setLayout(new GridBagLayout()); 
		int currentRow = 0;
		JComponent editComponent = null;
		JPanel editPanel = new JPanel(new GridBagLayout());
		JLabel fieldLabel = null;
		for(SystemSetting setting : SystemSetting.values()) {
			// Add the occurrence label
			fieldLabel = new JLabel(setting.getName() + ":");
			fieldLabel.setToolTipText(setting.getHelpText());
			// currentRow is pre-incremented, so the first setting lands in row 1; the label goes
			// in column 0, the editor in column 1 and the default hint in column 2 of the same
			// row.
			editPanel.add(fieldLabel, new GridBagConstraints(0, ++currentRow, 1, 1, 1.0, 0.0,
					   GridBagConstraints.WEST, GridBagConstraints.NONE, 
					   new Insets(5, 8, 0, 0), 0, 0));
			editComponent = null;
			// The value edit component
			if(setting.getDataType() == Boolean.class) {
				JCheckBox checkBox = new JCheckBox();
				checkBox.setSelected(Config.isSet(setting));
				checkBox.setToolTipText(setting.getHelpText());
				editComponent = checkBox;
			} else if(setting.getDataType() == String.class) {
				JTextField textBox = new JTextField(25);
				// String fields get PdmTextFieldLimiter(500) and Integer fields
				// PdmNumberFieldLimiter(10); setDocument comes before setText so the initial value
				// is inserted into the limiting document.
				textBox.setDocument(new PdmTextFieldLimiter(500));
				textBox.setText(Config.getString(setting));
				textBox.setToolTipText(setting.getHelpText());
				editComponent = textBox;
			} else if(setting.getDataType() == Integer.class) {
				JTextField textBox = new JTextField(25);
				textBox.setDocument(new PdmNumberFieldLimiter(10));
				textBox.setText(Config.getString(setting));
				textBox.setToolTipText(setting.getHelpText());
				editComponent = textBox;
			} 
			// getValue and setValue look editors up by setting name and cast by data type, so the
			// component chosen here must match: JCheckBox for Boolean, JTextField for String and
			// Integer.
			_editFields.put(setting.getName(), editComponent);
			_focusTraversal.addNextComponent(editComponent);
			editPanel.add(editComponent, new GridBagConstraints(1, currentRow, 1, 1, 1.0, 0.0,
					   GridBagConstraints.WEST, GridBagConstraints.NONE, 
					   new Insets(5, 8, 0, 0), 0, 0));
			// The default value
			if(setting.hasDefaultValue()) {
				// Shows the setting's default in parentheses as a hint, so a default of 10 appears
				// as (10).
				editPanel.add(new JLabel("(" + setting.getDefaultValue() + ")"), 
						new GridBagConstraints(2, currentRow, 1, 1, 1.0, 0.0,
								   GridBagConstraints.WEST, GridBagConstraints.NONE,  
								   new Insets(5, 8, 0, 8), 0, 0));
			}
		}
		
		// Shared by Load and Save as; lists directories and files whose name starts with
		// configuration.properties.
		final FileFilter propertyFileFilter = new FileFilter() {
			public boolean accept(File f) {
			    return f.getName().startsWith("configuration.properties") || f.isDirectory();
			  }

			  //The description of this filter
			public String getDescription() {
			    return "PDM settings file";
			}
		};
		
		JButton	applyButton = new JButton("Apply");
		applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applySettings();
			}
		});

		JButton	saveButton = new JButton("Save");
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Applying first makes Config match what is written; with a null _source
				// saveSettings returns at once.
				applySettings();
				saveSettings(_source);
			}
		});
		
		if(_source == null) {
			saveButton.setVisible(false);
		}
		
		JButton saveAsButton = new JButton("Save as...");
		saveAsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final JFileChooser saveas = new JFileChooser();
				saveas.setFileFilter(propertyFileFilter);
				// Opens in the directory stored under LAST_USED_SAVE_LOCATION in UserSettings.
				saveas.setCurrentDirectory(new File(UserSettings.getInstance().getString(LAST_USED_SAVE_LOCATION), ""));
			    int retval = saveas.showSaveDialog(SettingsPanel.this);
			    if (retval == JFileChooser.APPROVE_OPTION) {
			    	File file = null;
			    	// A name with neither a quote nor a dot gets .pdm appended, so mysettings
			    	// becomes mysettings.pdm, while my.settings is kept as typed.
			    	if(!saveas.getSelectedFile().getName().contains("\"") && (!saveas.getSelectedFile().getName().contains("."))) {
			    		file = new File(saveas.getSelectedFile().getAbsoluteFile() + ".pdm");
			    	} else {
			    		file = saveas.getSelectedFile();
			    	}
			    	// The chooser's current directory is stored so the next Save as opens there.
			    	UserSettings.getInstance().setString(LAST_USED_SAVE_LOCATION, saveas.getCurrentDirectory().getAbsolutePath());
			    	saveSettings(file);
			    }
			}
		});
		
		JButton loadButton = new JButton("Load...");
		loadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final JFileChooser load = new JFileChooser();
				load.setFileFilter(propertyFileFilter);
				load.setCurrentDirectory(new File(UserSettings.getInstance().getString(LAST_USED_OPEN_LOCATION), ""));
			    int retval = load.showOpenDialog(SettingsPanel.this);
			    if (retval == JFileChooser.APPROVE_OPTION) {
			    	UserSettings.getInstance().setString(LAST_USED_OPEN_LOCATION, load.getCurrentDirectory().getAbsolutePath());
			    	// Loading only fills the fields; Config changes only when Apply or Save is
			    	// pressed.
			    	loadSettings(load.getSelectedFile());
			    }
			}
		});
		
		_focusTraversal.addNextComponent(saveButton);
		_focusTraversal.addNextComponent(applyButton);
		_focusTraversal.addNextComponent(loadButton);
		_focusTraversal.addNextComponent(saveAsButton);
		
		JPanel buttons = new JPanel(new GridBagLayout());
		int currentButtonX = 0;
		buttons.add(saveButton, new GridBagConstraints(currentButtonX++, 0,
				 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				 GridBagConstraints.NONE, new Insets(5,10,0,0), 0, 0));
		buttons.add(applyButton, new GridBagConstraints(currentButtonX++, 0,
				 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				 GridBagConstraints.NONE, new Insets(5,10,0,0), 0, 0));
		buttons.add(loadButton, new GridBagConstraints(currentButtonX++, 0,
				 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				 GridBagConstraints.NONE, new Insets(5,10,0,0), 0, 0));
		buttons.add(saveAsButton, new GridBagConstraints(currentButtonX++, 0,
				 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				 GridBagConstraints.NONE, new Insets(5,10,0,0), 0, 0));
		
		JPanel infoPanel = new JPanel(new GridBagLayout());
		infoPanel.add(new JScrollPane(editPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, 
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED), 
				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 
						GridBagConstraints.NORTH, GridBagConstraints.BOTH, 
						new Insets(0, 8, 8, 0), 0, 0));
		infoPanel.add(buttons, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
				   GridBagConstraints.EAST, GridBagConstraints.NONE, 
				   new Insets(0, 8, 8, 0), 0, 0));
		this.add(infoPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 
					   GridBagConstraints.NORTH, GridBagConstraints.BOTH, 
				   new Insets(8, 8, 8, 8), 0, 0));
		this.setPreferredSize(new Dimension(600, 400));
	}
	
	/**
	 * Set the value of the field for the supplied setting.
	 * 
	 * @param setting
	 * @param value
	 */
	private void setValue(SystemSetting setting, String value) {
		// A Boolean box is ticked only for the exact string true; TRUE or yes leave it cleared.
		if(setting.getDataType() == Boolean.class) {
			((JCheckBox)_editFields.get(setting.getName())).setSelected(value.equals("true"));
		} else {
			((JTextField)_editFields.get(setting.getName())).setText(value);
		}
	}
	
	/**
	 * Get the value of the field for the supplied setting.
	 * 
	 * @param setting the requested setting
	 * 
	 * @return the value of the field
	 */
	private String getValue(SystemSetting setting) {
		// Booleans become true or false and text fields return their raw text, so an Integer field
		// can yield an empty string; any other data type also gives an empty string.
		String value = "";
		if(setting.getDataType() == Boolean.class) {
			value = ((JCheckBox)_editFields.get(setting.getName())).isSelected() ? "true" : "false";
		} else if(setting.getDataType() == Integer.class || setting.getDataType() == String.class) {
			value = ((JTextField)_editFields.get(setting.getName())).getText();
		} 
		return value;
	}
	
	
	/**
	 * Load the settings from a stream.
	 */

	private void loadSettings(InputStream inputStream) {
		// A fresh Properties replaces earlier contents; after a read failure the message is shown
		// and the loop still runs, so each field falls back to its default.
		_properties = new Properties();
		try {
			_properties.load(inputStream);
		} catch (IOException e1) {
			JOptionPane.showMessageDialog(this, "Unable to read stream");
		}
		for(SystemSetting setting : SystemSetting.values()) {
			// Load the value from the property file 
			String tmpValue = _properties.getProperty(setting.getName(), setting.getDefaultValue());
			if(tmpValue.isEmpty()) {
				tmpValue = setting.getDefaultValue();
			}
			setValue(setting, tmpValue);
		}
	}
	
	
	private void loadSettings(File file) {
		try {
			// A missing file only shows a message; the fields keep their previous values.
			loadSettings(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(this, "The supplied file was not found");
		}
		
		
	}


	/**
	 * Save the current settings
	 */
	private void saveSettings(File target) {
		if(target == null) {
			return;
		}
		// Values come from the form fields, not from _properties, so edits that were never applied
		// are written too.
		Properties saveTo = new Properties();
		for(SystemSetting setting : SystemSetting.values()) {
			saveTo.setProperty(setting.getName(), getValue(setting));
		}
		try {
			// Both exception kinds show the same message naming the target file.
			target.createNewFile();
			try (FileOutputStream out = new FileOutputStream(target)) {
				saveTo.store(out, "");
			}
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(SettingsPanel.this, "Unable to write to file: \"" + target.getName() + "\"");
		} catch (IOException e) {
			JOptionPane.showMessageDialog(SettingsPanel.this, "Unable to write to file: \"" + target.getName() + "\"");
		}
	}


	/**
	 * Apply the settings to the current configuration
	 */
	private void applySettings() {
		// Every setting is pushed to Config, changed or not; a SystemSetting change that Config
		// reports to its listeners makes SystemSettingsDialog rebuild its Current settings tab.
		for(SystemSetting setting : SystemSetting.values()) {
			Config.setValue(setting, getValue(setting));
		}
	}
	
}

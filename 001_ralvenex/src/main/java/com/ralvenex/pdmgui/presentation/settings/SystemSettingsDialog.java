/*
 * Shows a dialog whose tabbed pane holds eight editors: debug, default and current system
 * settings, the same three for branding, and two registry panels built from ConfigurationSetting
 * and LicenseServerSetting values. The content is built lazily the first time PdmDialog asks for
 * the panel. A listener registered with Config in the constructor swaps in a freshly built Current
 * settings or Current branding tab when a setting changes, so those tabs keep showing live values.
 * Closing stops the process monitor when one is set, and input is never rejected.
 */
package com.ralvenex.pdmgui.presentation.settings;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.settings.BrandSettings;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.ConfigurationSetting;
import com.ralvenex.pdmgui.settings.LicenseServerSetting;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.pdmgui.settings.SystemSettings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * As the name suggests, this class will display a dialog for editing properties read from 
 * instances of the class SystemSettings.
 */
public class SystemSettingsDialog extends PdmDialog {

	/**
	 * Generated serial version UID.
	 */
	private static final long serialVersionUID = 5105596800479115209L;	

	
	/**
	 * Tab titles; the listener reuses CURRENT_SETTINGS and CURRENT_BRANDING when it re-adds
	 * rebuilt tabs.
	 */
	private static final String DEBUG_SETTINGS = "Debug settings";
	private static final String DEFAULT_SETTINGS = "Default settings";
	private static final String CURRENT_SETTINGS = "Current settings";
	private static final String DEBUG_BRANDING = "Debug branding";
	private static final String DEFAULT_BRANDING = "Default branding";
	private static final String CURRENT_BRANDING = "Current branding";
	private static final String CONFIGURATION_SETTINGS = "Config settings";
	private static final String LICENSE_SERVER_SETTINGS = "License server settings";
	

	/**
	 * The main panel for the dialog.
	 */
	private JPanel _panel;
	/**
	 * The dialogs focus traversal
	 */
	private FocusTraversal _focusTraversal;
	/**
	 * The system process monitor
	 */
	private ProcessMonitor _processMonitor;
	/**
	 * The panels tabbed pane
	 */
	private JTabbedPane _tabbedPane;
	/**
	 * The current settings panel
	 */
	private SettingsPanel _currentSettings;
	/**
	 * The default settings panel 
	 */
	private SettingsPanel _defaultSettings;
	/**
	 * The current branding panel
	 */
	private BrandingPanel _currentBranding;
	/**
	 * The default branding panel
	 */
	private BrandingPanel _defaultBranding;
	
	/**
	 * C'tor, creates a new SystemSettingsDialog.
	 */
	public SystemSettingsDialog(JPanel parent) {
		super(parent, "Edit system settings", false);
		// Config changes reported to this listener, including those from Apply in these tabs,
		// drive the rebuilding of the current tabs.
		Config.addPropertyListener(new ConfigListener());
	}	

	
	/**
	 * Build the panel.
	 */
	private void build() {
		_focusTraversal = new FocusTraversal();

		_tabbedPane = new JTabbedPane();
		
		// The debug tabs edit files at the DEBUG_SETTINGS and DEBUG_BRANDING paths and can Save to
		// them; the default tabs read bundled resources and have no source file, so only Save as
		// writes them; the current tabs mirror Config.
		SettingsPanel debugSettings = new SettingsPanel(new File(SystemSettings.DEBUG_SETTINGS));
		_currentSettings = new SettingsPanel();
		_defaultSettings = new SettingsPanel(this.getClass().getResourceAsStream(SystemSettings.DEFAULT_SYSTEM_SETTINGS));
		BrandingPanel debugBranding = new BrandingPanel(new File(BrandSettings.DEBUG_BRANDING));
		_currentBranding = new BrandingPanel();
		_defaultBranding = new BrandingPanel(this.getClass().getResourceAsStream(BrandSettings.DEFAULT_BRANDING));
		
		RegistryPanel configPanel = new RegistryPanel(ConfigurationSetting.values());
		RegistryPanel licenseServerPanel = new RegistryPanel(LicenseServerSetting.values());

		_tabbedPane.add(debugSettings, SystemSettingsDialog.DEBUG_SETTINGS);
		_tabbedPane.add(_defaultSettings, SystemSettingsDialog.DEFAULT_SETTINGS);
		_tabbedPane.add(_currentSettings, SystemSettingsDialog.CURRENT_SETTINGS);
		
		_tabbedPane.add(debugBranding, SystemSettingsDialog.DEBUG_BRANDING);
		_tabbedPane.add(_defaultBranding, SystemSettingsDialog.DEFAULT_BRANDING);
		_tabbedPane.add(_currentBranding, SystemSettingsDialog.CURRENT_BRANDING);
		
		_tabbedPane.add(configPanel, SystemSettingsDialog.CONFIGURATION_SETTINGS);
		_tabbedPane.add(licenseServerPanel, SystemSettingsDialog.LICENSE_SERVER_SETTINGS);
		
		// Tab order starts at the tabbed pane, then the debug and current settings fields, then
		// the debug and current branding fields; the default tabs and registry panels are not
		// appended.
		_focusTraversal.addNextComponent(_tabbedPane);
		_focusTraversal.append(debugSettings.getFocusTraversal());
		_focusTraversal.append(_currentSettings.getFocusTraversal());
		_focusTraversal.append(debugBranding.getFocusTraversal());
		_focusTraversal.append(_currentBranding.getFocusTraversal());
		
		_panel = new JPanel(new GridBagLayout());
		_panel.add(_tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(8, 8, 8, 8), 0, 0));

		this.setResizable(true);
		addDialogButton(PdmDialog.DialogButton.CLOSE);
	}
	
	
	@Override
	protected void doClose() {
		// Stops the monitor only when one is set, so closing also works without one.
		if(_processMonitor != null) {
			_processMonitor.stop();
		}
	}

	@Override
	protected void doApply() {
	}

	@Override
	protected FocusTraversal getFocusTraversal() {
		return _focusTraversal;
	}

	@Override
	protected JPanel getPanel() {
		// build runs on the first call only; later calls return the same panel.
		if(_panel == null) {
			build();
		}
		return _panel;
	}

	@Override
	protected boolean hasValidInput() {
		return true;
	}

	
	/**
	 * Listens for configuration changes, refreshes the current settings or current branding tab 
	 */
	private class ConfigListener implements ModelObjectListener {
	
		@Override
		public void modelObjectChanged(ModelObject modelObject, Object property, Object newValue) {
			
			// SystemSetting changes rebuild the Current settings tab; any other property is
			// treated as a branding change.
			if(property instanceof SystemSetting) {
				int activeTab = _tabbedPane.getSelectedIndex();
				int index = _tabbedPane.indexOfComponent(_currentSettings);
				// Negative when the panel is not a tab of the pane, and then nothing is rebuilt.
				if(index < 0) {
					return;
				}
				// The new panel reads Config in its constructor and goes back at the same index so
				// tab order is kept; removing and inserting a tab can shift the selection, so it
				// is restored when the rebuilt tab was the active one.
				_tabbedPane.remove(index);
				_currentSettings = new SettingsPanel();
				_tabbedPane.add(_currentSettings, SystemSettingsDialog.CURRENT_SETTINGS, index);
				if(index == activeTab) {
					_tabbedPane.setSelectedIndex(activeTab);
				}

			} else {
				int activeTab = _tabbedPane.getSelectedIndex();
				int index = _tabbedPane.indexOfComponent(_currentBranding);
				if(index < 0) {
					return;
				}
				// Same steps for branding, with a new BrandingPanel built from the current
				// branding.
				_tabbedPane.remove(index);
				_currentBranding = new BrandingPanel();
				_tabbedPane.add(_currentBranding, SystemSettingsDialog.CURRENT_BRANDING, index);
				if(index == activeTab) {
					_tabbedPane.setSelectedIndex(activeTab);
				}
			}

			
		}

	}

}

/*
 * File selector that lists imported generic files from the manager, with an extra combo of
 * download targets in row 3. The targets are merged from the definitions of all selected devices,
 * looked up by device type and parameter version, and duplicates are dropped. updateFiles
 * refreshes both the file list and the target combo, and keeps the previous target selected when
 * an equal one is still offered. Imports go through FileImportDialog.
 */
package com.ralvenex.pdmgui.presentation.filehandling.genericfiles;

import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.definitions.DownloadTarget;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.genericfiles.GenericFile;
import com.ralvenex.pdmgui.model.genericfiles.GenericFileManager;
import com.ralvenex.pdmgui.model.packages.PackageManager;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;
import com.ralvenex.pdmgui.presentation.filehandling.FileSelectionPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class GenericFileDownloadSelectionPanel extends FileSelectionPanel<GenericFile> {

	private static final long serialVersionUID = -5426170395785811634L;
	
	private GenericFileManager genericFileManager;
	private PackageManager packageManager;
	private DefinitionManager definitionManager;
	private Device[] selectedDevices;
	private JComboBox downloadTargetsCombo;
	
	public GenericFileDownloadSelectionPanel(GenericFileManager genericFileManager, PackageManager packageManager, Device[] selectedDevices, DefinitionManager definitionManager) {

		super(selectedDevices);
		this.genericFileManager = genericFileManager;
		this.packageManager = packageManager;
		this.selectedDevices = selectedDevices;
		this.definitionManager = definitionManager;
		
		// updateFiles runs after the managers are assigned, because getFiles and
		// getDownloadTargets both read them.
		updateFiles();
	}

	@Override
	protected void build() {
		
		super.build();
		
		// The label goes in column 0 and the combo in column 2 of row 3, below the rows that
		// super.build lays out.
		add(new JLabel("Download target"), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10,8,0,0), 0, 0));
		downloadTargetsCombo = new JComboBox();
		downloadTargetsCombo.setMinimumSize(new Dimension(100,20));
		add(downloadTargetsCombo, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10,5,0,8), 0, 0));
		// Added after the base components, so the target combo is the last field in the focus
		// order.
		focusTraversal.addNextComponent(downloadTargetsCombo);
	}

	@Override
	protected void updateFiles() {
		
		super.updateFiles();
		// The selection is read before the combo is cleared, so that it can be restored
		// afterwards.
		DownloadTarget previousTarget = (DownloadTarget) downloadTargetsCombo.getSelectedItem();
		
		downloadTargetsCombo.removeAllItems();
		
		DownloadTarget[] targets = getDownloadTargets();	
		
		for (DownloadTarget target : targets) {
			downloadTargetsCombo.addItem(target);
			// prepare to restore previous selection
			if (previousTarget != null && previousTarget.equals(target)) {
				previousTarget = target;
			}
		}
		
		// restore previous selection
		downloadTargetsCombo.setSelectedItem(previousTarget);
		
		// disable combo if there are no items
		boolean hasItems = downloadTargetsCombo.getItemCount() != 0;
		// An empty combo is disabled and its selected item is null, which makes
		// GenericFileDownloadDialog.hasValidInput report that no target is selected.
		downloadTargetsCombo.setEnabled(hasItems);
	}

	@Override
	protected GenericFile[] getFiles() {
		return genericFileManager.getItems();
	}

	/**
	 * Returns the selection from the base class's imported-file combo, not from the target combo.
	 */
	public Object getSelectedFile() {
		return importedFilesCombo.getSelectedItem();
	}

	public Object getSelectedDownloadTarget() {
		return downloadTargetsCombo.getSelectedItem();
	}
	
	protected DownloadTarget[] getDownloadTargets() {

		ArrayList<DownloadTarget> targets = new ArrayList<DownloadTarget>();
		
		// Devices without a definition add nothing. Targets keep their first-seen order, and
		// contains uses equals, so two devices that share a type and version contribute each
		// target only once.
		for (Device device : selectedDevices) {
			DefinitionFile definition = definitionManager.getDefinition(device.getDeviceType(), device.getParameterVersion());
			if (definition != null) {
				for (DownloadTarget target : definition.getDownloadTargets()) {
					if (!targets.contains(target)) {
						targets.add(target);
					}
				}
			}
		}
		
		return targets.toArray(new DownloadTarget[targets.size()]);
	}
	
	
	@Override
	protected Transaction<File[]> getImportTransaction() {
		return FileImportDialog.importGenericFiles(this, genericFileManager);
	}
}

/*
 * Supplies a file selection panel whose list holds the software items that the SoftwareManager
 * returns for the chosen devices and one software type, which is firmware by default. Its import
 * action goes through the software import dialog. getFiles reads the managers, devices and type,
 * so the constructor stores them before updateFiles runs. The superclass constructor runs earlier
 * and receives only the devices.
 */
package com.ralvenex.pdmgui.presentation.filehandling.softwares;

import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.packages.PackageManager;
import com.ralvenex.pdmgui.model.software.Software;
import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.model.software.SoftwareType;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;
import com.ralvenex.pdmgui.presentation.filehandling.FileSelectionPanel;

import java.io.File;

/**
 * File selection that lists only the software files of one type (firmware unless told otherwise)
 * matching the given devices.
 */
public class FirmwareUpgradeFileSelectionPanel extends FileSelectionPanel<Software> {

    private static final long serialVersionUID = -5426170395785811634L;
    private SoftwareManager softwareManager;
    private PackageManager packageManager;
    private Device[] selectedDevices;
    private SoftwareType softwareType;

    /**
     * Defaults the software type to SoftwareType.FIRMWARE and otherwise behaves like the
     * four-argument constructor.
     */
    public FirmwareUpgradeFileSelectionPanel(SoftwareManager softwareManager, PackageManager packageManager,
            Device[] selectedDevices) {
        this(softwareManager, packageManager, selectedDevices, SoftwareType.FIRMWARE);
    }

    public FirmwareUpgradeFileSelectionPanel(SoftwareManager softwareManager, PackageManager packageManager,
            Device[] selectedDevices, SoftwareType softwareType) {
        super(selectedDevices);
        this.softwareType = softwareType;
        this.softwareManager = softwareManager;
        this.packageManager = packageManager;
        this.selectedDevices = selectedDevices;
        updateFiles();
    }

    @Override
    protected Software[] getFiles() {
        // The result depends on the device array and the type given at construction, and no method
        // here changes either of them afterwards.
        return softwareManager.getSoftwaresForDevices(selectedDevices, softwareType);
    }

    @Override
    protected Transaction<File[]> getImportTransaction() {
        // The import dialog uses this panel as its parent and the same managers that produce the
        // listing.
        return FileImportDialog.importSoftwareFiles(this, softwareManager, packageManager);
    }

}

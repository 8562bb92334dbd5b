/*
 * Shows every software item held by the SoftwareManager in a table backed by FirmwaresTableModel,
 * and handles adding and deleting those items. A file that is the software file of the baseline
 * for its device type cannot be deleted. canDeleteItem reports this check as a boolean. deleteItem
 * repeats the check and returns an ERROR Transaction instead of calling the manager. Items with a
 * null or empty device type skip the baseline lookup and can always be deleted.
 */
package com.ralvenex.pdmgui.presentation.filehandling.softwares;

import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.packages.PackageManager;
import com.ralvenex.pdmgui.model.software.Software;
import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.presentation.filehandling.FileHandlerPanel;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;

import java.io.File;

public class FirmwaresPanel extends FileHandlerPanel<Software> {

    private static final long serialVersionUID = 224368542289355443L;
    private SoftwareManager softwareManager;
    private PackageManager packageManager;
    private BaselineManager baselineManager;

    public FirmwaresPanel(SoftwareManager softwareManager, PackageManager packageManager,
            BaselineManager baselineManager) {
        super(new FirmwaresTableModel(softwareManager));
        this.softwareManager = softwareManager;
        this.packageManager = packageManager;
        this.baselineManager = baselineManager;
    }

    @Override
    protected Transaction<Object> deleteItem(Software item) {
        // Only a non-empty device type has a baseline to look up, so a software item with no
        // device type goes straight to deleteSoftware.
        if (item.getDeviceType() != null && item.getDeviceType().length() > 0) {
            String selectedSoftware = baselineManager.getBaseline(item.getDeviceType()).getSoftwareFile();
            if (item.getFilename().equals(selectedSoftware)) {
                // A fresh Transaction marked ERROR reports the refusal, and the manager's delete
                // is never reached for this file.
                Transaction<Object> transaction = new Transaction<>();
                transaction.setStatus(Transaction.Status.ERROR);
                return transaction;
            }
        }
        // The manager deletes by filename, so the item's filename must be the key it stores the
        // file under.
        return softwareManager.deleteSoftware(item.getFilename());
    }
    
    @Override
    protected boolean canDeleteItem(Software item) {
        if (item.getDeviceType() != null && item.getDeviceType().length() > 0) {
            String selectedSoftware = baselineManager.getBaseline(item.getDeviceType()).getSoftwareFile();
            // Matching filenames mean the file is the baseline's current software file, so
            // deletion is refused. Any other file of the same device type may be deleted.
            return !item.getFilename().equals(selectedSoftware);
        }
        return true;
    }

    @Override
    protected Transaction<File[]> addItems() {
        return FileImportDialog.importSoftwareFiles(this, softwareManager, packageManager);
    }

    @Override
    protected Software[] getItems() {
        return softwareManager.getItems();
    }

}

/*
 * Shows the generic files of one device, always the first entry of the devices array, in a table
 * whose first column draws an app icon. It turns the base panel's delete and cancel requests into
 * manager calls. A delete sends a request through the generic file manager. When that transaction
 * reports DONE, the returned files are marked as pending deletes and their rows are refreshed. A
 * timeout or error shows a message instead. Rows are pushed in from outside through setItems and
 * kept current through updateItemIfExisting and removeItemIfExisting.
 */
package com.ralvenex.pdmgui.presentation.apps;

import com.ralvenex.pdmgui.model.Change;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.apps.AppManager;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.devices.DownloadStatus;
import com.ralvenex.pdmgui.model.devices.DownloadType;
import com.ralvenex.pdmgui.model.genericfiles.GenericFile;
import com.ralvenex.pdmgui.model.genericfiles.GenericFileManager;

import java.awt.Color;
import java.io.File;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

public class DeviceAppsPanel extends DeviceAppsPanelBase<GenericFile> {
    private static final long serialVersionUID = 3298460940772437779L;
    /**
     * Only index 0 is read, by deleteItem and cancelItem. An empty array makes both throw
     * ArrayIndexOutOfBoundsException.
     */
    private Device[] devices;
	GenericFileManager genericFileManager;
	private AppManager appManager;
	private DeviceManager deviceManager;

    public DeviceAppsPanel(DeviceManager deviceManager, 
                           GenericFileManager genericFileManager,
                           AppManager appManager, 
                           BaselineManager baselineManager, Device[] devices) {
        // Passing false means the base panel builds its delete and cancel buttons but never adds
        // them to the layout, so deletion here goes through the Delete key.
        super(new DeviceAppsTableModel(genericFileManager, appManager), false);
        this.devices = devices;
        this.genericFileManager = genericFileManager;
        this.appManager = appManager;
        this.deviceManager = deviceManager;
    }
    
    /**
     * Has to run after the base constructor, which creates the table. It sets 30-pixel rows,
     * light-gray horizontal lines only, no row selection, and a centered icon renderer for the
     * icon column.
     */
    void InitTable()
    {
		AppIconRenderer renderer = new AppIconRenderer();
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
        getTable().setRowHeight(30);
        getTable().disableGrayWhite();
        getTable().setShowVerticalLines(false);
        getTable().setShowHorizontalLines(true);
        getTable().setGridColor(new Color(224, 224, 224));
        getTable().setRowSelectionAllowed(false);
        getTable().getColumn(DeviceAppsTableModel.APP_ICON).setCellRenderer(renderer);
        // The sorter takes a model index, so the view column found by its translated header name
        // is converted first.
        getTable().getTableSorter().setSortable(getTable().getColumn(DeviceAppsTableModel.APP_ICON).getModelIndex(), false);

    }
    
    // override DeviceAppsPanelBase 
    
        @Override
      protected Transaction<File[]> addItems() {
            // No add transaction is produced here, and the base panel never calls addItems.
            return null;
        }

        @Override
      protected synchronized Transaction<Object> deleteItem(GenericFile file) {
            // The manager takes a collection, so the single file is wrapped in a one-element
            // Vector.
            Vector<GenericFile> deleteFiles = new Vector<GenericFile>();
            deleteFiles.add(file);
            final Transaction<?> transaction = genericFileManager.deleteGenericFilesFromDevice(devices[0], deleteFiles);
            transaction.addListener(new ModelObjectListener() {
                @Override
               public void modelObjectChanged(ModelObject modelObject, Object property, Object data) {
                    // The listener is told of every change, but it acts only on the terminal
                    // statuses.
                    switch (transaction.getStatus()) {
                    case DONE:
                        // On DONE the listener removes itself, so later notifications cannot mark
                        // the files again.
                        transaction.removeListener(this);
                        @SuppressWarnings("unchecked")
                        Vector<GenericFile> genericFiles = (Vector<GenericFile>)transaction.getData();
                        for(GenericFile deleteFile:genericFiles)
                        {
                            deleteFile.setJobStatus(DownloadStatus.PENDING);
                            deleteFile.setJobType(DownloadType.GENERICFILE_DELETE);
                            getTableModel().updateItem(deleteFile, Change.MODIFIED);
                        }
                        break;
                    case TIMEOUT:
                    case ERROR:
                        JOptionPane.showMessageDialog(DeviceAppsPanel.this, "failed to delete file");
                   default:
                       break;
                    }
                }
            });
            // Returning null makes the base deleteItems skip Tools.handleTransaction, since the
            // listener above reports the outcome.
            return null;
        }
        
        @Override
      protected Transaction<Object> cancelItem(GenericFile file) {
            // The upload to cancel is identified on the first device by filename, job type and
            // owner name.
            deviceManager.cancelUpload(new Device[]{devices[0]}, file.getFilename(), file.GetJobType(), file.getFileOwnerName());
            return null;
        }

        @Override
      protected synchronized GenericFile[] getItems() {
            // Rows arrive through setItems, and the base panel never calls getItems.
            return null;
        }

        public synchronized void setItems(GenericFile[] genericFiles) {
            getTableModel().setItems(genericFiles);
        }
        
        public synchronized void updateItemIfExisting(GenericFile genericFile)
        {
            // A negative row means the file is not listed. Updates for files outside the table are
            // dropped rather than added.
            if (getTableModel().getRowForObject(genericFile) >= 0) {
                getTableModel().updateItem(genericFile, Change.MODIFIED);
            }
        }

        /**
         * Returns whether the file had a row, after reporting a DELETED change for it.
         */
        public synchronized boolean removeItemIfExisting(GenericFile genericFile) {
            if (getTableModel().getRowForObject(genericFile) >= 0)
            {
                getTableModel().updateItem(genericFile, Change.DELETED);
                return true;
            }
            else
                return false;
        }

        @Override
      protected boolean canDeleteItem(GenericFile file) {
            // No deletion while the job is requested, pending, cancelled or aborted
            switch (file.GetJobStatus()) {
            case REQUEST_SENT:
            case FAILURE_ABORTED:
            case CANCELLED:
            case PENDING:
                return false;
            default:
                return true;
            }
        }
        
        @Override
      protected boolean canCancelItem(GenericFile file) {
            switch (file.GetJobStatus()) {
            case PENDING:
            case DOWNLOADING:
                // Only download jobs that are PENDING or DOWNLOADING can be cancelled. A PENDING
                // delete job returns false.
                if (file.GetJobType() == DownloadType.GENERICFILE_DOWNLOAD) {
                    return true;
                }
               return false;
            default:
               return false;
            }
        }

}

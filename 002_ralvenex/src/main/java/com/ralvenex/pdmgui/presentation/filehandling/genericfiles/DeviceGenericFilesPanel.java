/*
 * Shows the generic files on the first device of the given array in a table and lets the user
 * delete or cancel file jobs on that device. The rows are pushed in from outside through setItems,
 * updateItemIfExisting and removeItemIfExisting, not pulled through getItems. A delete runs as a
 * manager transaction: a listener marks the returned files as pending delete jobs when it
 * finishes, or shows an error dialog. canDeleteItem and canCancelItem gate those actions by each
 * file's job status and job type.
 */
package com.ralvenex.pdmgui.presentation.filehandling.genericfiles;

import com.ralvenex.pdmgui.model.Change;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.devices.DownloadStatus;
import com.ralvenex.pdmgui.model.devices.DownloadType;
import com.ralvenex.pdmgui.model.genericfiles.GenericFile;
import com.ralvenex.pdmgui.model.genericfiles.GenericFileManager;
import com.ralvenex.pdmgui.presentation.filehandling.FileHandlerPanel;

import java.io.File;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.table.TableColumn;

public class DeviceGenericFilesPanel extends FileHandlerPanel<GenericFile> {

	private static final long serialVersionUID = 3298460940772437779L;
	/**
	 * Only index 0 is read, for the table model, for deletes and for cancels, so the array must
	 * hold at least one device.
	 */
	private Device[] devices;
	private GenericFileManager genericFileManager;
	private DeviceManager deviceManager;

	public DeviceGenericFilesPanel(DeviceManager deviceManager, GenericFileManager genericFileManager, BaselineManager baselineManager, Device[] devices) {
		super(new DeviceGenericFilesTableModel(genericFileManager, devices[0]), false);
		this.devices = devices;
		this.genericFileManager = genericFileManager;
		this.deviceManager = deviceManager;
	}
	
	/**
	 * In DeviceGenericFilesTableModel, column 2 returns the GenericFile itself rather than a
	 * string, so this renderer gets the whole object for the status column.
	 */
	void InitTable(){	
		GenericFileStatusRenderer CustomRenderer = new GenericFileStatusRenderer((DeviceGenericFilesTableModel) this.getTableModel());
		// status column
		TableColumn column = this.getTable().getColumnModel().getColumn(2);
		column.setCellRenderer(CustomRenderer);
	}

	@Override
	protected Transaction<File[]> addItems() {
		// not supported
		return null;
	}

	@Override
	protected synchronized Transaction<Object> deleteItem(GenericFile item) {

		Vector<GenericFile> items = new Vector<GenericFile>();
		items.add(item);
		
		// The transaction is final so that the anonymous listener below can read its status and
		// its result data.
		final Transaction transaction = genericFileManager.deleteGenericFilesFromDevice(devices[0], items);
		transaction.addListener(new ModelObjectListener() {

			@Override
			public void modelObjectChanged(ModelObject modelObject, Object oldValue, Object newValue) {
		
				// The listener may be called on every change of the transaction, but only DONE,
				// TIMEOUT and ERROR lead to any action here.
				switch (transaction.getStatus()){
				case DONE:
					// Detaching on DONE keeps any later notification from marking the files again.
					transaction.removeListener(this);
					Vector<GenericFile> genericFiles = (Vector<GenericFile>) transaction.getData();
					for (GenericFile file : genericFiles) {
						// update item in model
						file.setJobStatus(DownloadStatus.PENDING);
						file.setJobType(DownloadType.GENERICFILE_DELETE);
						getTableModel().updateItem(file, Change.MODIFIED);
					}	
					break;
				case TIMEOUT:
				case ERROR:
					JOptionPane.showMessageDialog(DeviceGenericFilesPanel.this, "failed to delete file");					
					break;
				default:
				}
			}
		});
		// Callers get null here, so the listener above is the only place the delete result is
		// handled.
		return null;
	}

	@Override
	protected Transaction<Object> cancelItem(GenericFile item) {
	
		// Only the first device is targeted, and the job is identified by filename, job type and
		// owner name.
		deviceManager.cancelUpload(new Device[] {devices[0]}, item.getFilename(), item.GetJobType(), item.getFileOwnerName());
		return null;
	}

	@Override
	protected synchronized GenericFile[] getItems() {
		// not actually used, list as pushed to the gui model
		return null;
	}

	public synchronized void setItems(GenericFile[] items){
		getTableModel().setItems(items);
	}
	
	/**
	 * Files without a row are ignored rather than added, so only files already shown can be
	 * refreshed.
	 */
	public synchronized void updateItemIfExisting(GenericFile item){
		if(getTableModel().getRowForObject(item)>=0)
			getTableModel().updateItem(item, Change.MODIFIED);
	}

	/**
	 * The return value tells the caller whether a row was found and marked DELETED.
	 */
	public synchronized boolean removeItemIfExisting(GenericFile item){
		if(getTableModel().getRowForObject(item)>=0){
			getTableModel().updateItem(item,Change.DELETED);
			return true;
		}else 
			return false;
	}
	
	@Override
	protected boolean canDeleteItem(GenericFile item) {
		// Deletion is refused while a job is pending or its request has been sent, and also in the
		// CANCELLED and FAILURE_ABORTED states. For example, a file that deleteItem set to PENDING
		// returns false here.
		switch (item.GetJobStatus()) {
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
		// Only download jobs can be cancelled, and only while DOWNLOADING or PENDING. A PENDING
		// GENERICFILE_DELETE job returns false.
		switch (file.GetJobStatus()) {
		case DOWNLOADING:
		case PENDING:
			if (file.GetJobType() == DownloadType.GENERICFILE_DOWNLOAD)
				return true;
			else return false;
		default:
			return false;
		}
	}

}

/*
 * Modal dialog that lists the generic files on the first device of the given array and keeps their
 * transfer or delete status up to date. The constructor obtains a file-list transaction for that
 * device. When the transaction reports DONE, its listener merges the returned files with the
 * device's active download jobs into one set, hands the set to the panel, and only then starts
 * listening to the DeviceManager. Each later change to the device rebuilds the job set and updates
 * or removes the matching panel rows. On TIMEOUT or ERROR a message is shown and the dialog
 * closes, and doClose drops cancelled and aborted jobs and detaches both listeners.
 */
package com.ralvenex.pdmgui.presentation.filehandling.genericfiles;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.definitions.DownloadTarget;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.devices.DownloadInformation;
import com.ralvenex.pdmgui.model.devices.DownloadStatus;
import com.ralvenex.pdmgui.model.devices.DownloadType;
import com.ralvenex.pdmgui.model.genericfiles.GenericFile;
import com.ralvenex.pdmgui.model.genericfiles.GenericFileManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.remote.filehandling.generic.GenericFileListResponse;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class GenericFileListDialog extends PdmDialog implements ActionListener {
	private Logger logger = Logger.getLogger(this.getClass().getName());
	private static final long serialVersionUID = -3695983350188686185L;
	private static final String TITLE = Translator
			.translate(TranslationId.GENFILE_LST_DLG_TITLE);

	/**
	 * Built lazily by getPanel; while it is null, both listeners and GetDownloadingFiles return
	 * without doing anything.
	 */
	private DeviceGenericFilesPanel panel;
	/**
	 * Only element 0 is read; DeviceManagerListener writes the changed Device back into it, and
	 * the caller holds the same array, so the caller sees the replacement too.
	 */
	private final Device[] devices;
	private DeviceManager deviceManager;
	private final GenericFileManager genericFileManager;
	private final BaselineManager baselineManager;
	private final DefinitionManager definitionManager;
	private FocusTraversal traversal;
	private DeviceManagerListener deviceManagerListener;
	private ModelObjectListener listListener;
	/**
	 * Kept in a field so that listListener can read its status and data, and so that doClose can
	 * detach the listener again.
	 */
	private Transaction<Vector<GenericFileListResponse.FileInfo>> listTransaction;

	public GenericFileListDialog(JPanel parent, Device[] devices,
			DeviceManager deviceManager, GenericFileManager genericFileManager,
			BaselineManager baselineManager, DefinitionManager definitionManager) {
		super(parent, TITLE, true, true);
		this.devices = devices;
		this.deviceManager = deviceManager;
		this.genericFileManager = genericFileManager;
		this.baselineManager = baselineManager;
		this.definitionManager = definitionManager;

		this.deviceManager = deviceManager;

	
		initDialog();
		initUI();
	}

	private void initUI() {

		// The transaction is obtained before the panel exists; a notification that arrives before
		// getPanel has run is dropped by the listener's null check on panel.
		listTransaction = genericFileManager.getDeviceGenericFiles(
				devices[0], "", "");
		listListener = new ModelObjectListener() {
			@Override
			public void modelObjectChanged(ModelObject model, Object item,
					Object property) {
				if (devices[0] == null || panel == null)
					return;

				HashSet<GenericFile> theFileSet = new HashSet<GenericFile>();
				// Statuses other than TIMEOUT, ERROR and DONE fall into the empty default and are
				// ignored, so the listener waits for a later notification.
				switch (listTransaction.getStatus()) {
				case TIMEOUT:
					showTimeoutError();
					break;
				case ERROR:
					showLoadError();
					break;
				case DONE:

					// The files on the device at the moment are returned in a
					// FileInfo vector.
					Vector<GenericFileListResponse.FileInfo> allExistingFiles = listTransaction
							.getData();

					// Add each file to a HashSet (to guarantee that there are
					// no duplicates)
					for (GenericFileListResponse.FileInfo fileInfo : allExistingFiles) {
						GenericFile file = new GenericFile(fileInfo.name);
						file.setFileOwnerName(fileInfo.owner);

						// Retrieve a more user friendly name of the owner
						if (definitionManager.getDefinition(devices[0].getDeviceType(),
								devices[0].getParameterVersion()) != null)
						for (DownloadTarget target : definitionManager
								.getDefinition(devices[0].getDeviceType(),
										devices[0].getParameterVersion())
								.getDownloadTargets()) {
							// The owner is matched to a download target by exact name; if no
							// target matches, or the device has no definition, the owner
							// description stays unset.
							if (target.getName().equals(fileInfo.owner)) {
								file.setFileOwnerDescription(target.toString());
							}
						}

						logger.fine("Added existing file: "
								+ file.getFilename() + ". Owner: "
								+ file.getFileOwnerName());
						// HashSet.add keeps an existing equal element and does not replace it, so
						// a second entry equal to an earlier one is dropped here.
						theFileSet.add(file);
					}

					// Get the files which are currently being transferred or
					// deleted
					GetDownloadingFiles(theFileSet);

					// Put the files in the panel
					panel.setItems(theFileSet
							.toArray(new GenericFile[theFileSet.size()]));

					logger.fine("All file items existing at window opening have been added to panel!");

					// Start listening to changes in the DeviceManager
					deviceManagerListener = new DeviceManagerListener();
					// Registering here, after the first full list is in the panel, means
					// updateFileStatuses never runs against an empty table.
					deviceManager.addListener(deviceManagerListener);
					
					//initialise keyListener and popup menu
					panel.InitTable();

					break;
				default:
				}
			}
		};
		listTransaction.addListener(listListener);
	}

	private class DeviceManagerListener implements ModelObjectListener {
		@Override
		public void modelObjectChanged(ModelObject src, Object item,
				Object property) {
			if (devices[0] == null || panel == null)
				return;

			// If there is a Device that has been changed, that matches ours,
			// update all from this point on
			if (item != null && item.equals(devices[0])) {
				// Equality is decided by Device.equals; the changed instance replaces element 0,
				// so later calls read its current download information.
				devices[0] = (Device) item;
				updateFileStatuses();
			} else if (item instanceof Device) {
				// A change to any other device, or a non-device item, is only written to stderr
				// and does not update the table.
				System.err.println("devices[0] id = "
						+ devices[0].getDeviceId()
						+ ". (Device)changedObject id = "
						+ ((Device) item).getDeviceId() + ".");
			} else {
				System.err.println("devices[0] id = "
						+ devices[0].getDeviceId()
						+ ". changedObject id = <not a device>.");
			}
		}
	}

	/**
	 * Adds all GenericFiles that are currently being transferred or deleted
	 * to the given set, replacing entries already present
	 * 
	 * @param files
	 *            HashSet to add files to
	 */
	private synchronized void GetDownloadingFiles(HashSet<GenericFile> files) {
		// Each active job of devices[0] becomes a new GenericFile that carries the job's type,
		// status and progress.
		if (devices[0] == null || panel == null)
			return;
		DownloadInformation[] jobs = devices[0].getDownloadInformation();

		// If the device has downloads active
		for (DownloadInformation job : jobs) {
			logger.fine("GetDownloadingFiles. Filename = "
					+ job.getFileName());

			GenericFile file = new GenericFile(job.getFileName());
			file.setFileOwnerName(job.getFileOwner());
			file.setJobType(job.getDownloadType());
			file.setJobStatus(job.getDownloadStatus());
			file.setJobProgress(job.getProgress());
			file.setFileStatusDescription("Ok...");

			// see if the set already contains the file that is being
			// downloaded/deleted
			// If yes, remove it, and then (re)add it
			// Needed so that a correct Job Type is displayed at all times
			if (files.contains(file)) {
				// Removing first is what lets the job-bearing file replace an equal entry taken
				// from the file list, because add alone would keep the old entry.
				files.remove(file);
			}
			files.add(file);
		}
	}

	private synchronized void updateFileStatuses() {
		if (devices[0] == null || panel == null)
			return;

		// The set holds job files only, not the listed files, so rows without an active job are
		// left untouched.
		HashSet<GenericFile> theFileSet = new HashSet<GenericFile>();
		GetDownloadingFiles(theFileSet);

		if (!theFileSet.isEmpty()) {
			for (GenericFile file : theFileSet) {
				// A completed delete removes both the job record and the row. For example, a
				// delete job for a.txt that reaches COMPLETE is removed from devices[0] and from
				// the panel, while a completed download only has its row updated.
				if (file.GetJobType() == DownloadType.GENERICFILE_DELETE
						&& file.GetJobStatus() == DownloadStatus.COMPLETE) {
					devices[0].RemoveDownloadInformation(file.GetJobType(),
							file.getFilename(), file.getFileOwnerName());
					panel.removeItemIfExisting(file);

					logger.fine("updateFileStatuses. Removed file "
							+ file.getFilename()
							+ " from panel&download info after completed delete");

					continue; // No need to try and update status etc
				}
				panel.updateItemIfExisting(file);
			}
		}
	}

	private void showLoadError() {
		// The message is shown and the dialog is closed only while the dialog is visible;
		// otherwise the error is silently dropped.
		if (isVisible()) {
			String message = Translator
					.translate(TranslationId.GENFILE_LST_DLG_ERR_MSG);
			String title = Translator
					.translate(TranslationId.GENFILE_LST_DLG_ERR_TITLE);
			JOptionPane.showMessageDialog(panel, message, title,
					JOptionPane.INFORMATION_MESSAGE);
			closeDialog();
		}
	}

	private void showTimeoutError() {
		if (isVisible()) {
			String message = Translator
					.translate(TranslationId.GENFILE_LST_DLG_TIME_MSG);
			String title = Translator
					.translate(TranslationId.GENFILE_LST_DLG_TIME_TITLE);
			JOptionPane.showMessageDialog(panel, message, title,
					JOptionPane.INFORMATION_MESSAGE);
			closeDialog();
		}
	}

	/**
	 * Runs only through getPanel when panel is null, so getFocusTraversal returns null until the
	 * panel has been requested.
	 */
	private synchronized void build() {
		panel = new DeviceGenericFilesPanel(deviceManager, genericFileManager,
				baselineManager, devices);

		traversal = new FocusTraversal();
		traversal.append(panel.getFocusTraversal());

		addDialogButton(PdmDialog.DialogButton.CLOSE);

		setResizable(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public void doClose() {
		// Remove failed/cancelled downloads when closing
		for (DownloadInformation job : devices[0].getDownloadInformation()) {
			// Cancelled and aborted jobs are removed from devices[0], so a later
			// GetDownloadingFiles call no longer lists them.
			if ((job.getDownloadStatus() == DownloadStatus.CANCELLED)
					|| (job.getDownloadStatus() == DownloadStatus.FAILURE_ABORTED)) {
				devices[0].RemoveDownloadInformation(job.getDownloadType(),
						job.getFileName(), job.getFileOwner());
			}
		}
		logger.fine("Closing.");

		// deviceManagerListener is still null if the list never reached DONE, and in that case
		// null is passed here.
		deviceManager.removeListener(deviceManagerListener);
		listTransaction.removeListener(listListener);
	}

	@Override
	protected void doApply() {
		// No apply-buttons => shouldn't happen
	}

	@Override
	protected FocusTraversal getFocusTraversal() {
		return this.traversal;
	}

	@Override
	protected JPanel getPanel() {
		if (panel == null) {
			build();
		}
		return this.panel;
	}

	@Override
	public boolean hasValidInput() {
		// No settings to save
		return true;
	}
}

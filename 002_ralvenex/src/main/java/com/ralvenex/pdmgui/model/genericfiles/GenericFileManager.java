/*
 * Keeps a local list of generic files in step with a server and sends import, list and delete
 * requests for them. Each request gets the logged-in user's id, is wrapped in a ServerJob with a
 * listener and is queued through the MessageBox. Public operations return a Transaction at once,
 * and the listener sets its status (and sometimes its data) when the reply or failure arrives. The
 * list changes in three ways: a refresh sends a subscription, whose reply triggers a full list
 * read that replaces it; pushed subscription messages then add, replace or remove single entries.
 * Every list change happens under the list's own lock and is followed by fireModelObjectChanged.
 */
package com.ralvenex.pdmgui.model.genericfiles;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.model.PdmServerFileImporter;
import com.ralvenex.pdmgui.model.PdmSynchronousFileImporter;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.SubscriptionRequest;
import com.ralvenex.pdmgui.remote.filehandling.generic.GenericFileDeleteRequest;
import com.ralvenex.pdmgui.remote.filehandling.generic.GenericFileImportRequest;
import com.ralvenex.pdmgui.remote.filehandling.generic.GenericFileListRequest;
import com.ralvenex.pdmgui.remote.filehandling.generic.GenericFileListResponse;
import com.ralvenex.pdmgui.remote.filehandling.generic.GenericFileListResponse.FileInfo;
import com.ralvenex.pdmgui.remote.filehandling.generic.GenericFileSubscriptionResponse;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GenericFileManager
		extends
			PdmManager<GenericFile>
		implements
			PdmServerFileImporter {

	private static final Logger logger = Logger
			.getLogger(GenericFileManager.class.getName());
	private LoginManager loginManager;
	private MessageBox messageBox;
	/**
	 * Shared between response listeners and getItems, which may run on different threads, so every
	 * access synchronizes on this list object.
	 */
	private ArrayList<GenericFile> files;

	public GenericFileManager(MessageBox messageBox, LoginManager loginManager) {
		this.loginManager = loginManager;
		this.messageBox = messageBox;
		this.files = new ArrayList<GenericFile>();
		// The push listener is registered in the constructor, so subscription messages are handled
		// even before the first refresh.
		messageBox.addActivitySubscriber(
				ActivityConstants.GENERIC_FILE_SUBSCRIPTION,
				new GenericFileSubscriptionListener());
	}

	@Override
	public void refresh() {
		// The list is not filled here; it is replaced only once the subscription reply arrives and
		// readGenericFileList gets its own reply.
		subscribeForGenericFiles();
	}

	@Override
	public Transaction<Object> importFile(File file) {
		return importGenericFile(file);
	}

	@Override
	public GenericFile[] getItems() {
		// The read takes the list's lock, as readGenericFileList clears and refills it in place.
		synchronized (this.files) {
			// Returns a copy in a new array, so later list changes do not show in an array already
			// handed out.
			return this.files.toArray(new GenericFile[this.files.size()]);
		}
	}

	@Override
	public void clear() {
		synchronized (this.files) {
			this.files.clear();
		}
		// Listeners are notified after the lock is released, so their callbacks can call getItems
		// without waiting on the list.
		fireModelObjectChanged();
	}

	private void setRequestHeaderInformation(AbstractRequest request) {
		// Each request built in this class passes through here, so each carries the current user
		// name.
		request.setUserId(loginManager.getLoggedInUserName());
	}

	public Transaction<Object> importGenericFiles(File[] files) {
		final Transaction<Object> transaction = new Transaction<Object>();

		// The same transaction is handed to the importer and returned once begin() returns.
		new PdmSynchronousFileImporter(this, files, transaction).begin();

		return transaction;
	}

	public Transaction<Object> importGenericFile(File file) {
		try {
			// Opens two separate streams, one read fully for the checksum and one for the upload,
			// so computing the checksum does not use up the data to send.
			return importGenericFile(new FileInputStream(file), file.length(),
					Tools.getChecksum(new FileInputStream(file)), file.getName());
		} catch (FileNotFoundException e) {

		}
		// Reached only when the file could not be opened; the result is an ERROR transaction and
		// no request is sent.
		Transaction<Object> transaction = new Transaction<Object>();
		transaction.setStatus(Transaction.Status.ERROR);
		return transaction;
	}

	public Transaction<Object> importGenericFile(byte[] data, String fileName) {
		// Two streams over the same bytes keep the checksum pass and the upload apart, as in the
		// File variant.
		return importGenericFile(new ByteArrayInputStream(data), data.length,
				Tools.getChecksum(new ByteArrayInputStream(data)), fileName);
	}

	public Transaction<Object> importGenericFile(InputStream inputStream,
			long length, long checkSum, String fileName) {
		final Transaction<Object> transaction = new Transaction<Object>();

		// A null stream ends here with ERROR, before any request is built.
		if (inputStream == null) {
			transaction.setStatus(Transaction.Status.ERROR);
			return transaction;
		}

		GenericFileImportRequest importRequest = new GenericFileImportRequest(
				inputStream, length, checkSum, fileName);
		setRequestHeaderInformation(importRequest);

		try {
			String descriptor = Translator
					.translate(TranslationId.SERV_JOB_GENMAN_IMPORTING);
			// The job label is the translated text, a space, then the file name.
			ServerJob job = new ServerJob(importRequest, descriptor + " "
					+ fileName, new MessageListener() {

				@Override
				public void newResponse(AbstractResponse response) {
					logger.fine("Generic file import response");
					// Any reply counts as success; the response content is not checked.
					transaction.setStatus(Transaction.Status.DONE);
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					logger.fine("Generic file import request failed");
					transaction.setStatus(Transaction.Status.ERROR);

				}
			});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			// An IOException from building or sending the job marks the transaction ERROR; the
			// listener then never fires for this job.
			logger.log(Level.SEVERE, "Could not import generic file", e);
			transaction.setStatus(Transaction.Status.ERROR);
		}

		// Returned before the server answers, so callers must watch its status rather than assume
		// it is finished.
		return transaction;
	}

	private void subscribeForGenericFiles() {
		SubscriptionRequest request = new SubscriptionRequest(
				ActivityConstants.GENERIC_FILE_SUBSCRIPTION);
		setRequestHeaderInformation(request);
		request.setRequestType("subscribe");
		try {
			logger.fine("Sending generic file subscription request");
			String descriptor = Translator
					.translate(TranslationId.SERV_JOB_GENMAN_SUBSCRIBING);
			ServerJob job = new ServerJob(request, descriptor,
					new MessageListener() {
						@Override
						public void newResponse(AbstractResponse response) {
							logger.fine("Generic file subscription response received");
							// Chaining the full read to the subscription reply means each refresh
							// reloads the whole list.
							readGenericFileList();
						}

						@Override
						public void requestFailed(AbstractResponse response) {
							logger.severe("Generic file subscription failed");
						}
					});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE,
					"Failed to send generic file subscription request", e);
		}

	}

	public Transaction<Vector<FileInfo>> getDeviceGenericFiles(Device device,
			String filter, String sortOrder) {
		GenericFileListRequest request = new GenericFileListRequest();
		final Transaction<Vector<FileInfo>> transaction = new Transaction<Vector<GenericFileListResponse.FileInfo>>();
		setRequestHeaderInformation(request);
		Vector<String> devices = new Vector<String>();
		// The request names just this one device.
		devices.add(device.getDeviceId());
		request.setDevices(devices);
		try {
			ServerJob job = new ServerJob(request,
					"Reading device generic files", new MessageListener() {

						@Override
						public void newResponse(AbstractResponse response) {
							logger.finest("Received response for generic file list");
							final GenericFileListResponse r = (GenericFileListResponse) response;
							// Data is stored before the status becomes DONE, so a caller that
							// reacts to DONE finds the list already set.
							transaction.setData(r.getFiles());
							transaction.setStatus(Transaction.Status.DONE);
						}

						@Override
						public void requestFailed(AbstractResponse response) {
							// 408: request timeout
							if (response.getStatus() == 408) {
								logger.severe("Generic file list request timed out");
								transaction
										.setStatus(Transaction.Status.TIMEOUT);
							} else {
								logger.severe("Generic file list request failed");
								transaction.setStatus(Transaction.Status.ERROR);
							}
						}
					});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not refresh generic file list", e);
			transaction.setStatus(Transaction.Status.ERROR);
		}
		return transaction;
	}

	public void readGenericFileList() {
		// No devices are set, unlike the per-device read above.
		GenericFileListRequest request = new GenericFileListRequest();
		setRequestHeaderInformation(request);
		try {
			String descriptor = Translator
					.translate(TranslationId.SERV_JOB_GENMAN_READ_LIST);
			ServerJob job = new ServerJob(request, descriptor,
					new MessageListener() {

						@Override
						public void newResponse(AbstractResponse response) {
							logger.finest("Received response for generic file list");
							final GenericFileListResponse r = (GenericFileListResponse) response;
							// The list is cleared and refilled in place while its lock is held.
							synchronized (files) {
								// Clearing and refilling inside one lock means getItems sees
								// either the old list or the complete new one, never a partial
								// list.
								files.clear();
								for (FileInfo f : r.getFiles()) {
									// Entries come from the name alone, so their owner stays
									// empty.
									files.add(new GenericFile(f.name));
								}
							}
							fireModelObjectChanged();
						}

						@Override
						public void requestFailed(AbstractResponse response) {
							logger.severe("Generic file list request failed");
						}
					});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not refresh generic file list", e);
		}
	}

	// TODO: Is the return really needed here?
	public Transaction<Vector<GenericFile>> deleteGenericFilesFromDevice(
			Device device, Vector<GenericFile> files) {
		// Each entry carries the file name, its owner and the target device id, and the batch is
		// sent with the operation "delete".
		Vector<GenericFileDeleteRequest.FileInfo> filesInfo = new Vector<GenericFileDeleteRequest.FileInfo>();
		for (GenericFile file : files) {
			GenericFileDeleteRequest.FileInfo fileInfo = new GenericFileDeleteRequest.FileInfo(
					file.getFilename());
			fileInfo.Owner = file.getFileOwnerName();
			fileInfo.deviceId = device.getDeviceId();
			filesInfo.add(fileInfo);
		}

		GenericFileDeleteRequest request = new GenericFileDeleteRequest();
		request.setFiles(filesInfo);
		request.setOperation("delete");
		setRequestHeaderInformation(request);

		final Transaction<Vector<GenericFile>> transaction = new Transaction<Vector<GenericFile>>();
		try {
			ServerJob job = new ServerJob(request,
					"Delete generic file from device", new MessageListener() {

						@Override
						public void newResponse(AbstractResponse response) {
							logger.fine("Generic file delete response");
							transaction.setStatus(Transaction.Status.DONE);
						}

						@Override
						public void requestFailed(AbstractResponse response) {
							logger.fine("generic file delete request failed");
							transaction.setStatus(Transaction.Status.ERROR);
						}
					});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not delete generic file", e);
			transaction.setStatus(Transaction.Status.ERROR);
		}

		// The passed files are set as data right away, before any reply; only the status changes
		// later.
		transaction.setData(files);
		return transaction;
	}

	public Transaction<Object> deleteGenericFile(String fileName) {

		Vector<GenericFileDeleteRequest.FileInfo> filesInfo = new Vector<GenericFileDeleteRequest.FileInfo>();
		// One entry holding just the name, with no owner or device, sent with the operation
		// "moduledelete".
		filesInfo.add(new GenericFileDeleteRequest.FileInfo(fileName));

		GenericFileDeleteRequest request = new GenericFileDeleteRequest();
		request.setFiles(filesInfo);
		request.setOperation("moduledelete");
		setRequestHeaderInformation(request);

		final Transaction<Object> transaction = new Transaction<Object>();
		try {
			String descriptor = Translator
					.translate(TranslationId.SERV_JOB_GENMAN_DELETING);
			ServerJob job = new ServerJob(request, descriptor,
					new MessageListener() {

						@Override
						public void newResponse(AbstractResponse response) {
							logger.fine("Generic file delete response");
							transaction.setStatus(Transaction.Status.DONE);
						}

						@Override
						public void requestFailed(AbstractResponse response) {
							logger.fine("generic file delete request failed");
							transaction.setStatus(Transaction.Status.ERROR);
						}
					});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not delete software", e);
			transaction.setStatus(Transaction.Status.ERROR);
		}
		return transaction;
	}

	/**
	 * Handles server-pushed changes for the subscribed activity and applies them to the shared
	 * list.
	 */
	private class GenericFileSubscriptionListener implements MessageListener {

		@Override
		public void newResponse(AbstractResponse response) {
			final GenericFileSubscriptionResponse r = (GenericFileSubscriptionResponse) response;
			final String operation = r.getOperation();
			// A null or blank operation is ignored, so the list stays as it is.
			if (operation == null || operation.trim().length() == 0) {
				return;
			}
			ArrayList<GenericFile> referencedFiles = new ArrayList<GenericFile>();
			for (GenericFileListResponse.FileInfo f : r.getFiles()) {
				// Built from names alone, so matching against the list uses the name plus an empty
				// owner.
				referencedFiles.add(new GenericFile(f.name));
			}

			// "new" is compared case-sensitively, while "delete" and "edit" ignore case; any other
			// operation leaves the list unchanged. "edit" is handled the same way as "new".
			if (operation.equals("new")) {
				addGenericFiles(referencedFiles);
			} else if (operation.equalsIgnoreCase("delete")) {
				removeGenericFiles(referencedFiles);
			} else if (operation.equalsIgnoreCase("edit")) {
				addGenericFiles(referencedFiles);
			}
		}

		@Override
		public void requestFailed(AbstractResponse response) {
		}

		private void removeGenericFiles(ArrayList<GenericFile> files) {
			synchronized (GenericFileManager.this.files) {
				for (GenericFile file : files) {
					// indexOf uses the entry equality of name plus owner, and only the first match
					// is removed for each incoming entry.
					int index = GenericFileManager.this.files.indexOf(file);
					if (index >= 0)
						GenericFileManager.this.files.remove(index);
				}
			}
			fireModelObjectChanged();
		}

		private void addGenericFiles(ArrayList<GenericFile> files) {
			synchronized (GenericFileManager.this.files) {
				for (GenericFile file : files) {
					// A matching entry is replaced in place, which keeps its position, while an
					// unmatched entry is appended at the end.
					int index = GenericFileManager.this.files.indexOf(file);
					if (index >= 0)
						GenericFileManager.this.files.set(index, file);
					else
						GenericFileManager.this.files.add(file);
				}
			}
			fireModelObjectChanged();
		}

	}

}

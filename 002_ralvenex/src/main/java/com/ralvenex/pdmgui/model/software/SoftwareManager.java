/*
 * Keeps a client-side list of the server's software files and keeps it in step through the message
 * box. refresh sends a subscription request, and its reply triggers a full list read that refills
 * the list. Changes pushed later go to the listener registered in the constructor, which adds,
 * replaces or removes entries. Import and delete send server jobs and return a Transaction at
 * once; its status becomes DONE or ERROR when the reply or failure arrives. Changes to the list
 * happen under a lock on the list itself, and observers are notified afterwards through
 * fireModelObjectChanged.
 */
package com.ralvenex.pdmgui.model.software;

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
import com.ralvenex.pdmgui.remote.FileData;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.SubscriptionRequest;
import com.ralvenex.pdmgui.remote.filehandling.softwares.SoftwareDeleteRequest;
import com.ralvenex.pdmgui.remote.filehandling.softwares.SoftwareImportRequest;
import com.ralvenex.pdmgui.remote.filehandling.softwares.SoftwareListRequest;
import com.ralvenex.pdmgui.remote.filehandling.softwares.SoftwareListResponse;
import com.ralvenex.pdmgui.remote.filehandling.softwares.SoftwareSubscriptionResponse;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftwareManager extends PdmManager<Software>	implements PdmServerFileImporter
{
	/**
	 * Assigned only in the constructor and never replaced, so the same object can serve as the
	 * lock for every synchronized block.
	 */
	private ArrayList<Software> softwares;

	private LoginManager loginManager;

	private MessageBox messageBox;

	private static final Logger logger = Logger.getLogger(SoftwareManager.class.getName());
	
	

	/**
	 * Registering the push listener does not subscribe or load anything; refresh must still be
	 * called to get the initial list.
	 */
	public SoftwareManager(MessageBox messageBox, LoginManager manager) {
		this.loginManager = manager;
		this.messageBox = messageBox;
		softwares = new ArrayList<Software>();
		this.messageBox.addActivitySubscriber(ActivityConstants.SOFTWARE_SUBSCRIPTION, new SoftwareSubscriptionListener());
	}

	@Override
	public void clear() {
		synchronized (softwares) {
			softwares.clear();
		}
		// Observers are notified after the lock is released.
		this.fireModelObjectChanged();
	}

	@Override
	public void refresh() {
		subscribeForSoftware();
	}

	/**
	 * Every outgoing request carries the logged-in user name.
	 */
	private void setRequestHeaderInformation(AbstractRequest request) {
		request.setUserId(loginManager.getLoggedInUserName());
	}

	
	/**
	 * The transaction is returned right after begin(); the importer receives this manager as its
	 * PdmServerFileImporter and the shared transaction.
	 */
	public Transaction<Object> importSoftwares(File[] files) {
		Transaction<Object> transaction = new Transaction<Object>();
		new PdmSynchronousFileImporter(this, files, transaction).begin();
		return transaction;
	}

	@Override
	public Transaction<Object> importFile(File file) {
		return importSoftware(file);
	}
	
	public Transaction<Object> importSoftware(File file) {
		// A plain file import sends empty device type and versions with type UNKNOWN;
		// getSoftwaresForDevices treats such entries as matching any device and any requested
		// type.
		return importSoftware(new FileData(file), file.getName(), "", "", "", SoftwareType.UNKNOWN);
	}

	public Transaction<Object> importSoftware(FileData fileData, String filename, String deviceType, String softwareVersion, String parameterVersion, SoftwareType type) {
		final Transaction<Object> transaction = new Transaction<Object>();
		// Null or empty data fails at once with ERROR, and no request is sent.
		if (fileData == null || fileData.isEmpty()) {
			transaction.setStatus(Transaction.Status.ERROR);
			return transaction;
		}
		SoftwareImportRequest importRequest = new SoftwareImportRequest(fileData, filename, softwareVersion, parameterVersion, type);
		importRequest.setDeviceType(deviceType);
		setRequestHeaderInformation(importRequest);
		try {
			String description = Translator.translate(TranslationId.SERV_JOB_SOFTMAN_IMPORTING);
			description += " " + filename;
			// The job description is the translated prefix followed by a space and the file name.
			// The transaction stays in its initial status until one of the callbacks below runs.
			ServerJob job = new ServerJob(importRequest, description,
					new MessageListener() {
						public void newResponse(AbstractResponse imcResponse) {
							logger.fine("Software import response");
							transaction.setStatus(Transaction.Status.DONE);
						}

						public void requestFailed(AbstractResponse imcResponse) {
							logger.fine("Software import request failed");
							transaction.setStatus(Transaction.Status.ERROR);
						}
					});
			messageBox.sendRequest(job);
		} catch (IOException ex) {
			logger.log(Level.SEVERE, "Could not import software", ex);
			// A send failure is reported to the caller through the same transaction,
			// synchronously.
			transaction.setStatus(Transaction.Status.ERROR);
		}
		return transaction;
	}

	/**
	 * Returns a snapshot sorted by file name, so callers can keep it while the list changes. For
	 * example, entries "b.bin" and "a.bin" come back as a.bin, b.bin.
	 */
	public Software[] getItems() {
		if (softwares == null) {
			return new Software[0];
		}
		java.util.ArrayList<Software> copySoftwares = new java.util.ArrayList<Software>();
		copySoftwares.addAll(softwares);
		java.util.Collections.sort(copySoftwares,
				new java.util.Comparator<Software>() {
					public int compare(Software software1, Software software2) {
						return software1.filename.compareTo(software2.filename);
					}
				});
		return (Software[]) (Software[]) copySoftwares
				.toArray(new Software[copySoftwares.size()]);
	}
	

	/**
	 * Linear search under the lock that returns the first entry matching both device type and
	 * version exactly, or null.
	 */
	public Software getSoftware(String deviceType, String version) {
		synchronized (softwares) {
			Iterator<Software> iterator = softwares.iterator();
			while (iterator.hasNext()) {
				Software software = iterator.next();
				if (software.getDeviceType().equals(deviceType)
						&& software.getSoftwareVersion().equals(version)) {
					return software;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first entry whose file name matches exactly, or null if none does.
	 */
	public Software getSoftwareFilename(String filename) {
		synchronized (softwares) {
			Iterator<Software> iterator = softwares.iterator();
			while (iterator.hasNext()) {
				Software software = iterator.next();
				if (software.getFilename().equals(filename)) {
					return software;
				}
			}
		}
		return null;
	}

	/**
	 * The device types of all given devices are collected into a set first. An entry is kept if
	 * its device type is in that set or empty, and its type equals the requested type or is
	 * UNKNOWN. For example, with devices "A" and "B" and FIRMWARE requested: ("A", FIRMWARE) is
	 * kept, ("", UNKNOWN) is kept, ("", BOOT) is dropped and ("C", UNKNOWN) is dropped.
	 */
	public Software[] getSoftwaresForDevices(Device[] devices, SoftwareType type) {
		Set<String> usedDeviceTypes = new HashSet<String>();
		for (Device device : devices) {
			usedDeviceTypes.add(device.getDeviceType());
		}
		ArrayList<Software> list = new ArrayList<Software>();
		Software[] items = getItems();
		for (Software software : items) {
			if (usedDeviceTypes.contains(software.getDeviceType()) || software.getDeviceType().equals("")) {
				if (software.getSoftwareType().equals(type) || software.getSoftwareType().equals(SoftwareType.UNKNOWN)) {
					list.add(software);
				}
			}
		}
		return list.toArray(new Software[] {});
	}

	/**
	 * Unlike getSoftwaresForDevices, both values must match exactly, with no wildcard for an empty
	 * device type or UNKNOWN. The result keeps the file-name order from getItems.
	 */
	public Software[] getSoftwaresForDeviceType(String type, SoftwareType softwareType) {
		ArrayList<Software> list = new ArrayList<Software>();
		Software[] items = getItems();
		for (Software software : items) {
			if (software.getDeviceType().equals(type)) {
				if (software.getSoftwareType().equals(softwareType)) {
					list.add(software);
				}
			}
		}
		return (Software[]) (Software[]) list.toArray(new Software[list.size()]);
	}
	

	/**
	 * Delete a software
	 */
	public Transaction<Object> deleteSoftware(String filename) {
		// The server is told only the file name; the list itself changes only if a later push
		// reports the deletion.
		SoftwareDeleteRequest request = new SoftwareDeleteRequest();
		request.setFileName(filename);
		setRequestHeaderInformation(request);
		// The transaction follows the same DONE/ERROR pattern as an import.
		final Transaction<Object> transaction = new Transaction<Object>();
		try {
			String description = Translator.translate(TranslationId.SERV_JOB_SOFTMAN_DELETING);
			description += " " + filename;
			ServerJob job = new ServerJob(request, description, new MessageListener() {
				@Override
				public void newResponse(AbstractResponse imcResponse) {
					logger.fine("Software delete response");
					transaction.setStatus(Transaction.Status.DONE);
				}
				
				@Override
				public void requestFailed(AbstractResponse imcResponse) {
					logger.fine("Software delete request failed");
					transaction.setStatus(Transaction.Status.ERROR);
				}
			});
			messageBox.sendRequest(job);
		} catch (IOException ex) {
			logger.log(Level.SEVERE, "Could not delete software", ex);
			transaction.setStatus(Transaction.Status.ERROR);
		}
		return transaction;
	}


	/**
	 * A successful subscription reply triggers a full list read. A failed one is only logged, and
	 * the list is left unchanged.
	 */
	private void subscribeForSoftware() {
		SubscriptionRequest request = new SubscriptionRequest(ActivityConstants.SOFTWARE_SUBSCRIPTION);
		setRequestHeaderInformation(request);
		request.setRequestType("subscribe");
		try {
			logger.fine("Sending software subscription request");
			String desc = Translator.translate(TranslationId.SERV_JOB_SOFTMAN_SUBSCRIBING);
			ServerJob job = new ServerJob(request, desc,
					new MessageListener() {
						public void newResponse(AbstractResponse imcResponse) {
							logger.fine("Software subscription response received");
							readSoftwareList();
						}

						public void requestFailed(AbstractResponse imcResponse) {
							logger.severe("Software subscription failed");
						}
					});
			messageBox.sendRequest(job);
		} catch (IOException ex) {
			logger.log(Level.SEVERE, "Failed to send software subscription request", ex);
		}
	}

	/**
	 * Public, so it can also be called directly. Each successful reply replaces the entire list
	 * with the server's current contents.
	 */
	public void readSoftwareList() {
		SoftwareListRequest request = new SoftwareListRequest();
		setRequestHeaderInformation(request);
		try {
			String description = Translator.translate(TranslationId.SERV_JOB_SOFTMAN_READ_LIST);
			ServerJob job = new ServerJob(request, description,
					new MessageListener() {
						public void newResponse(AbstractResponse imcResponse) {
							logger.finest("Received response for software list");
							SoftwareListResponse softwareListResponse = (SoftwareListResponse) imcResponse;
							synchronized (softwares) {
								// Refilled in place while its lock is held, so every block locks
								// the same list.
								softwares.clear();
								for (SoftwareListResponse.Software software : softwareListResponse.getSoftwareList()) {
									// A type tag that is not one of the enum's tags gives a null
									// software type for that entry.
									softwares.add(new Software(
											software.deviceType,
											software.version,
											software.parameterVersion,
											software.filename,
											SoftwareType.getType(software.softwareType)));
								}
							}
							// Observers are notified only after the refill is complete and the
							// lock is released.
							fireModelObjectChanged();
						}

						public void requestFailed(AbstractResponse imcResponse) {
							logger.severe("Software list request failed");
						}
					});
			messageBox.sendRequest(job);
		} catch (IOException ex) {
			logger.log(Level.SEVERE, "Could not refresh software list", ex);
		}
	}

	/**
	 * Handles changes pushed for the software subscription and applies each as an incremental
	 * update rather than a full reload.
	 */
	private class SoftwareSubscriptionListener implements MessageListener {
		public void newResponse(AbstractResponse imcResponse) {
			SoftwareSubscriptionResponse person = (SoftwareSubscriptionResponse) imcResponse;
			String operation = person.getOperation();
			// A null or blank operation is ignored before the payload is read.
			if (operation == null || operation.trim().length() == 0) {
				return;
			}
			ArrayList<Software> list = new ArrayList<Software>();
			for (SoftwareListResponse.Software software : person.getSoftwareList()) {
				list.add(new Software(
						software.deviceType,
						software.version,
						software.parameterVersion,
						software.filename,
						SoftwareType.getType(software.softwareType)));
			}
			// "new" must match case exactly, while "delete" and "edit" ignore case. "edit" is
			// handled like "new", and any other operation changes nothing.
			if (operation.equals("new"))
				addSoftwares(list);
			else if (operation.equalsIgnoreCase("delete"))
				removeSoftwares(list);
			else if (operation.equalsIgnoreCase("edit"))
				addSoftwares(list);
		}

		/**
		 * Failed pushes are ignored.
		 */
		public void requestFailed(AbstractResponse imcResponse) {
		}

		private void removeSoftwares(ArrayList<Software> softwareList) {
			synchronized (softwares) {
				for (Software software : softwareList) {
					// indexOf relies on Software.equals, so the match is by file name, and only
					// the first occurrence is removed.
					int index = softwares.indexOf(software);
					if (index >= 0) {
						softwares.remove(index);
					}
				}
			}
			fireModelObjectChanged();
		}

		private void addSoftwares(ArrayList<Software> softwareList) {
			synchronized (softwares) {
				for (Software software : softwareList) {
					// An existing file name is replaced in place and keeps its position in the
					// list; a new file name is appended at the end.
					int index = softwares.indexOf(software);
					if (index >= 0) {
						softwares.set(index, software);
					} else {
						softwares.add(software);
					}
				}
			}
			fireModelObjectChanged();
		}

	}

}

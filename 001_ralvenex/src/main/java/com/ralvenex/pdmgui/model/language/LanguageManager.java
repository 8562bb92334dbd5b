/*
 * Keeps a local list of the server's language files in step with the server through the
 * MessageBox. The constructor registers a listener for pushed language notifications. refresh
 * sends a subscribe request, and its response triggers a full list read. After that, "new", "edit"
 * and "delete" notifications add, replace or remove single entries. Import and delete send server
 * jobs and return a Transaction whose status the job listener later sets to DONE or ERROR. Lookups
 * work on snapshots taken from getItems. The list response and notification handlers change the
 * list while holding its monitor, then fire fireModelObjectChanged. Every request carries the
 * logged-in user's name.
 */
package com.ralvenex.pdmgui.model.language;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.model.PdmServerFileImporter;
import com.ralvenex.pdmgui.model.PdmSynchronousFileImporter;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.SubscriptionRequest;
import com.ralvenex.pdmgui.remote.filehandling.languages.LanguageDeleteRequest;
import com.ralvenex.pdmgui.remote.filehandling.languages.LanguageImportRequest;
import com.ralvenex.pdmgui.remote.filehandling.languages.LanguageListRequest;
import com.ralvenex.pdmgui.remote.filehandling.languages.LanguageListResponse;
import com.ralvenex.pdmgui.remote.filehandling.languages.LanguageSubscriptionResponse;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LanguageManager extends PdmManager<Language> implements PdmServerFileImporter {

	private static final Logger logger = Logger.getLogger(LanguageManager.class.getName());
	private MessageBox messageBox;
	/**
	 * Shared list that the server's responses fill. The list-response handler and the subscription
	 * listener change it while synchronized on it, and readers copy it through getItems.
	 */
	private ArrayList<Language> languageFiles;
	private LoginManager loginManager;

	public LanguageManager(MessageBox messageBox, LoginManager loginManager) {
		this.messageBox = messageBox;
		this.loginManager = loginManager;

		languageFiles = new ArrayList<Language>();
		// Registering here means pushed notifications reach the list even before refresh has been
		// called.
		messageBox.addActivitySubscriber(ActivityConstants.LANGUAGE_SUBSCRIPTION, new LanguageSubscriptionListener());
	}

	@Override
	public void clear() {
		languageFiles.clear();
		fireModelObjectChanged();
	}

	@Override
	public void refresh() {
		// The list is not read directly here; it is filled only once the server answers the
		// subscribe request.
		subscribeForUpdates();
	}

	@Override
	public Language[] getItems() {
		synchronized (languageFiles) {
			return languageFiles.toArray(new Language[languageFiles.size()]);
		}
	}

	/**
	 * Compares names case-insensitively and returns the first match: "english" finds an entry
	 * named "English". Returns null when nothing matches.
	 */
	public Language getLanguage(String name) {
		for (Language l : getItems()) {
			if(l.getLanguage().equalsIgnoreCase(name))
				return l;
		}
		return null;
	}

	/**
	 * Exact, case-sensitive filename comparison; returns null when no entry has that filename.
	 */
	public Language getLanguageFromFilename(String filename) {
		for (Language language : getItems()) {
			if (language.getFilename().equals(filename))
				return language;
		}

		return null;
	}

	/**
	 * The break stops after the first matching device type, so each language is added at most
	 * once. The result is an empty array when nothing matches.
	 */
	public Language[] getLanguagesForDeviceType(String deviceType) {
		ArrayList<Language> matchingLanguages = new ArrayList<Language>();

		for (Language language : getItems()) {
			String[] deviceTypes = language.getDeviceTypes();
			for (String d : deviceTypes) {
				if (d.equals(deviceType)) {
					matchingLanguages.add(language);
					break;
				}
			}
		}

		return matchingLanguages.toArray(new Language[matchingLanguages.size()]);
	}

	@Override
	public Transaction<Object> importFile(File importFile) {
		return importLanguage(importFile);
	}
	
	/**
	 * The same Transaction is handed to the importer and returned, so the caller sees whatever
	 * status the importer sets on it.
	 */
	public Transaction<Object> importLanguages(File[] languages) {
		Transaction<Object> transaction = new Transaction<Object>();
		
		PdmSynchronousFileImporter importer = new PdmSynchronousFileImporter(this, languages, transaction);
		importer.begin();
		
		return transaction;
	}
	
	public Transaction<Object> importLanguage(File languageFile) {
		// The device type and language are passed as empty strings for plain file
		// imports.
		return importLanguage(Tools.readFile(languageFile), languageFile.getName(), "", "");
	}

	/**
	 * The raw bytes are converted to UTF-8 first. If that fails, an ERROR transaction is returned
	 * and nothing is sent. Otherwise the status stays unset until the job listener reports DONE or
	 * ERROR.
	 */
	public Transaction<Object> importLanguage(byte[] languageRaw, final String filename, String deviceType, String language) {
		final Transaction<Object> transaction = new Transaction<Object>();
		
		byte[] rawUtf8;
		try {
			rawUtf8 = Tools.convertDataToUtf8(languageRaw);
		} catch (IOException e1) {
			transaction.setStatus(Transaction.Status.ERROR);
			return transaction;
		}
		final LanguageImportRequest importRequest = new LanguageImportRequest(rawUtf8, filename, deviceType, language);
		setRequestHeaderInformation(importRequest);

		try {
			String translation = Translator.translate(TranslationId.SERV_JOB_LANGMAN_IMPORT_LANG);
			// The job label is the translated text followed by the language, which is an
			// empty string when called through importLanguage(File).
			ServerJob importJob = new ServerJob(importRequest, translation + " " + language, new MessageListener() {

				@Override
				public void newResponse(AbstractResponse response) {
					logger.fine("Language import response");
					transaction.setStatus(Transaction.Status.DONE);
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					logger.fine("Language import request failed");
					transaction.setStatus(Transaction.Status.ERROR);
				}

			});

			messageBox.sendRequest(importJob);

		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not import language", e);
			transaction.setStatus(Transaction.Status.ERROR);
		}
		
		return transaction;
	}

	/**
	 * Only asks the server to delete the file. The local list changes only when the matching
	 * "delete" notification arrives through the subscription listener.
	 */
	public Transaction<Object> deleteLanguage(String filename) {
		LanguageDeleteRequest deleteRequest = new LanguageDeleteRequest();
		deleteRequest.setFileName(filename);
		setRequestHeaderInformation(deleteRequest);

		final Transaction<Object> transaction = new Transaction<Object>();
		try {
			String translation = Translator.translate(TranslationId.SERV_JOB_LANGMAN_DEL_LANG);
			ServerJob deleteJob = new ServerJob(deleteRequest, translation + " " + filename, new MessageListener() {

				@Override
				public void newResponse(AbstractResponse response) {
					logger.fine("Language delete response");
					transaction.setStatus(Transaction.Status.DONE);
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					logger.fine("Language delete request failed");
					transaction.setStatus(Transaction.Status.ERROR);
				}

			});

			messageBox.sendRequest(deleteJob);

		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not delete language", e);
			transaction.setStatus(Transaction.Status.ERROR);
		}
		return transaction;
	}

	/**
	 * Failures here are only logged, so the list stays as it was until a later refresh succeeds.
	 */
	private void subscribeForUpdates() {
		SubscriptionRequest request = new SubscriptionRequest(ActivityConstants.LANGUAGE_SUBSCRIPTION);
		setRequestHeaderInformation(request);
		request.setRequestType("subscribe");

		try {
			logger.fine("Sending language subscription request");
			String translation = Translator.translate(TranslationId.SERV_JOB_LANGMAN_SUBSCRIBING);
			ServerJob job = new ServerJob(request, translation, new MessageListener() {
				@Override
				public void newResponse(AbstractResponse response) {
					logger.fine("Language subscription response received");
					// Each subscription acknowledgement triggers a full re-read of the language
					// list.
					readLangaugeList();
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					logger.severe("Language subscription failed");
				}
			});

			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Failed to send language subscription request", e);
		}
	}

	/**
	 * Replaces the whole local list with the server's list. A failed request is only logged and
	 * leaves the current entries untouched.
	 */
	public void readLangaugeList() {
		LanguageListRequest request = new LanguageListRequest();
		setRequestHeaderInformation(request);

		try {
			String translation = Translator.translate(TranslationId.SERV_JOB_LANGMAN_READ_LANGS);
			ServerJob job = new ServerJob(request, translation, new MessageListener() {

				@Override
				public void newResponse(AbstractResponse response) {
					logger.finest("Received response for language list");
					LanguageListResponse listResponse = (LanguageListResponse) response;

					synchronized (languageFiles) {
						// The list is refilled in place while holding its monitor, so every
						// synchronized block keeps locking the same object.
						languageFiles.clear();
						for (LanguageListResponse.Language language : listResponse.getLanguageList()) {
							languageFiles.add(new Language(language.language, language.deviceTypes, language.filename));
						}
					}

					fireModelObjectChanged();
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					logger.severe("Language list request failed");
				}

			});

			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not refresh language list", e);
		}
	}

	/**
	 * Every request sent from this manager is tagged with the current login name.
	 */
	private void setRequestHeaderInformation(AbstractRequest request) {
		request.setUserId(loginManager.getLoggedInUserName());
	}

	/**
	 * Applies single-entry changes pushed by the server, keyed by filename through
	 * Language.equals.
	 */
	private class LanguageSubscriptionListener implements MessageListener {
		@Override
		public void newResponse(AbstractResponse response) {
			LanguageSubscriptionResponse languageSubscriptionResponse = (LanguageSubscriptionResponse) response;

			String operation = languageSubscriptionResponse.getOperation();
			// A null or blank operation carries no change, so the notification is dropped before
			// any entries are built.
			if (operation == null || operation.trim().length() == 0) {
				// Ignore
				return;
			}

			ArrayList<Language> languages = new ArrayList<Language>();
			for (LanguageListResponse.Language l : languageSubscriptionResponse.getLanguageList()) {
				languages.add(new Language(l.language, l.deviceTypes, l.filename));
			}

			// "new" is compared case-sensitively, while "delete" and "edit" ignore case. "edit" is
			// handled like "new" (replace or append), and any other operation is ignored.
			if (operation.equals("new"))
				addLanguages(languages);
			else if (operation.equalsIgnoreCase("delete"))
				removeLanguages(languages);
			else if (operation.equalsIgnoreCase("edit"))
				addLanguages(languages);
		}

		/**
		 * Failed notifications are ignored; the list keeps its current state.
		 */
		@Override
		public void requestFailed(AbstractResponse response) {}

		private void removeLanguages(ArrayList<Language> languages) {
			synchronized (languageFiles) {
				for (Language language : languages) {
					// indexOf relies on filename equality. For example, a "delete" for "de.txt"
					// removes the local entry with that filename even if its language or device
					// types differ.
					int index = languageFiles.indexOf(language);
					if (index >= 0) {
						logger.finer("Removing language for devices: \"" + Arrays.toString(language.getDeviceTypes()) + "\", language: \"" + language.getLanguage() + "\", filename: \"" + language.getFilename() + "\"");
						languageFiles.remove(index);
					} else
						logger.warning("Language file not found: \"" + language.getFilename());
				}

			}

			// Fires even when no entry was found, so listeners may see a change event with an
			// unchanged list.
			fireModelObjectChanged();
		}

		private void addLanguages(ArrayList<Language> languages) {
			synchronized (languageFiles) {
				for (Language language : languages) {
					int index = languageFiles.indexOf(language);
					if (index >= 0) {
						logger.finer("Replacing language for devices: \"" + Arrays.toString(language.getDeviceTypes()) + "\", language: \"" + language.getLanguage() + "\", filename: \""
								+ language.getFilename() + "\"");
						// A known filename keeps its position in the list with the new data;
						// unknown filenames are appended at the end.
						languageFiles.set(index, language);
					} else {
						logger.finer("Adding language for devices: \"" + Arrays.toString(language.getDeviceTypes()) + "\", language: \"" + language.getLanguage() + "\", filename: \""
								+ language.getFilename() + "\"");
						languageFiles.add(language);
					}
				}
			}

			fireModelObjectChanged();
		}
	}
}

/*
 * Keeps a client-side list of device parameter definitions in step with a server and fetches,
 * caches, imports and deletes the definitions themselves. refresh sends a subscription request,
 * and its success reply triggers readDefinitionList, which replaces the whole list. After that,
 * DefinitionSubscriptionListener applies "new", "edit" and "delete" pushes to the same list. Full
 * definition data is requested per device type and version through getDefinitionFileData, kept in
 * definitionCache, and wrapped by the tree getters into their own Transaction objects. Every
 * server call is a ServerJob sent through the shared MessageBox, carrying the logged-in user name
 * and completing asynchronously through a MessageListener.
 */
package com.ralvenex.pdmgui.model.definitions;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.PdmServerFileImporter;
import com.ralvenex.pdmgui.model.PdmSynchronousFileImporter;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.model.parameters.CertificateTreeBranch;
import com.ralvenex.pdmgui.model.parameters.ContactsTreeBranch;
import com.ralvenex.pdmgui.model.parameters.Parameter;
import com.ralvenex.pdmgui.model.parameters.ParameterTreeBranch;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;
import com.ralvenex.pdmgui.model.parameters.v2.CallNumberFormat;
import com.ralvenex.pdmgui.model.parameters.v2.DeviceCapabilities;
import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.SubscriptionRequest;
import com.ralvenex.pdmgui.remote.filehandling.definitions.DefinitionDeleteRequest;
import com.ralvenex.pdmgui.remote.filehandling.definitions.DefinitionGetRequest;
import com.ralvenex.pdmgui.remote.filehandling.definitions.DefinitionGetResponse;
import com.ralvenex.pdmgui.remote.filehandling.definitions.DefinitionImportRequest;
import com.ralvenex.pdmgui.remote.filehandling.definitions.DefinitionListRequest;
import com.ralvenex.pdmgui.remote.filehandling.definitions.DefinitionListResponse;
import com.ralvenex.pdmgui.remote.filehandling.definitions.DefinitionSubscriptionResponse;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Acts as a PdmManager over DefinitionFile items and as the PdmServerFileImporter used by
 * importDefinitions. Listeners learn of list changes through fireModelObjectChanged, and of import
 * outcomes through the file and status code passed as property and event.
 */
public class DefinitionManager extends PdmManager<DefinitionFile> implements
		PdmServerFileImporter {

	private static final Logger logger = Logger.getLogger(DefinitionManager.class.getName());

	/**
	 * Holds only numeric status constants for import handling.
	 */
	public static final class StatusConstants {
		/**
		 * File exists but is updated with some changes
		 */
		public static final int REVISION_UPDATED = 250;
		/**
		 * Newer file already imported, ignoring this file
		 */
		public static final int NEWER_FILE_ALREADY_IMPORTED = 251;
		/**
		 * File exists
		 */
		public static final int FILE_EXISTS = 450;
	}

	/**
	 * Sentinel passed as both property and event when a fetched list turns out empty, so listeners
	 * can tell that case apart from a plain change by comparing identity.
	 */
	public static final Object NO_DEFINITIONS_EXISTS = new Object();

	/**
	 * Translated once, when the class is initialised, and reused as the job title for every
	 * definition fetch.
	 */
	public static final String SERV_JOB_READ_DEF = Translator.translate(TranslationId.SERV_JOB_DEFMAN_READ_DEF);

	private final MessageBox messageBox;

	private final LoginManager loginManager;

	/**
	 * The list of known definitions, with no defined order. readDefinitionList replaces it
	 * wholesale and the subscription listener patches it, both while holding this list's own
	 * monitor.
	 */
	private final List<DefinitionFile> definitionFiles;
	/**
	 * Cache of parsed definition data, keyed by device type and parameter version. It is filled by
	 * fetches and imports and emptied by clear, clearCache and the config listener.
	 */
	private final DefinitionCache definitionCache;

	public DefinitionManager(MessageBox messageBox, LoginManager loginManager) {
		this.messageBox = messageBox;
		this.loginManager = loginManager;
		definitionFiles = new ArrayList<DefinitionFile>();
		definitionCache = new DefinitionCache();

		// Registers for server pushes on the definition activity. These pushes are only handled
		// while the subscription sent by refresh is in effect.
		messageBox.addActivitySubscriber(ActivityConstants.DEFINITION_SUBSCRIPTION, new DefinitionSubscriptionListener());
		Config.addPropertyListener(new ModelObjectListener() {
			public void modelObjectChanged(ModelObject model,
					Object property, Object event) {
				// Cached definition data is discarded when this setting changes, so the next
				// lookup parses a fresh copy from the server.
				if (property == SystemSetting.EDIT_INIT_FROM_CALL_NO) {
					definitionCache.clear();
				}
			}
		});
	}

	/**
	 * Builds the value map for a template by walking the whole tree and keeping only parameters
	 * marked for template inclusion. If currentParameters has the symbolic name, its value is
	 * used, even when that value is null; otherwise the parameter's default is used. For example,
	 * with included parameters A (default "1") and B (default "2") and currentParameters {A="9",
	 * C="x"}, the result is {A="9", B="2"}. C is dropped because it is not an included parameter
	 * of the tree.
	 */
	public static Map<String, String> mergeParametersForTemplate(
			ParameterTreeBranch parameterTree, Map<String, String> currentParameters) {
		Map<String, String> parameterValues = new HashMap<String, String>();
		for (Parameter param : flattenDefinitionTree(parameterTree)) {
			if (!param.isIncludeInTemplate())
				continue;
			if (currentParameters.containsKey(param.getSymbolicName())) {
				parameterValues.put(param.getSymbolicName(), 
						currentParameters.get(param.getSymbolicName()));
			} else {
				parameterValues.put(param.getSymbolicName(), param.getDefaultValue());
			}
		}
		return parameterValues;
	}

	/**
	 * Creates a flat list of all parameters in the tree and its sub-branches.
	 * @param parameterTree Tree
	 * @return List of parameters
	 */
	public static List<Parameter> flattenDefinitionTree(ParameterTreeBranch parameterTree) {
		// The recursion is depth first, and the parameters of each sub-branch come before the
		// branch's own parameters. For a root holding parameter P and a sub-branch holding Q, the
		// result is [Q, P].
		List<Parameter> parameterList = new ArrayList<Parameter>();

		for (ParameterTreeBranch subBranch : parameterTree.getBranches()) {
			parameterList.addAll(flattenDefinitionTree(subBranch));
		}

		for (Parameter parameter : parameterTree.getParameters()) {
			parameterList.add(parameter);
		}

		return parameterList;
	}

	/**
	 * The filter runs over getItems, so the returned targets come out sorted by filename.
	 */
	public synchronized DefinitionFile[] getPossibleUpgradeTargets(String deviceType, String parameterVersion) {
		List<DefinitionFile> definitions = new ArrayList<DefinitionFile>();
		for (DefinitionFile definitionFile : getItems()) {
			if (definitionFile.canBeUpgradedFrom(deviceType, parameterVersion)) {
				definitions.add(definitionFile);
			}
		}

		return definitions.toArray(new DefinitionFile[definitions.size()]);
	}

	/**
	 * Copies the list under its own monitor and then sorts the copy by filename. Callers get a
	 * fresh array, and later list changes do not affect it.
	 */
	public synchronized DefinitionFile[] getItems() {
		ArrayList<DefinitionFile> list = new ArrayList<DefinitionFile>();
		synchronized (definitionFiles) {
			list.addAll(definitionFiles);
		}
		Collections.sort(list, new Comparator<DefinitionFile>() {
			public int compare(DefinitionFile o1, DefinitionFile o2) {
				return o1.getFilename().compareTo(o2.getFilename());
			}
		});
		return list.toArray(new DefinitionFile[list.size()]);
	}

	/**
	 * Duplicates collapse through the set, and the returned array has no defined order.
	 */
	public synchronized String[] getDeviceTypes() {
		Set<String> deviceTypes = new HashSet<String>();
		for (DefinitionFile def : definitionFiles) {
			deviceTypes.add(def.getDeviceType());
		}
		return deviceTypes.toArray(new String[deviceTypes.size()]);
	}

	/**
	 * Versions are deduplicated and then sorted as plain strings, so "1.10" sorts before "1.9".
	 */
	public synchronized String[] getVersionsForDevice(String deviceType) {
		Set<String> versions = new HashSet<String>();
		for (DefinitionFile def : definitionFiles) {
			if (def.getDeviceType().equals(deviceType)) {
				versions.add(def.getParameterVersion());
			}
		}
		ArrayList<String> versionList = new ArrayList<String>();
		versionList.addAll(versions);
		Collections.sort(versionList);
		return versionList.toArray(new String[versionList.size()]);
	}

	/**
	 * Starts the chain subscribe, then read the list. The list is not requested directly here but
	 * only after the subscription reply arrives.
	 */
	public void refresh() {
		subscribeForDefinitions();
	}

	private void subscribeForDefinitions() {
		SubscriptionRequest request = new SubscriptionRequest(ActivityConstants.DEFINITION_SUBSCRIPTION);
		setRequestHeaderInformation(request);
		request.setRequestType("subscribe");
		try {
			logger.fine("Sending definition subscription request");
			String title = Translator.translate(TranslationId.SERV_JOB_DEFMAN_SUBSCRIBING);
			ServerJob job = new ServerJob(request, title, new MessageListener() {
				public void newResponse(AbstractResponse response) {
					logger.fine("Definition subscription response received");
					// The list is read only after the subscription succeeds. A failed subscription
					// is only logged and leaves the current list as it is.
					DefinitionManager.this.readDefinitionList();
				}

				public void requestFailed(AbstractResponse response) {
					logger.severe("Definition subscription failed");
				}
			});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Failed to send definition subscription request", e);
		}
	}

	/**
	 * Empties both the list and the cache, then notifies listeners with a plain change.
	 */
	@Override
	public void clear() {
		synchronized (this) {
			definitionFiles.clear();
			definitionCache.clear();
			fireModelObjectChanged();
		}
	}

	public void clearCache() {
		synchronized (definitionCache) {
			definitionCache.clear();
		}
	}

	/**
	 * Asks the server for all definitions and, when the reply arrives, rebuilds definitionFiles
	 * from it.
	 */
	private void readDefinitionList() {
		final DefinitionListRequest request = new DefinitionListRequest();
		setRequestHeaderInformation(request);
		try {
			String title = Translator.translate(TranslationId.SERV_JOB_DEFMAN_READ_DEF_LIST);
			ServerJob job = new ServerJob(request, title, new MessageListener() {
				public void newResponse(AbstractResponse response) {
					logger.finest("Received response for definition list");
					DefinitionListResponse defListResponse = (DefinitionListResponse) response;
					synchronized (definitionFiles) {
						// The list is cleared and refilled inside one synchronized block, so code
						// that locks the list never sees it half rebuilt.
						definitionFiles.clear();
						for (DefinitionListResponse.Definition def : defListResponse.getDefinitionList()) {
							DeviceCapabilities capabilities = null;
							capabilities = new DeviceCapabilities(def.capabilities);
							LicenseOption[] licenseOptions = parseLicenseOptions(def.licenseOptions);
							// The version string joins the reply's parameterVersion and version
							// fields with a dot. For example, "3" and "2" give ParameterVersion
							// "3.2". The call number format is copied field by field from the
							// reply's callIdFormat.
							DefinitionFile definitionFile =
								new DefinitionFile(new DeviceInformation(def.deviceType, def.product,
										def.variant, DeviceIdFormat.parse(def.deviceIdFormat)),
										new ParameterVersion(def.parameterVersion + "." + def.version),
										new CallNumberFormat(def.callIdFormat.minValue,
												def.callIdFormat.maxValue, def.callIdFormat.prefixDataType,
												def.callIdFormat.prefixMinValue, def.callIdFormat.prefixMaxValue,
												def.callIdFormat.bodyDataType, def.callIdFormat.bodyMinValue,
												def.callIdFormat.bodyMaxValue),
												capabilities,
												def.filename,
												licenseOptions);
							definitionFiles.add(definitionFile);
						}
					}
					// An empty reply fires the NO_DEFINITIONS_EXISTS sentinel; any other reply
					// fires a plain change.
					if (definitionFiles.size() == 0) {
						fireModelObjectChanged(NO_DEFINITIONS_EXISTS, NO_DEFINITIONS_EXISTS);
					} else {
						fireModelObjectChanged();
					}
				}

				// On failure the existing list is kept and no listener is notified.
				public void requestFailed(AbstractResponse response) {
					logger.severe("Definition list request failed");
				}
			});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not refresh definition list", e);
		}
	}

	/**
	 * The version string is wrapped in a ParameterVersion, so the key compares on that parsed form
	 * rather than on the raw string.
	 */
	private static ParameterDefinitionKey getCacheKey(String deviceType, String deviceParameterVersion) {
		return new ParameterDefinitionKey(deviceType, new ParameterVersion(deviceParameterVersion));
	}

	/**
	 * Gets the contact parameter tree for the specified parameter definition
	 * @param deviceType Device type string
	 * @param deviceParameterVersion Device parameter version string
	 * @return The contact parameter tree
	 */
	public Transaction<ContactsTreeBranch> getContactParamDefinition(String deviceType, String deviceParameterVersion) {
		// The result is fetched from the cache or the server through getDefinitionFileData, and
		// only the contact tree is passed on to the caller's transaction.
		final Transaction<DefinitionFileData> definitionTransaction = getDefinitionFileData(deviceType, deviceParameterVersion);
		final Transaction<ContactsTreeBranch> contactTreeTransaction = new Transaction<ContactsTreeBranch>();
		definitionTransaction.addListener(new ModelObjectListener() {
			public void modelObjectChanged(ModelObject model, Object property, Object event) {
				switch (definitionTransaction.getStatus()) {
				case DONE:
					// DONE falls through to the ERROR and TIMEOUT cases on purpose. The data is
					// set first and the status second, so anything listening for the status finds
					// the tree already in place. Any other status is ignored.
					contactTreeTransaction.setData(definitionTransaction.getData().getContactTree());
				case ERROR:
				case TIMEOUT:
					contactTreeTransaction.setStatus(definitionTransaction.getStatus());
					break;
				default:
					break;
				};
			}
		});
		return contactTreeTransaction;
	}

	/**
	 * Gets the certificate parameter tree for the specified parameter definition
	 * @param deviceType Device type
	 * @param deviceParameterVersion Device parameter version
	 * @return The certificate parameter tree
	 */
	public Transaction<CertificateTreeBranch> getCertificateDefinition(String deviceType, String deviceParameterVersion) {
		final Transaction<CertificateTreeBranch> certTreeTransaction = new Transaction<CertificateTreeBranch>();
		// Works like getContactParamDefinition, but hands on the certificate tree.
		final Transaction<DefinitionFileData> definitionTransaction = getDefinitionFileData(deviceType, deviceParameterVersion);
		definitionTransaction.addListener(new ModelObjectListener() {
			public void modelObjectChanged(ModelObject model,
					Object property, Object event) {
				switch (definitionTransaction.getStatus()) {
				case DONE:
					// This case falls through to copy the DONE status after the data is set, as in
					// the contact case.
					certTreeTransaction.setData(definitionTransaction.getData().getCertificateTree());
				case ERROR:
				case TIMEOUT:
					certTreeTransaction.setStatus(definitionTransaction.getStatus());
					break;
				default:
					break;
				}
			}
		});
		return certTreeTransaction;
	}

	/**
	 * Gets the parameter tree for the specified device type
	 * @param deviceType Device type
	 * @param deviceParameterVersion Device parameter version
	 * @return Parameter tree
	 */
	public Transaction<ParameterTreeBranch> getParameterDefinition(String deviceType, String deviceParameterVersion) {
		// Works like getContactParamDefinition, but hands on the main parameter tree.
		final Transaction<DefinitionFileData> definitionTransaction = getDefinitionFileData(deviceType, deviceParameterVersion);
		final Transaction<ParameterTreeBranch> paramTreeTransaction = new Transaction<ParameterTreeBranch>();
		definitionTransaction.addListener(new ModelObjectListener() {
			public void modelObjectChanged(ModelObject model, Object property, Object event) {
				switch (definitionTransaction.getStatus()) {
				case DONE:
					// The data is set before the status by falling through to the shared status
					// copy.
					paramTreeTransaction.setData(definitionTransaction.getData().getParameterTree());
				case ERROR:
				case TIMEOUT:
					paramTreeTransaction.setStatus(definitionTransaction.getStatus());
					break;
				default:
					break;
				};
			}
		});
		return paramTreeTransaction;
	}

	/**
	 * Gets a copy of the DefinitionFileData object
	 * @param deviceType Device type string
	 * @param deviceParameterVersion Device version string
	 * @return Definition file data object
	 */
	public Transaction<DefinitionFileData> getDefinitionFileData(String deviceType, String deviceParameterVersion) {

		// Checks the cache first. On a hit, the result is a transaction that is already DONE,
		// built before the caller can attach any listener. On a miss, a DefinitionGetRequest is
		// sent and the transaction completes when the reply arrives.
		final ParameterDefinitionKey cacheKey = getCacheKey(deviceType, deviceParameterVersion);
		// Only the cache lookup is locked. The request below is built and sent outside the lock,
		// so two callers missing at the same time both send a request.
		synchronized (this) {
			if (definitionCache.contains(cacheKey)) {
				logger.info("Found parameter definition for parameters in cache. Returning copy for: " + deviceType + ", " + deviceParameterVersion);
				final Transaction<DefinitionFileData> cachedTransaction = new Transaction<DefinitionFileData>();
				cachedTransaction.setData(definitionCache.getDefinitionFileData(cacheKey));
				cachedTransaction.setStatus(Transaction.Status.DONE);
				return cachedTransaction;
			}
		}
		
		final DefinitionGetRequest request = new DefinitionGetRequest();
		setRequestHeaderInformation(request);
		request.setDeviceType(deviceType);
		request.setParameterVersion(deviceParameterVersion);
		final Transaction<DefinitionFileData> transaction = new Transaction<DefinitionFileData>();
		try {
			String title = SERV_JOB_READ_DEF;
			ServerJob job = new ServerJob(request, title, new MessageListener() {
				public void newResponse(AbstractResponse response) {
					logger.finest("Received response for definition");
					DefinitionGetResponse definitionResponse = (DefinitionGetResponse) response;
					DefinitionFileParser definitionFileParser = new DefinitionFileParser(definitionResponse.getParameterDef(),
							loginManager);
					// The cache receives the value returned by Tools.deepCopy, while the caller
					// receives the parser's own instance, so the caller's changes do not reach the
					// cached entry.
					definitionCache.updateCache(Tools.deepCopy(definitionFileParser.getDefinitionFileData()));
					transaction.setData(definitionFileParser.getDefinitionFileData());
					transaction.setStatus(Transaction.Status.DONE);
				}

				public void requestFailed(AbstractResponse response) {
					// A failed fetch leaves the cache unchanged and completes the transaction with
					// ERROR.
					transaction.setStatus(Transaction.Status.ERROR);
					logger.fine("Definition request failed");
				}
			});
			messageBox.sendRequest(job);
		} catch (IOException ioe) {
			logger.log(Level.SEVERE, "Could not refresh definition", ioe);
			// If sending fails, the transaction is already in ERROR when it is returned.
			transaction.setStatus(Transaction.Status.ERROR);
		}
		return transaction;
	}

	public Transaction<Object> importDefinitions(File[] definitions) {
		Transaction<Object> transaction = new Transaction<Object>();
		// This manager is passed as the importer, together with the files and the one transaction
		// the caller gets back.
		new PdmSynchronousFileImporter(this, definitions, transaction).begin();
		return transaction;
	}

	public Transaction<Object> removeDefinition(String deviceType, String deviceParameterVersion) {
		// The cache entry is dropped before the request is sent, and it stays dropped whatever the
		// server answers. The list itself is not changed here; it changes only through
		// readDefinitionList or a subscription "delete" push.
		removeDefinitionFromCache(deviceType, deviceParameterVersion);
		DefinitionDeleteRequest request = new DefinitionDeleteRequest();
		request.setDeviceType(deviceType);
		request.setParameterVersion(deviceParameterVersion);
		setRequestHeaderInformation(request);
		final Transaction<Object> transaction = new Transaction<Object>();
		try {
			String title = Translator.translate(TranslationId.SERV_JOB_DEFMAN_DEL_DEF);
			// The job title adds the device type and version, so several deletes can be told
			// apart.
			ServerJob job = new ServerJob(request, title + " " + deviceType + ", " + deviceParameterVersion, new MessageListener() {
				public void newResponse(AbstractResponse response) {
					logger.fine("Definition delete response");
					transaction.setStatus(Transaction.Status.DONE);
				}

				public void requestFailed(AbstractResponse response) {
					logger.fine("Definition delete request failed");
					transaction.setStatus(Transaction.Status.ERROR);
				}
			});
			messageBox.sendRequest(job);
		} catch (IOException ioe) {
			logger.log(Level.SEVERE, "Could not delete definition file", ioe);
			transaction.setStatus(Transaction.Status.ERROR);
		}
		return transaction;
	}

	private void removeDefinitionFromCache(String deviceType, String deviceParameterVersion) {
		ParameterDefinitionKey cacheKey = getCacheKey(deviceType, deviceParameterVersion);
		definitionCache.removeDefinitionFromCache(cacheKey);
	}

	/**
	 * Each request sent by this manager carries the name of the currently logged-in user as its
	 * user id.
	 */
	private void setRequestHeaderInformation(AbstractRequest request) {
		request.setUserId(loginManager.getLoggedInUserName());
	}

	/**
	 * The PdmServerFileImporter entry point, which forwards to importDefinition.
	 */
	public Transaction<Object> importFile(File definition) {
		return importDefinition(definition);
	}

	public Transaction<Object> importDefinition(File definition) {
		return importDefinition(Tools.readFile(definition), definition.getName());
	}

	/**
	 * Parses the file locally before sending it. An IllegalArgumentException from the parser ends
	 * the import at once with ERROR, and no request is sent.
	 */
	public Transaction<Object> importDefinition(byte[] definition, String filename) {
		final Transaction<Object> transaction = new Transaction<Object>();
		final DefinitionFileParser definitionFileParser;
		try {
			definitionFileParser = new DefinitionFileParser(definition, loginManager);
		} catch (IllegalArgumentException iae) {
			logger.severe("Unable to parse parameter file");
			transaction.setStatus(Transaction.Status.ERROR);
			return transaction;
		}

		// The parsed data goes into the cache before the server has accepted the file. The
		// requestFailed branch below removes it again for most failures.
		definitionCache.updateCache(definitionFileParser.getDefinitionFileData());

		DefinitionImportRequest request = new DefinitionImportRequest(definition, filename);
		setRequestHeaderInformation(request);
		try {
			String title = Translator.translate(TranslationId.SERV_JOB_DEFMAN_IMPORT_DEF);
			ServerJob job = new ServerJob(request, title + " " + filename, new MessageListener() {
				public void newResponse(AbstractResponse response) {
					logger.fine("Definition import response");
					// Any status other than 200 still counts as a finished import. Listeners
					// receive the list entry that matches the file's device type and short
					// version, which is null if the list has none, with the numeric status as the
					// event.
					if (response.getStatus() != 200) {
						// Report the non-OK import status together with the existing definition
						String deviceType = definitionFileParser.getDeviceType();
						String parameterVersion = definitionFileParser.getParameterVersion().getShortVersion();
						DefinitionFile existingParameterFile = getDefinition(deviceType, parameterVersion);
						fireModelObjectChanged(existingParameterFile, new Integer(response.getStatus()));
					}
					transaction.setStatus(Transaction.Status.DONE);
				}

				public void requestFailed(AbstractResponse response) {
					logger.fine("Definition import request failed");
					// A failure reply with status 400 only sets ERROR and leaves the cached entry
					// in place. Any other failure status removes the cache entry and fires a
					// DefinitionFile built from the parsed type, version and filename, with the
					// status code as the event. The transaction then ends as DONE, not ERROR.
					if (response.getStatus() != 400) {
						// Any failure other than 400 is reported as a status and the transaction still completes
						String deviceType = definitionFileParser.getDeviceType();
						String parameterVersion = definitionFileParser.getParameterVersion().getShortVersion();
						definitionCache.removeDefinitionFromCache(definitionFileParser.getParameterDefinitionKey());
						DefinitionFile definitionFile = new DefinitionFile(deviceType, "0", parameterVersion, filename);
						fireModelObjectChanged(definitionFile, new Integer(response.getStatus()));
						transaction.setStatus(Transaction.Status.DONE);
					} else {
						transaction.setStatus(Transaction.Status.ERROR);
					}
				}
			});
			messageBox.sendRequest(job);
		} catch (IOException ioe) {
			logger.log(Level.SEVERE, "Could not import definition", ioe);
			transaction.setStatus(Transaction.Status.ERROR);
		}
		return transaction;
	}

	public boolean hasDefinition(String deviceType, String parameterVersion) {
		return (getDefinition(deviceType, parameterVersion) != null);
	}

	/**
	 * Returns as soon as any listed definition reports itself compatible; the outcome depends only
	 * on DefinitionFile.isCompatibleWith.
	 */
	public boolean hasCompatibleDefinition(String deviceType, String parameterVersion) {
		synchronized (definitionFiles) {
			for (DefinitionFile definition : definitionFiles) {
				if (definition.isCompatibleWith(deviceType, parameterVersion)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Collects every compatible definition and returns the one with the highest minor version, or
	 * null if none is compatible.
	 */
	public DefinitionFile getCompatibleDefinition(String deviceType, String parameterVersion) {
		List<DefinitionFile> compatibleDefinitionFiles = new ArrayList<DefinitionFile>();
		synchronized (definitionFiles) {
			for (DefinitionFile definition : definitionFiles) {
				if (definition.isCompatibleWith(deviceType, parameterVersion)) {
					compatibleDefinitionFiles.add(definition);
				}
			}
		}
		if (compatibleDefinitionFiles.size() == 0) {
			return null;
		}

		Collections.sort(compatibleDefinitionFiles, new Comparator<DefinitionFile>() {
			public int compare(DefinitionFile o1, DefinitionFile o2) {
				ParameterVersion pv1 = new ParameterVersion(o1.getParameterVersion());
				ParameterVersion pv2 = new ParameterVersion(o2.getParameterVersion());

				// Simply return the most updated parameter definition
				return (pv1.getMinor() < pv2.getMinor()) ? 1 : ((pv1.getMinor() == pv2.getMinor()) ? 0 : -1);
			}
		});

		return compatibleDefinitionFiles.get(0);
	}

	public DefinitionFile getDefinition(String deviceType, String parameterVersion) {
		// These lookups lock definitionFiles, as getItems does, whereas clear locks only this. The two locks
		// do not exclude each other.
		synchronized (definitionFiles) {
			for (DefinitionFile definition : definitionFiles) {
				// The requested version is reduced to its short form before the comparison,
				// because the stored value is compared as that short string.
				if (definition.getDeviceType().equals(deviceType) &&
						definition.getParameterVersion().equals(new ParameterVersion(parameterVersion).getShortVersion())) {
					return definition;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first definition whose filename is an exact, case-sensitive match, or null.
	 */
	public DefinitionFile getDefinition(String filename) {
		synchronized (definitionFiles) {
			for (DefinitionFile definition : definitionFiles) {
				if (definition.getFilename().equals(filename)) {
					return definition;
				}
			}
		}
		return null;
	}

	/**
	 * Creates one LicenseOption per map entry, in the map's key iteration order. An empty map
	 * gives an empty array.
	 */
	private LicenseOption[] parseLicenseOptions(Map<String, String> licenseOptions) {
		LicenseOption[] licOptions = new LicenseOption[licenseOptions.size()];
		int i = 0;
		for (String licenseKey : licenseOptions.keySet()) {
			licOptions[i++] = new LicenseOption(licenseKey, licenseOptions.get(licenseKey));
		}
		return licOptions;
	}

	/**
	 * Handles definition pushes from the server. Each push is turned into DefinitionFile objects
	 * the same way readDefinitionList does, and then merged into or removed from the shared list.
	 */
	private class DefinitionSubscriptionListener implements MessageListener {

		public void newResponse(AbstractResponse response) {
			DefinitionSubscriptionResponse subscriptionResponse = (DefinitionSubscriptionResponse) response;
			String operation = subscriptionResponse.getOperation();
			// A push with no operation, or only whitespace, is dropped before any definition is
			// built.
			if (operation == null || operation.trim().length() == 0) {
				return;
			}

			ArrayList<DefinitionFile> modifiedDefinitionFiles = new ArrayList<DefinitionFile>();
			for (DefinitionListResponse.Definition def : subscriptionResponse.getDefinitionList()) {
				DeviceCapabilities capabilities = null;
				capabilities = new DeviceCapabilities(def.capabilities);
				LicenseOption[] licenseOptions = parseLicenseOptions(def.licenseOptions);
				DefinitionFile definitionFile =
						new DefinitionFile(new DeviceInformation(def.deviceType, def.product,
								def.variant, DeviceIdFormat.parse(def.deviceIdFormat)),
								new ParameterVersion(def.parameterVersion + "." + def.version),
								new CallNumberFormat(def.callIdFormat.minValue,
										def.callIdFormat.maxValue, def.callIdFormat.prefixDataType,
										def.callIdFormat.prefixMinValue, def.callIdFormat.prefixMaxValue,
										def.callIdFormat.bodyDataType, def.callIdFormat.bodyMinValue,
										def.callIdFormat.bodyMaxValue),
										capabilities,
										def.filename,
										licenseOptions);
				modifiedDefinitionFiles.add(definitionFile);
			}

			// "new" matches case-sensitively, while "delete" and "edit" ignore case. "edit" is
			// handled exactly like "new", as an add or replace. For any other operation the built
			// definitions are discarded and no listener is notified.
			if (operation.equals("new")) {
				addDefinitions(modifiedDefinitionFiles);
			} else if (operation.equalsIgnoreCase("delete")) {
				removeDefinitions(modifiedDefinitionFiles);
			} else if (operation.equalsIgnoreCase("edit")) {
				addDefinitions(modifiedDefinitionFiles);
			}
		}

		public void requestFailed(AbstractResponse response) {}

		/**
		 * Matching uses indexOf and so relies on DefinitionFile.equals. A definition that is not
		 * found is logged and skipped, and listeners are notified even when nothing was removed.
		 */
		private void removeDefinitions(ArrayList<DefinitionFile> modifiedDefinitionFiles) {
			synchronized (definitionFiles) {
				for (DefinitionFile definitionFile : modifiedDefinitionFiles) {
					int index = definitionFiles.indexOf(definitionFile);
					if (index >= 0) {
						logger.finer("Removing definition: " + definitionFile.getDeviceType() + ", " + definitionFile.getParameterVersion());
						definitionFiles.remove(index);
					} else {
						logger.warning("Definition file not found: " + definitionFile.getDeviceType() + ", " + definitionFile.getParameterVersion());
					}
				}
			}
			fireModelObjectChanged();
		}

		/**
		 * A definition that is already present, by DefinitionFile.equals, is replaced in place and
		 * keeps its position. A new one is appended, so a repeated "new" push does not create a
		 * duplicate entry.
		 */
		private void addDefinitions(ArrayList<DefinitionFile> modifiedDefinitionFiles) {
			synchronized (definitionFiles) {
				for (DefinitionFile definitionFile : modifiedDefinitionFiles) {
					int index = definitionFiles.indexOf(definitionFile);
					if (index >= 0) {
						logger.finer("Replacing definition: " + definitionFile.getDeviceType() + ", " + definitionFile.getParameterVersion());
						definitionFiles.set(index, definitionFile);
					} else {
						logger.finer("Adding definition: " + definitionFile.getDeviceType() + ", " + definitionFile.getParameterVersion());
						definitionFiles.add(definitionFile);
					}
				}
			}
			fireModelObjectChanged();
		}

	}

}

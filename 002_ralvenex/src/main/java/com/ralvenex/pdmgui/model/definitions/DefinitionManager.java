/*
 * Keeps the client's copy of the server's definition-file list and fetches, caches, imports,
 * deletes and exports definitions. The list is rebuilt from a full list read and then patched by
 * subscription pushes, and every access to it holds this manager's monitor. Per-version definition
 * data is parsed on demand and kept in a cache of deep copies. Server calls run as ServerJobs
 * whose listeners set the status of a Transaction returned at once, and derived Transactions are
 * chained to those statuses by listeners. refresh must run for the list to fill: it subscribes
 * first and reads the list only after the subscription is answered.
 */
package com.ralvenex.pdmgui.model.definitions;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.MultipleTransactionListener;
import com.ralvenex.pdmgui.model.Pair;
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
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability;
import com.ralvenex.pdmgui.model.parameters.v2.DeviceCapabilities;
import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.CompatibleTypesRequest;
import com.ralvenex.pdmgui.remote.CompatibleTypesResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.SubscriptionRequest;
import com.ralvenex.pdmgui.remote.filehandling.definitions.DefinitionDeleteRequest;
import com.ralvenex.pdmgui.remote.filehandling.definitions.DefinitionGetRequest;
import com.ralvenex.pdmgui.remote.filehandling.definitions.DefinitionImportRequest;
import com.ralvenex.pdmgui.remote.filehandling.definitions.DefinitionListRequest;
import com.ralvenex.pdmgui.remote.filehandling.definitions.DefinitionListResponse;
import com.ralvenex.pdmgui.remote.filehandling.definitions.DefinitionMinimumGetRequest;
import com.ralvenex.pdmgui.remote.filehandling.definitions.DefinitionMinimumGetResponse;
import com.ralvenex.pdmgui.remote.filehandling.definitions.DefinitionSubscriptionResponse;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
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
 * Serves DefinitionFile items to the PdmManager base and is the importer passed to
 * PdmSynchronousFileImporter in importDefinitions; importFile is its PdmServerFileImporter entry
 * point.
 */
public class DefinitionManager extends PdmManager<DefinitionFile> implements PdmServerFileImporter {

	private static final Logger logger = Logger.getLogger(DefinitionManager.class.getName());

	/**
	 * Status codes named for import outcomes; the import listeners send the raw response status as
	 * an Integer in their change events, so a listener can compare it against these.
	 */
	public static final class StatusConstants {
		public static final int REVISION_UPDATED = 250;
		public static final int NEWER_FILE_ALREADY_IMPORTED = 251;
		public static final int FILE_EXISTS = 450;
	}

	/**
	 * Job title translated once when the class loads and shared by the compatible-types,
	 * minimum-definition and definition-data requests.
	 */
	public static final String SERV_JOB_READ_DEF = Translator.translate(TranslationId.SERV_JOB_DEFMAN_READ_DEF);

	/**
	 * Carries every request to the server and delivers the definition subscription pushes.
	 */
	private final MessageBox messageBox;
	/**
	 * Supplies the user name set on each request and is handed to every DefinitionFileParser.
	 */
	private final LoginManager loginManager;

	/**
	 * Server's current definition list: replaced as a whole by readDefinitionList and patched by
	 * subscription pushes; every read and write of it holds this manager's monitor.
	 */
	private final List<DefinitionFile> definitionFiles;
	/**
	 * Parsed definition data keyed by device type and version, filled by fetches and local
	 * imports, emptied by clear, clearCache or a change of the EDIT_INIT_FROM_CALL_NO setting.
	 */
	private final DefinitionCache definitionCache;
	/**
	 * Accumulator for getParameterDefinitionMinimum: set to null at each call, then grown by
	 * joining each version's tree as it arrives.
	 */
	private ParameterTreeBranch rootBranch;
	/**
	 * Device type mapped to (device type, parameter version) pairs from the last compatible-types
	 * response; guarded by its own monitor rather than the manager's.
	 */
	private final Map<String, List<Pair<String, String>>> compatibleTypes = new HashMap<String, List<Pair<String, String>>>();

	/**
	 * The push listener is registered at construction, but no subscribe request is sent until
	 * refresh runs, so the list stays empty until then.
	 */
	public DefinitionManager(MessageBox messageBox, LoginManager loginManager) {
		this.messageBox = messageBox;
		this.loginManager = loginManager;

		definitionFiles = new ArrayList<DefinitionFile>();
		definitionCache = new DefinitionCache();

		messageBox.addActivitySubscriber(ActivityConstants.DEFINITION_SUBSCRIPTION, new DefinitionSubscriptionListener());

		// A change of the EDIT_INIT_FROM_CALL_NO setting drops every cached definition, so later
		// getDefinitionFileData calls fetch and parse afresh.
		Config.addPropertyListener(new ModelObjectListener() {
			@Override
			public void modelObjectChanged(ModelObject mo, Object property, Object value) {
				// Compared by reference, so the cache is cleared only when that exact setting
				// constant is passed as the property.
				if (property == SystemSetting.EDIT_INIT_FROM_CALL_NO) {
					definitionCache.clear();
				}
			}
		});
	}

	/**
	 * Any name containing a pipe counts as a list parameter; mergeParametersForTemplate copies
	 * such entries whether or not the tree declares them.
	 */
	private static boolean isListParameter(String parameterName) {
		return parameterName.contains("|");
	}

	/**
	 * Each tree parameter flagged for templates takes the supplied value if its symbolic name is a
	 * key, else its default; unflagged ones are dropped. Example: tree A (template, default 1) and
	 * B (not template), input {A=5, B=7, x|0=9} gives {A=5, x|0=9}. A key present with a null
	 * value keeps the null.
	 */
	public static Map<String, String> mergeParametersForTemplate(ParameterTreeBranch parameterDefintion, Map<String, String> parameters) {
		Map<String, String> result = new HashMap<String, String>();

		for (Parameter param : flattenDefinitionTree(parameterDefintion))
			if (param.isIncludeInTemplate()) {
				if (parameters.containsKey(param.getSymbolicName()))
					result.put(param.getSymbolicName(), parameters.get(param.getSymbolicName()));
				else
					result.put(param.getSymbolicName(), param.getDefaultValue());
			}

		// Second pass copies pipe-named entries verbatim, overwriting any value the first pass
		// gave the same name.
		for (String param : parameters.keySet()) {
			if (isListParameter(param)) {
				result.put(param, parameters.get(param));
			}
		}

		return result;
	}

	/**
	 * Depth first, with a branch's sub-branches before its own parameters: root with parameter P1
	 * and sub-branch C holding P2 gives [P2, P1].
	 */
	public static List<Parameter> flattenDefinitionTree(ParameterTreeBranch tree) {
		List<Parameter> flattened = new ArrayList<Parameter>();
		for (ParameterTreeBranch branch : tree.getBranches()) {
			flattened.addAll(flattenDefinitionTree(branch));
		}

		for (Parameter param : tree.getParameters())
			flattened.add(param);

		return flattened;
	}

	/**
	 * Candidates come from getItems, so targets are in filename order; whether a file qualifies is
	 * decided wholly by DefinitionFile.canBeUpgradedFrom.
	 */
	public synchronized DefinitionFile[] getPossibleUpgradeTargets(String deviceType, String currentParameterVersion) {
		List<DefinitionFile> possibleTargets = new ArrayList<DefinitionFile>();
		for (DefinitionFile candidate : getItems()) {
			if (candidate.canBeUpgradedFrom(deviceType, currentParameterVersion))
				possibleTargets.add(candidate);
		}

		return possibleTargets.toArray(new DefinitionFile[possibleTargets.size()]);
	}

	/**
	 * Files with a hash parameter version appear once per device type, the first in list order,
	 * unless debug is on, when all of them appear; non-hash files always appear. Example without
	 * debug: [A hash1, A hash2, A 1.0] gives A hash1 and A 1.0, then sorted by filename.
	 */
	public synchronized DefinitionFile[] getPresentationItems() {
		ArrayList<DefinitionFile> result = new ArrayList<DefinitionFile>();
		HashSet<String> usedDevices = new HashSet<String>();
		for (DefinitionFile file : definitionFiles) {
			if (ParameterVersion.isHash(file.getParameterVersion())) {
				if (!usedDevices.contains(file.getDeviceType())) {
					usedDevices.add(file.getDeviceType());
					result.add(file);
				} else if (Config.isDebug())
					result.add(file);
			} else {
				result.add(file);
			}
		}

		Collections.sort(result, new Comparator<DefinitionFile>() {
			@Override
			public int compare(DefinitionFile o1, DefinitionFile o2) {
				return o1.getFilename().compareTo(o2.getFilename());
			}
		});

		return result.toArray(new DefinitionFile[result.size()]);

	}

	@Override
	public synchronized DefinitionFile[] getItems() {
		ArrayList<DefinitionFile> result = new ArrayList<DefinitionFile>();
		result.addAll(definitionFiles);

		Collections.sort(result, new Comparator<DefinitionFile>() {
			@Override
			public int compare(DefinitionFile o1, DefinitionFile o2) {
				return o1.getFilename().compareTo(o2.getFilename());
			}
		});

		return result.toArray(new DefinitionFile[result.size()]);
	}

	/**
	 * Distinct device types in no set order, since they come from a HashSet.
	 */
	public synchronized String[] getDeviceTypes() {
		Set<String> types = new HashSet<String>();
		for (DefinitionFile driverFile : definitionFiles)
			types.add(driverFile.getDeviceType());
		return types.toArray(new String[types.size()]);
	}

	/**
	 * A type is included when at least one of its definitions lacks the capability, so a type can
	 * be listed here while getDeviceTypeHasCapability still reports true for it.
	 */
	public synchronized String[] getDeviceTypesWithOutCapability(DefinitionCapability.DefinitionCapabilityType capability) {
		Set<String> types = new HashSet<String>();
		for (DefinitionFile driverFile : definitionFiles) {
			if (!driverFile.hasCapability(capability)) {
				types.add(driverFile.getDeviceType());
			}
		}
		return types.toArray(new String[types.size()]);
	}

	/**
	 * True if a definition of the device type has the capability.
	 */
	public synchronized boolean getDeviceTypeHasCapability(String deviceType, DefinitionCapability.DefinitionCapabilityType capability) {
		for (DefinitionFile definitionFile : definitionFiles)
			if (definitionFile.getDeviceType().equals(deviceType) && definitionFile.hasCapability(capability))
				return true;
		return false;
	}

	/**
	 * The attribute of the capability from the first definition of the device type that sets it, or
	 * null.
	 */
	public synchronized String getDeviceTypeCapabilityAttribute(String deviceType, DefinitionCapability.DefinitionCapabilityType capability,
			DefinitionCapability.DefinitionCapabilityAttribute attribute) {
		for (DefinitionFile definitionFile : definitionFiles) {
			if (definitionFile.getDeviceType().equals(deviceType) && definitionFile.hasCapability(capability)) {
				// A definition that has the capability but throws IllegalArgumentException for the
				// attribute is skipped, and the search continues with the next definition of that
				// type.
				try {
					return definitionFile.getCapabilityAttribute(capability, attribute);
				} catch (IllegalArgumentException e) {
					// attribute not set in this definition
				}
			}
		}
		return null;
	}

	/**
	 * The device types and parameter versions that templates of the given device type also fit, as
	 * the server last listed them; null if it listed none.
	 */
	public List<Pair<String, String>> getCompatibleTypesList(String deviceType) {
		// The lock covers only the lookup; the caller gets the list stored in the map.
		synchronized (compatibleTypes) {
			return compatibleTypes.get(deviceType);
		}
	}

	/**
	 * Distinct versions of the type sorted as plain strings, so "10.0" comes before "9.0"; an
	 * unknown type gives an empty array.
	 */
	public synchronized String[] getVersionsForDevice(String deviceType) {
		Set<String> versions = new HashSet<String>();
		for (DefinitionFile definitionFile : definitionFiles)
			if (definitionFile.getDeviceType().equals(deviceType))
				versions.add(definitionFile.getParameterVersion());

		ArrayList<String> versionList = new ArrayList<String>();
		versionList.addAll(versions);
		Collections.sort(versionList);

		return versionList.toArray(new String[versionList.size()]);
	}

	@Override
	public void refresh() {
		// Both requests are sent without waiting; the list read is triggered by the subscription
		// response, while compatible types are read independently of it.
		subscribeForDefinitions();
		readCompatibleTypes();
	}

	/**
	 * A successful response replaces the whole map; after a failed or unsent request the previous
	 * map is kept.
	 */
	private void readCompatibleTypes() {
		CompatibleTypesRequest request = new CompatibleTypesRequest();
		setRequestHeaderInformation(request);
		try {
			messageBox.sendRequest(new ServerJob(request, SERV_JOB_READ_DEF, new MessageListener() {
				@Override
				public void newResponse(AbstractResponse response) {
					synchronized (compatibleTypes) {
						// Clear and fill happen under one lock, so getCompatibleTypesList never
						// sees a half-filled map.
						compatibleTypes.clear();
						compatibleTypes.putAll(((CompatibleTypesResponse) response).getCompatibleTypesMap());
					}
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					logger.fine("Compatible types request failed");
				}
			}));
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not read compatible types", e);
		}
	}

	/**
	 * Sends the subscribe request for DEFINITION_SUBSCRIPTION; the pushes themselves go to the
	 * DefinitionSubscriptionListener registered in the constructor.
	 */
	private void subscribeForDefinitions() {
		SubscriptionRequest subReq = new SubscriptionRequest(ActivityConstants.DEFINITION_SUBSCRIPTION);
		setRequestHeaderInformation(subReq);
		subReq.setRequestType("subscribe");
		try {
			logger.fine("Sending definition subscription request");
			String jobName = Translator.translate(TranslationId.SERV_JOB_DEFMAN_SUBSCRIBING);
			ServerJob serverJob = new ServerJob(subReq, jobName, new MessageListener() {
				@Override
				public void newResponse(AbstractResponse response) {
					logger.fine("Definition subscription response received");
					// The list is read only once the subscribe request is answered; if subscribing
					// fails, no list is read and the local list keeps its previous contents.
					readDefinitionList();
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					logger.severe("Definition subscription failed");
				}
			});
			messageBox.sendRequest(serverJob);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Failed to send definition subscription request", e);
		}
	}

	@Override
	public void clear() {
		synchronized (this) {
			definitionFiles.clear();
			definitionCache.clear();
			fireModelObjectChanged();
		}

	}

	/**
	 * Drops only parsed data; the definition list is left as it is.
	 */
	public void clearCache() {
		synchronized (definitionCache) {
			definitionCache.clear();
		}
		logger.info("Cleared internal parameter cache");
	}

	/**
	 * Gets the data through getDefinitionFileData, cached or fresh, and passes the transaction to
	 * Tools.waitForResult; if that returns false no file is written. The file holds the tree in a
	 * parameter_def element with an empty capabilities element.
	 */
	public void export(String deviceType, String parameterVersion, String filename) {
		Transaction<DefinitionFileData> transaction = getDefinitionFileData(deviceType, parameterVersion);
		if (!Tools.waitForResult(transaction))
			return;

		StringBuilder content = new StringBuilder();
		// The header carries the caller's device type and version strings as given, plus a fixed
		// protocolVersion value.
		content.append("<parameter_def deviceType=\"" + deviceType + "\" parameterVersion=\"" + parameterVersion
				+ "\" protocolVersion=\"2.0.9\">\n");
		content.append("  <capabilities>\n");
		content.append("  </capabilities>\n");
		content.append("  <parameters>\n");
		content.append(ParameterTreeBranch.export(transaction.getData().getParameterTree(), 4));
		content.append("  </parameters>\n");
		content.append("</parameter_def>\n");

		// Any exception while writing is logged at info and not rethrown, so the caller cannot
		// learn from this method whether the file was written.
		try {
			FileWriter fileWriter = new FileWriter(filename);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			bufferedWriter.write(content.toString());
			bufferedWriter.close();
		} catch (Exception e) {
			logger.info("Caught execption when trying to create file, message: " + e.getMessage());
		}
	}

	/**
	 * Requests the full list and rebuilds definitionFiles from it; each entry becomes a
	 * DefinitionFile exactly as in the subscription listener.
	 */
	private void readDefinitionList() {
		// Send request, treat response
		DefinitionListRequest defListRequest = new DefinitionListRequest();
		setRequestHeaderInformation(defListRequest);
		try {
			String jobName = Translator.translate(TranslationId.SERV_JOB_DEFMAN_READ_DEF_LIST);
			ServerJob serverJob = new ServerJob(defListRequest, jobName, new MessageListener() {
				@Override
				public void newResponse(AbstractResponse response) {
					logger.finest("Received response for definition list");
					DefinitionListResponse defListResponse = (DefinitionListResponse) response;
					List<DefinitionListResponse.Definition> definitionList = defListResponse.getDefinitionList();
					// The list is replaced as a whole under the manager's lock; the change event is
					// fired after the lock is released.
					synchronized (DefinitionManager.this) {
						definitionFiles.clear();

						for (DefinitionListResponse.Definition definition : definitionList) {
							DeviceCapabilities capabilities = null;
							capabilities = new DeviceCapabilities(definition.capabilities);

							// License options and download targets come from maps, so their array
							// order follows each map's iteration order.
							LicenseOption[] licenseOptions = parseLicenseOptions(definition.licenseOptions);
							DownloadTarget[] downloadTargets = parseDownloadTargets(definition.downloadTargets);

							ParameterVersion comparisonversion;
							// Hash versions are used as given; otherwise the entry's version
							// number is appended, so parameterVersion "3.1" with version 7 becomes
							// "3.1.7".
							if (ParameterVersion.isHash(definition.parameterVersion))
								comparisonversion = new ParameterVersion(definition.parameterVersion);
							else
								comparisonversion = new ParameterVersion(definition.parameterVersion + "." + definition.version);

							DefinitionFile file = new DefinitionFile(new DeviceInformation(definition.deviceType, definition.product,
									definition.variant, DeviceIdFormat.parse(definition.deviceIdFormat)), comparisonversion,
									new CallNumberFormat(definition.callIdFormat.minValue, definition.callIdFormat.maxValue,
											definition.callIdFormat.prefixDataType, definition.callIdFormat.prefixMinValue,
											definition.callIdFormat.prefixMaxValue, definition.callIdFormat.bodyDataType,
											definition.callIdFormat.bodyMinValue, definition.callIdFormat.bodyMaxValue), capabilities,
									definition.filename, licenseOptions, downloadTargets);
							definitionFiles.add(file);
						}
					}
					fireModelObjectChanged();
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					logger.severe("Definition list request failed");
				}
			});
			messageBox.sendRequest(serverJob);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not refresh definition list", e);
		}
	}

	/**
	 * Builds the key from the device type and the version parsed by ParameterVersion; every cache
	 * lookup, update and removal in this class goes through it.
	 */
	private static ParameterDefinitionKey getCacheKey(String deviceType, String parameterVersion) {
		return new ParameterDefinitionKey(deviceType, new ParameterVersion(parameterVersion));
	}

	/**
	 * Chained to the data fetch: DONE falls through so the contacts tree is set before the status,
	 * ERROR or TIMEOUT copy only the status, and other statuses leave the result untouched.
	 */
	public Transaction<ContactsTreeBranch> getContactParamDefinition(String deviceType, String parameterVersion) {
		final Transaction<DefinitionFileData> defTransaction = getDefinitionFileData(deviceType, parameterVersion);
		final Transaction<ContactsTreeBranch> result = new Transaction<ContactsTreeBranch>();

		defTransaction.addListener(new ModelObjectListener() {
			@Override
			public void modelObjectChanged(ModelObject mo, Object eventType, Object param) {
				switch (defTransaction.getStatus()) {
				case DONE:
					result.setData(defTransaction.getData().getContactTree());
				case ERROR:
				case TIMEOUT:
					result.setStatus(defTransaction.getStatus());
				default:
					break;
				}
			}
		});
		return result;
	}

	/**
	 * Same chaining as getContactParamDefinition, projecting the certificate tree out of the
	 * definition data.
	 */
	public Transaction<CertificateTreeBranch> getCertificateDefinition(String deviceType, String parameterVersion) {
		final Transaction<CertificateTreeBranch> result = new Transaction<CertificateTreeBranch>();
		final Transaction<DefinitionFileData> dataTransaction = getDefinitionFileData(deviceType, parameterVersion);

		dataTransaction.addListener(new ModelObjectListener() {
			@Override
			public void modelObjectChanged(ModelObject mo, Object eventType, Object param) {
				switch (dataTransaction.getStatus()) {
				case DONE:
					result.setData(dataTransaction.getData().getCertificateTree());
				case ERROR:
				case TIMEOUT:
					result.setStatus(dataTransaction.getStatus());
				default:
					break;
				}
			}
		});
		return result;
	}

	/**
	 * Reads the list of parameter versions for the type, fetches each version's tree and joins
	 * them into one. Every per-version transaction is added to a MultipleTransactionListener bound
	 * to trans, and the result is settled only when trans reports DONE, ERROR or TIMEOUT.
	 */
	public Transaction<ParameterTreeBranch> getParameterDefinitionMinimum(final String deviceType) {
		// Reset so the joined tree starts empty for this call.
		rootBranch = null;
		Transaction<Void> trans = new Transaction<Void>();
		MultipleTransactionListener transactionListener = new MultipleTransactionListener(trans);
		final Transaction<List<String>> listTransaction = getParameterDefinitionMinimumData(deviceType);
		final Transaction<ParameterTreeBranch> branchTransaction = new Transaction<ParameterTreeBranch>();
		listTransaction.addListener(new ModelObjectListener() {
			@Override
			public void modelObjectChanged(ModelObject mo, Object eventType, Object param) {
				switch (listTransaction.getStatus()) {
				case DONE:
					List<String> data = listTransaction.getData();
					for (String str : data) {
						final Transaction<ParameterTreeBranch> parameterDefinition = getParameterDefinition(deviceType, str);
						// Registered with the MultipleTransactionListener before this code's own
						// listener is added to the per-version transaction.
						transactionListener.addTransactions(parameterDefinition);
						parameterDefinition.addListener(new ModelObjectListener() {
							@Override
							public void modelObjectChanged(ModelObject mo, Object eventType, Object param) {
								switch (parameterDefinition.getStatus()) {
								case DONE:
									// The first tree to arrive becomes the root and later ones are
									// joined into it, so which tree is the root depends on arrival
									// order.
									if (rootBranch != null) {
										rootBranch.joinBranch(parameterDefinition.getData());
									} else
										rootBranch = parameterDefinition.getData();
									break;
								case ERROR:
								case TIMEOUT:
									// On failure the per-version listener removes itself; the
									// overall outcome is left to the MultipleTransactionListener
									// that tracks the transaction.
									parameterDefinition.removeListener(this);
								default:
									break;
								}
							}
						});
					}
					break;
				case ERROR:
				case TIMEOUT:
					// A failed version-list request fails the result directly, and no per-version
					// fetches are started.
					branchTransaction.setStatus(listTransaction.getStatus());
				default:
					break;
				}
			}
		});
		trans.addListener(new ModelObjectListener() {
			@Override
			public void modelObjectChanged(ModelObject mo, Object eventType, Object param) {
				switch (trans.getStatus()) {
				case DONE:
					// Data is set before the status so listeners woken by DONE see it; rootBranch
					// stays null if no version tree was joined.
					branchTransaction.setData(rootBranch);
					branchTransaction.setStatus(trans.getStatus());
					break;
				case ERROR:
				case TIMEOUT:
					trans.removeListener(this);
					branchTransaction.setStatus(trans.getStatus());
				default:
					break;
				}
			}
		});
		return branchTransaction;
	}

	/**
	 * Asks the server for the definitions of one type and returns only their raw parameterVersion
	 * strings, in response order, without the appended version number used for the list; every
	 * failure path sets ERROR.
	 */
	public Transaction<List<String>> getParameterDefinitionMinimumData(String deviceType) {
		final Transaction<List<String>> result = new Transaction<List<String>>();
		DefinitionMinimumGetRequest defReq = new DefinitionMinimumGetRequest(deviceType);
		setRequestHeaderInformation(defReq);

		try {
			String jobName = SERV_JOB_READ_DEF;
			ServerJob serverJob = new ServerJob(defReq, jobName, new MessageListener() {
				@Override
				public void newResponse(AbstractResponse response) {
					logger.finest("Received response for definition");
					DefinitionMinimumGetResponse defResponse = (DefinitionMinimumGetResponse) response;
					List<DefinitionListResponse.Definition> definitionList = defResponse.getDefinitionList();
					List<String> parVersion = new ArrayList<String>();
					for (DefinitionListResponse.Definition definition : definitionList) {
						parVersion.add(definition.parameterVersion);
					}
					result.setData(parVersion);
					result.setStatus(Transaction.Status.DONE);
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					logger.fine("Definition request failed");
					result.setStatus(Transaction.Status.ERROR);
				}
			});
			messageBox.sendRequest(serverJob);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not refresh definition", e);
			result.setStatus(Transaction.Status.ERROR);
		}
		return result;
	}

	/**
	 * Projects the parameter tree out of getDefinitionFileData; statuses other than DONE, ERROR
	 * and TIMEOUT leave the result untouched.
	 */
	public Transaction<ParameterTreeBranch> getParameterDefinition(final String deviceType, final String parameterVersion) {

		final Transaction<DefinitionFileData> dataTransaction = getDefinitionFileData(deviceType, parameterVersion);
		final Transaction<ParameterTreeBranch> result = new Transaction<ParameterTreeBranch>();

		dataTransaction.addListener(new ModelObjectListener() {
			@Override
			public void modelObjectChanged(ModelObject mo, Object eventType, Object param) {
				switch (dataTransaction.getStatus()) {
				case DONE:
					result.setData(dataTransaction.getData().getParameterTree());
					// No break, set status as well.
				case ERROR:
				case TIMEOUT:
					result.setStatus(dataTransaction.getStatus());
				}
			}
		});

		return result;
	}

	/**
	 * Unlike export, writes the file as the server stores it, by piping the attachment of a
	 * DefinitionGetRequest into exportFile.
	 */
	public Transaction<Object> exportDefinitionFile(String deviceType, String parameterVersion, final File exportFile) {
		final Transaction<Object> result = new Transaction<Object>();
		// A pair that getDefinition does not find in the local list fails at once and no request
		// is sent.
		if (!hasDefinition(deviceType, parameterVersion)) {
			result.setStatus(Transaction.Status.ERROR);
			return result;
		}

		DefinitionGetRequest certGetRequest = new DefinitionGetRequest(deviceType, parameterVersion);
		setRequestHeaderInformation(certGetRequest);

		try {
			ServerJob serverJob = new ServerJob(certGetRequest, "", new MessageListener() {
				@Override
				public void newResponse(AbstractResponse certGetResponse) {
					logger.fine("Received response for definition export: " + deviceType + ": " + parameterVersion);
					try {
						// A response without an attachment sets ERROR and nothing is written.
						if (certGetResponse.hasAttachment()) {
							InputStream attachment = certGetResponse.getAttachment();
							// Opening exportFile can throw FileNotFoundException, which the catch
							// below turns into ERROR; the result is DONE only if Tools.pipeData
							// returns true.
							if (Tools.pipeData(new FileOutputStream(exportFile), attachment)) {
								result.setStatus(Transaction.Status.DONE);
							} else {
								logger.severe("Failed to export data");
								result.setStatus(Transaction.Status.ERROR);
							}
						} else {
							logger.warning("Export contained no data");
							result.setStatus(Transaction.Status.ERROR);
						}
					} catch (FileNotFoundException e) {
						logger.warning("Export file request failed. File not found.");
						result.setStatus(Transaction.Status.ERROR);
					}
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					logger.warning("Definition export failed");
					result.setStatus(Transaction.Status.ERROR);
				}
			});
			messageBox.sendRequest(serverJob);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not refresh definition", e);
			result.setStatus(Transaction.Status.ERROR);
		}

		return result;
	}

	/**
	 * Cache first: a hit returns a transaction already DONE; a miss sends a DefinitionGetRequest,
	 * parses the attachment, stores a deep copy in the cache and returns the parsed data to the
	 * caller.
	 */
	public Transaction<DefinitionFileData> getDefinitionFileData(final String deviceType, final String parameterVersion) {
		ParameterDefinitionKey key = getCacheKey(deviceType, parameterVersion);
		// Only the lookup holds the lock; the request below is sent outside it, so two concurrent
		// misses for one key each send their own request.
		synchronized (this) {
			if (definitionCache.contains(key)) {
				logger.info("Found parameter definition for parameters in cache. Returning copy for: " + deviceType + ", " + parameterVersion);
				Transaction<DefinitionFileData> result = new Transaction<DefinitionFileData>();
				// A deep copy is handed out, as one is put into the cache on a fresh response, so
				// that caller changes to the returned data do not alter the cache.
				result.setData(Tools.deepCopy(definitionCache.getDefinitionFileData(key)));
				result.setStatus(Transaction.Status.DONE);
				return result;
			}
		}

		// Send request, parse response, store in cache, return the
		// result.
		DefinitionGetRequest defReq = new DefinitionGetRequest(deviceType, parameterVersion);
		setRequestHeaderInformation(defReq);

		final Transaction<DefinitionFileData> result = new Transaction<DefinitionFileData>();

		try {
			String jobName = SERV_JOB_READ_DEF;
			ServerJob serverJob = new ServerJob(defReq, jobName, new MessageListener() {
				@Override
				public void newResponse(AbstractResponse response) {
					logger.finest("Received response for definition");
					if (response.hasAttachment()) {
						DefinitionFileParser defParser = new DefinitionFileParser(response.getAttachment(), loginManager);
						// The cache is updated before DONE is set, so a caller that reacts to DONE
						// by asking again gets a cache hit.
						definitionCache.updateCache(Tools.deepCopy(defParser.getDefinitionFileData()));
						result.setData(defParser.getDefinitionFileData());
						result.setStatus(Transaction.Status.DONE);
					} else {
						logger.severe("No attachment in definition file response");
						result.setStatus(Transaction.Status.ERROR);
					}
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					logger.fine("Definition request failed");
					result.setStatus(Transaction.Status.ERROR);
				}
			});
			messageBox.sendRequest(serverJob);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not refresh definition", e);
			result.setStatus(Transaction.Status.ERROR);
		}

		return result;
	}

	/**
	 * Hands the files, this manager as importer, and a new transaction to
	 * PdmSynchronousFileImporter, and returns that same transaction.
	 */
	public Transaction<Object> importDefinitions(File[] files) {
		Transaction<Object> result = new Transaction<Object>();
		new PdmSynchronousFileImporter(this, files, result).begin();
		return result;
	}

	/**
	 * The cache entry is dropped before the delete is sent, whatever the server answers; the local
	 * list is not changed here but only through a delete push or a new list read.
	 */
	public Transaction<Object> removeDefinition(final String deviceType, final String parameterVersion) {
		removeDefinitionFromCache(deviceType, parameterVersion);

		DefinitionDeleteRequest defReq = new DefinitionDeleteRequest();
		defReq.setDeviceType(deviceType);
		defReq.setParameterVersion(parameterVersion);
		setRequestHeaderInformation(defReq);

		final Transaction<Object> result = new Transaction<Object>();

		try {
			String jobName = Translator.translate(TranslationId.SERV_JOB_DEFMAN_DEL_DEF);
			ServerJob serverJob = new ServerJob(defReq, jobName + " " + deviceType + ", " + parameterVersion, new MessageListener() {
				@Override
				public void newResponse(AbstractResponse response) {
					logger.fine("Definition delete response");
					result.setStatus(Transaction.Status.DONE);
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					logger.fine("Definition delete request failed");
					result.setStatus(Transaction.Status.ERROR);
				}
			});
			messageBox.sendRequest(serverJob);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not delete definition file", e);
			result.setStatus(Transaction.Status.ERROR);
		}

		return result;
	}

	private void removeDefinitionFromCache(String deviceType, String parameterVersion) {
		// Uses the same key form as getDefinitionFileData, so the removal hits the entry a fetch
		// stored.
		ParameterDefinitionKey key = getCacheKey(deviceType, parameterVersion);
		definitionCache.removeDefinitionFromCache(key);
	}

	/**
	 * Adds the logged in user to the request
	 */
	private void setRequestHeaderInformation(AbstractRequest req) {
		req.setUserId(loginManager.getLoggedInUserName());
	}

	/**
	 * Entry point from PdmServerFileImporter; it imports one file through importDefinition.
	 */
	@Override
	public Transaction<Object> importFile(File file) {
		return importDefinition(file);
	}

	public Transaction<Object> importDefinition(File file) {
		// Reads the whole file into memory and uses its name without the directory part as the
		// import file name.
		return importDefinition(Tools.readFile(file), file.getName());
	}

	/**
	 * Parses locally first, so unparseable data fails with ERROR before anything is sent; the
	 * parsed data then goes into the cache before the import request, making it available from the
	 * cache at once.
	 */
	public Transaction<Object> importDefinition(byte[] fileData, final String fileName) {

		final Transaction<Object> result = new Transaction<Object>();
		final DefinitionFileParser definitionFileParser;
		try {
			definitionFileParser = new DefinitionFileParser(fileData, loginManager);
		} catch (IllegalArgumentException e) {
			logger.severe("Unable to parse parameter file");
			result.setStatus(Transaction.Status.ERROR);
			return result;
		}
		definitionCache.updateCache(definitionFileParser.getDefinitionFileData());

		// The raw bytes, not the parsed data, are sent to the server.
		DefinitionImportRequest importRequest = new DefinitionImportRequest(fileData, fileName);
		setRequestHeaderInformation(importRequest);

		try {
			String statusMsgTitle = Translator.translate(TranslationId.SERV_JOB_DEFMAN_IMPORT_DEF);
			ServerJob serverJob = new ServerJob(importRequest, statusMsgTitle + " " + fileName, new MessageListener() {
				@Override
				public void newResponse(AbstractResponse response) {
					logger.fine("Definition import response");
					// A response with any status other than 200 fires an event holding the listed
					// DefinitionFile for the parsed type and short version, or null if the list
					// lacks it, plus the status as an Integer; the result is DONE either way.
					if (response.getStatus() != 200) {
						String devType = definitionFileParser.getDeviceType();
						String parVersion = definitionFileParser.getParameterVersion().getShortVersion();
						fireModelObjectChanged(getDefinition(devType, parVersion), new Integer(response.getStatus()));
					}
					result.setStatus(Transaction.Status.DONE);
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					logger.fine("Definition import request failed");
					// A failure with status 400 sets ERROR and keeps the cache entry; any other
					// failure removes the entry, fires an event with a new DefinitionFile built
					// from the parsed type, the string "0", the short version and the file name,
					// and still sets DONE.
					if (response.getStatus() != 400) {
						String devType = definitionFileParser.getDeviceType();
						String parVersion = definitionFileParser.getParameterVersion().getShortVersion();
						definitionCache.removeDefinitionFromCache(definitionFileParser.getParameterDefinitionKey());
						fireModelObjectChanged(new DefinitionFile(devType, "0", parVersion, fileName), new Integer(response.getStatus()));
						result.setStatus(Transaction.Status.DONE);
					} else {
						result.setStatus(Transaction.Status.ERROR);
					}
				}
			});

			messageBox.sendRequest(serverJob);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not import definition", e);
			result.setStatus(Transaction.Status.ERROR);
		}

		return result;
	}

	/**
	 * Checks only the local list, through getDefinition's version match.
	 */
	public boolean hasDefinition(String deviceType, String parameterVersion) {
		return getDefinition(deviceType, parameterVersion) != null;
	}

	/**
	 * Stops at the first listed file whose isCompatibleWith accepts the pair.
	 */
	public boolean hasCompatibleDefinition(String deviceType, String parameterVersion) {
		synchronized (this) {
			for (DefinitionFile file : definitionFiles) {
				if (file.isCompatibleWith(deviceType, parameterVersion))
					return true;
			}
		}
		return false;
	}

	/**
	 * Compatible files are collected under the lock and the copy is sorted outside it by
	 * ParameterVersion.getMinor alone, descending; the sort is stable, so for minors 2, 5, 5 the
	 * first of the two files with minor 5 is returned.
	 */
	public DefinitionFile getCompatibleDefinition(String deviceType, String parameterVersion) {
		ArrayList<DefinitionFile> foundDefFiles = new ArrayList<DefinitionFile>();
		synchronized (this) {
			for (DefinitionFile file : definitionFiles) {
				if (file.isCompatibleWith(deviceType, parameterVersion))
					foundDefFiles.add(file);
			}
		}
		if (foundDefFiles.size() == 0)
			return null;
		else {
			Collections.sort(foundDefFiles, new Comparator<DefinitionFile>() {
				@Override
				public int compare(DefinitionFile o1, DefinitionFile o2) {
					ParameterVersion v1 = new ParameterVersion(o1.getParameterVersion());
					ParameterVersion v2 = new ParameterVersion(o2.getParameterVersion());

					if (v1.getMinor() < v2.getMinor())
						return 1;
					else if (v1.getMinor() == v2.getMinor())
						return 0;
					else
						return -1;
				}
			});
			// Sorted by descending minor version, so the highest minor version is returned
			return foundDefFiles.get(0);
		}
	}

	/**
	 * The first file in list order wins; a hash request must equal the file's version exactly,
	 * while other requests are compared through getShortVersion, so any part of the requested
	 * version it drops does not affect the match.
	 */
	public DefinitionFile getDefinition(String deviceType, String parameterVersionName) {
		synchronized (this) {
			ParameterVersion requestedVersion = new ParameterVersion(parameterVersionName);
			boolean hash = requestedVersion.isHash();
			for (DefinitionFile file : definitionFiles) {
				if (file.getDeviceType().equals(deviceType)) {
					if (hash) {
						if (file.getParameterVersion().equals(requestedVersion.getHash()))
							return file;
					} else {
						if (file.getParameterVersion().equals(requestedVersion.getShortVersion()))
							return file;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Exact filename match; the first in list order is returned.
	 */
	public DefinitionFile getDefinition(String filename) {
		synchronized (this) {
			for (DefinitionFile file : definitionFiles) {
				if (file.getFilename().equals(filename))
					return file;
			}
		}
		return null;
	}

	/**
	 * With SYSPDM set, management is refused only when the compatible definition chosen by
	 * getCompatibleDefinition has disableCentralizedManagement; when no compatible definition is
	 * listed, it is allowed.
	 */
	public boolean isParameterManagementAllowed(String deviceType, String parameterVersion) {
		// Without the SYSPDM setting, parameter management is always allowed
		if (!Config.isSet(SystemSetting.SYSPDM))
			return true;

		DefinitionFile definition = getCompatibleDefinition(deviceType, parameterVersion);
		if (definition == null)
			return true;
		if (definition.hasCapability(DefinitionCapability.DefinitionCapabilityType.disableCentralizedManagement))
			return false;
		return true;
	}

	/**
	 * True if any listed version of the type allows management; a type with no listed versions
	 * gives false, even when SYSPDM is not set.
	 */
	public boolean isParameterManagementAllowed(String deviceType) {
		String[] parVersions = getVersionsForDevice(deviceType);
		for (String parVersion : parVersions) {
			if (isParameterManagementAllowed(deviceType, parVersion))
				return true;
		}
		return false;
	}

	/**
	 * The array is sized to the map and filled in its iteration order; an empty map gives an empty
	 * array.
	 */
	private LicenseOption[] parseLicenseOptions(Map<String, String> def) {
		LicenseOption[] result = new LicenseOption[def.size()];
		int i = 0;
		for (String key : def.keySet())
			result[i++] = new LicenseOption(key, def.get(key));
		return result;
	}

	/**
	 * Each key is passed with its entry's description and suffixes; the array follows the map's
	 * iteration order.
	 */
	private DownloadTarget[] parseDownloadTargets(Map<String, DefinitionListResponse.Definition.DownloadTarget> def) {
		DownloadTarget[] result = new DownloadTarget[def.size()];
		int i = 0;
		for (String key : def.keySet())
			result[i++] = new DownloadTarget(key, def.get(key).description, def.get(key).suffixes);
		return result;
	}

	/**
	 * Turns each push into DefinitionFiles built the same way as in readDefinitionList, then
	 * merges or removes them in the list according to the push's operation.
	 */
	private class DefinitionSubscriptionListener implements MessageListener {

		@Override
		public void newResponse(AbstractResponse response) {
			DefinitionSubscriptionResponse subResp = (DefinitionSubscriptionResponse) response;
			String operation = subResp.getOperation();
			// A missing or blank operation changes nothing and fires no event.
			if (operation == null || operation.trim().length() == 0)
				return;

			List<DefinitionListResponse.Definition> definitionList = subResp.getDefinitionList();
			ArrayList<DefinitionFile> subFiles = new ArrayList<DefinitionFile>();
			for (DefinitionListResponse.Definition definition : definitionList) {
				DeviceCapabilities capabilities = null;
				capabilities = new DeviceCapabilities(definition.capabilities);

				LicenseOption[] licenseOptions = parseLicenseOptions(definition.licenseOptions);
				DownloadTarget[] downloadTargets = parseDownloadTargets(definition.downloadTargets);

				ParameterVersion comparisonversion;
				if (ParameterVersion.isHash(definition.parameterVersion))
					comparisonversion = new ParameterVersion(definition.parameterVersion);
				else
					comparisonversion = new ParameterVersion(definition.parameterVersion + "." + definition.version);

				DefinitionFile file = new DefinitionFile(new DeviceInformation(definition.deviceType, definition.product, definition.variant,
						DeviceIdFormat.parse(definition.deviceIdFormat)), comparisonversion, new CallNumberFormat(
						definition.callIdFormat.minValue, definition.callIdFormat.maxValue, definition.callIdFormat.prefixDataType,
						definition.callIdFormat.prefixMinValue, definition.callIdFormat.prefixMaxValue, definition.callIdFormat.bodyDataType,
						definition.callIdFormat.bodyMinValue, definition.callIdFormat.bodyMaxValue), capabilities, definition.filename, licenseOptions,
						downloadTargets);
				subFiles.add(file);
			}

			// "new" is matched with case, "delete" and "edit" without; "edit" is handled exactly
			// like "new", and any other operation builds the files but changes nothing.
			if (operation.equals("new"))
				addDefinitions(subFiles);
			else if (operation.equalsIgnoreCase("delete"))
				removeDefinitions(subFiles);
			else if (operation.equalsIgnoreCase("edit"))
				addDefinitions(subFiles);
		}

		/**
		 * Failed pushes are ignored.
		 */
		@Override
		public void requestFailed(AbstractResponse response) {
		}

		/**
		 * Matches by DefinitionFile.equals through indexOf and removes the first equal entry per
		 * pushed file; absent files are only logged, and the change event fires even when nothing
		 * was removed.
		 */
		private void removeDefinitions(ArrayList<DefinitionFile> subFiles) {
			synchronized (DefinitionManager.this) {
				for (DefinitionFile file : subFiles) {
					int i = definitionFiles.indexOf(file);
					if (i >= 0) {
						logger.finer("Removing definition: " + file.getDeviceType() + ", " + file.getParameterVersion());
						definitionFiles.remove(i);
					} else
						logger.warning("Definition file not found: " + file.getDeviceType() + ", " + file.getParameterVersion());
				}
			}
			fireModelObjectChanged();
		}

		/**
		 * An equal entry is replaced in place, keeping its list position, otherwise the file is
		 * appended; one change event fires per push, after the lock is released.
		 */
		private void addDefinitions(ArrayList<DefinitionFile> subFiles) {
			synchronized (DefinitionManager.this) {
				for (DefinitionFile file : subFiles) {
					int i = definitionFiles.indexOf(file);
					if (i >= 0) {
						logger.finer("Replacing definition: " + file.getDeviceType() + ", " + file.getParameterVersion());
						definitionFiles.set(i, file);
					} else {
						logger.finer("Adding definition: " + file.getDeviceType() + ", " + file.getParameterVersion());
						definitionFiles.add(file);
					}
				}
			}
			fireModelObjectChanged();
		}
	}

}

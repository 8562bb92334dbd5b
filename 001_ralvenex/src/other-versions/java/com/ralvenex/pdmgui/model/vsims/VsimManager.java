/*
 * Keeps a client-side map of vSIMs keyed by id plus device type and keeps it in step with the
 * server. It also builds and sends the requests for every vSIM operation. refresh clears the map
 * and subscribes; once the subscription is acknowledged, loadVsimListFromServer fetches the full
 * list and rebuilds the map from it. Subscription updates that arrive before that list are held in
 * savedSubscriptionUpdates and replayed afterwards, filtered by timestamp; later updates are
 * applied at once by VsimListListener, which fires one change event per vSIM. Most operation
 * methods return a Transaction at once, and its status is filled in later by the server job's
 * callback. Most map accesses lock on the map itself.
 */
package com.ralvenex.pdmgui.model.vsims;

import com.ralvenex.gui.PdmServerObjectManager;
import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.model.Change;
import com.ralvenex.pdmgui.model.HasParameters;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.model.parameters.ParameterManager;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.SubscriptionRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimAssociateDeviceRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimCopyContactsRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimCopyRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimCreateRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimDeleteRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimGetCertificatesRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimGetParametersRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimListRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimListResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimRefreshRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimRenameRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimSaveCertificateRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimSaveContactsRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimSaveParametersRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimSaveRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimSubscriptionResponse;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manager for vSIMs.
 */
public final class VsimManager extends PdmServerObjectManager<Vsim> implements ParameterManager<Vsim>{

	private static final Logger logger = Logger.getLogger(VsimManager.class.getName());
	/**
	 * Translated once when the class loads; used as the job text by saveContacts (with the vSIM id
	 * appended) and by saveParameters.
	 */
	private static final String SERV_JOB_SAVING_PARMS = Translator.translate(TranslationId.SERV_JOB_VSIMMAN_SAVING_PARMS);
	/**
	 * Shared job text for saveCertificate and removeCertificate, which both send a
	 * save-certificate request.
	 */
	private static final String SERV_JOB_SAVING_CERT = Translator.translate(TranslationId.SERV_JOB_VSIMMAN_SAVING_CERT);
	
	private final MessageBox messageBox;
	/**
	 * Server-reported limit returned by getMaxNoOfVsims; 0 until a list response or a subscription
	 * update with a non-empty operation overwrites it.
	 */
	private int maxPortables;
	/**
	 * False from the start of refresh or loadVsimListFromServer until a list response arrives;
	 * while false, VsimListListener buffers updates instead of applying them.
	 */
	private boolean receivedListResponse;
	/**
	 * Local copy of the server's vSIMs; the map object itself also serves as the lock for the
	 * synchronized blocks.
	 */
	private HashMap<VsimKey, Vsim> vsims;
	/**
	 * Updates buffered before the list arrives; applySavedSubscriptionUpdates replays and empties
	 * it. Because it is a HashSet, replay does not follow arrival order.
	 */
	private HashSet<VsimSubscriptionResponse> savedSubscriptionUpdates;
	/**
	 * Single listener instance: registered for subscription messages in the constructor, and also
	 * called directly when buffered updates are replayed.
	 */
	private VsimListListener vsimListListener;
	
	/**
	 * Composite map key, so one id under two device types gives two separate entries, e.g.
	 * "100(A)" and "100(B)" in toString form.
	 */
	private class VsimKey {
		private String id;
		private String deviceType;
		
		public VsimKey(String id, String deviceType) {
			super();
			this.id = id;
			this.deviceType = deviceType;
		}
		
		@Override
		public String toString() {
			return id + "(" + deviceType + ")";
		}

		@Override
		public boolean equals(Object obj) {
			// Keys are equal only when both id and deviceType match; both fields must be non-null,
			// since equals and hashCode dereference them.
			if (obj instanceof VsimManager.VsimKey) {
				return id.equals(((VsimKey)obj).id) && deviceType.equals(((VsimKey)obj).deviceType);
			} else {
				return obj == this;
			}
		}
		
		@Override
		public int hashCode() {
			// XOR of the two field hashes, so equal keys always hash alike, as HashMap lookups
			// with freshly built keys require.
			return id.hashCode() ^ deviceType.hashCode();
		}
	}
	
	/**
	 * Creates a vSIM manager.
	 * 
	 * @param messageBox	message box for sending requests to the server.
	 * @param loginManager	login manager.
	 */
	public VsimManager(MessageBox messageBox, LoginManager loginManager) {
		super(messageBox, loginManager);
		this.messageBox = messageBox;
		vsims = new HashMap<VsimKey, Vsim>();
		savedSubscriptionUpdates = new HashSet<VsimSubscriptionResponse>();
		maxPortables = 0;
		receivedListResponse = false;
		vsimListListener = new VsimListListener();
		// Subscribing here means updates can arrive even before refresh; receivedListResponse is
		// still false, so they are buffered rather than applied.
		messageBox.addActivitySubscriber(ActivityConstants.VSIM_SUBSCRIPTION, vsimListListener);
	}

	/**
	 * Gets all vSIMs that are compatible with a given device.
	 * 
	 * @param device	device.
	 * @return	array with compatible vSIMs.
	 */
	public Vsim[] getVsimsCompatibleWithDevice(HasParameters device) {
		// Filters under the map lock and returns an array snapshot, so callers can iterate it
		// without holding the lock.
		ArrayList<Vsim> compatVsims = new ArrayList<Vsim>();
		synchronized (vsims) {
			for (Vsim vsim : vsims.values()) {
				if (vsim.isCompatibleWithDevice(device)) {
					compatVsims.add(vsim);
				}
			}
		}
		return compatVsims.toArray(new Vsim[compatVsims.size()]);
	}
	
	/**
	 * Gets all vSIMs that are compatible with a given template.
	 * 
	 * @param template	template to check compatibility with.
	 * @return	array with compatible vSIMs.
	 */
	@SuppressWarnings("unchecked")
	public Vsim[] getVsimsCompatibleWithTemplate(HasParameters template) {
		ArrayList<Vsim> compatVsims = new ArrayList<Vsim>();
		synchronized (vsims) {
			for (Vsim vsim : vsims.values()) {
				if (vsim.isCompatibleWithTemplate(template)) {
					compatVsims.add(vsim);
				}	
			}
		}
		return (Vsim[])compatVsims.toArray(new Vsim[compatVsims.size()]);
	}
	
	@Override
	public Vsim[] getItems() {
		synchronized (vsims) {
			// Returns a snapshot array; later changes to the map do not affect it.
			return vsims.values().toArray(new Vsim[vsims.values().size()]);
		}
	}
	
	/**
	 * Gets the specified vSIM.
	 * 
	 * @param id	id of vSIM.
	 * @param deviceType	device type of vSIM.
	 * @return	vSIM with specified id and device type.
	 */
	public Vsim getVsim(String id, String deviceType){	
		synchronized (vsims) {
			// A temporary key finds the entry because VsimKey compares by value, not by identity.
			return vsims.get(new VsimKey(id, deviceType));
		}
	}
	
	private void updateVsims(ArrayList<Vsim> vsimList) {
		synchronized (vsims) {
			for (Vsim vsim : vsimList) {
				VsimKey key = new VsimKey(vsim.getVsimId(), vsim.getDeviceType());
				// Replaces any existing entry with the same id and device type; if the list holds
				// duplicates, the last one wins.
				if (vsims.containsKey(key)) {
					vsims.remove(key);
				}
				vsims.put(key, vsim);
			}
		}
	}

	/**
	 * Removes entries by id and device type; vSIMs not present in the map are ignored.
	 */
	private void deleteVsims(ArrayList<Vsim> vsimList) {
		synchronized (vsims) {
			for (Vsim vsim : vsimList) {
				VsimKey key = new VsimKey(vsim.getVsimId(), vsim.getDeviceType());
				if (vsims.containsKey(key)) {
					vsims.remove(key);
				}
			}
		}
	}
	
	/** 
	 * Synchronizes list of vSIMs with server.
	 */	
	@Override
	public void refresh() {
		// Empties the map and resets receivedListResponse before subscribing. Updates arriving
		// between the subscription and the list response are then buffered, and only the ones
		// timestamped at or after the list are replayed.
		synchronized (vsims) {
			vsims.clear();
		}
		vsims.clear();
		receivedListResponse = false;
		SubscriptionRequest req = new SubscriptionRequest(ActivityConstants.VSIM_SUBSCRIPTION);
		setRequestHeaderInformation(req);
		req.setRequestType("subscribe");
		try {
			logger.fine("Sending vSim subscription request");
			String jobMessage = Translator.translate(TranslationId.SERV_JOB_VSIMMAN_SUBSCRIBING);
			ServerJob job = new ServerJob(req, jobMessage, new MessageListener() {
				
				public void newResponse(AbstractResponse resp) {
					logger.fine("Received response for vSim subscription");
					// The full list is requested only after the server acknowledges the
					// subscription, so no update can fall between the two.
					loadVsimListFromServer();
				}
				
				public void requestFailed(AbstractResponse resp) {
					logger.severe("vSim subscription failed");
				}
			});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			// A failed send is only logged; the map stays empty and receivedListResponse stays
			// false, so later updates keep being buffered.
			logger.log(Level.SEVERE, "Could not subscribe to number changes", e);
		}
	}

	@Override
	public void clear() {
		// Empties the map and fires a general change event with no specific vSIM;
		// receivedListResponse is left as it was.
		vsims.clear();
		fireModelObjectChanged();
	}
	
	
	/**
	 * Converts the server's attribute maps into Vsim objects. "on" and "db" count as true only
	 * when they equal "t", ignoring case; a missing value counts as false. A missing or
	 * non-numeric "p" leaves -1, because parseInt(null) also throws NumberFormatException.
	 * Example: {no=123, dt=X, on=T, p=abc} gives connected true, inDb false, pPredef -1. The "no"
	 * and "dt" values are passed as they are, while "di", "pv", "ps" and "lrt" go through
	 * Tools.isNull with "" as the default.
	 */
	private static final ArrayList<Vsim> toVsimArray(Vector<HashMap<String, String>> vector) {
		ArrayList<Vsim> vsims = new ArrayList<Vsim>();
		for (Iterator<HashMap<String, String>> it = vector.iterator(); it.hasNext();) {
			HashMap<String, String> attributes = it.next();
			boolean connected = (attributes.get("on") == null) ? false : (attributes.get("on").equalsIgnoreCase("t"));
			boolean inDb = (attributes.get("db") == null) ? false : (attributes.get("db").equalsIgnoreCase("t"));
			int pPredef = -1;
			try {
				pPredef = Integer.parseInt(attributes.get("p"));
			} catch (NumberFormatException e) {
				
			}
			vsims.add(new Vsim(attributes.get("no"), attributes.get("dt"), Tools.isNull(attributes.get("di"), ""), Tools.isNull(attributes.get("pv"), ""), connected, inDb, Tools.isNull(attributes.get("ps"), ""), pPredef, Tools.isNull(attributes.get("lrt"), "")));
		}
		return vsims;
	}
	
	
	public Transaction<Object> associateVsimWithDevice(Vsim vsim, String deviceId) {
		VsimAssociateDeviceRequest req = new VsimAssociateDeviceRequest();
		req.setVsimId(vsim.getVsimId());
		req.setDeviceType(vsim.getDeviceType());
		req.setDeviceId(deviceId);
		String msgPart1 = Translator.translate(TranslationId.SERV_JOB_VSIMMAN_ASS_1);
		String msgPart2 = Translator.translate(TranslationId.SERV_JOB_VSIMMAN_ASS_2);
		// Job text is part one, the vSIM id, part two, then the device id, separated by spaces.
		return sendRequest(req, msgPart1 + " " + vsim.getVsimId() + " " + msgPart2 + " " + deviceId);
	}

	// calls server to get the vsim list stored in PDM
	private void loadVsimListFromServer() {
		// Reset here as well, so a repeated list load also buffers updates until its own response
		// arrives.
		receivedListResponse = false;
		VsimListRequest req = new VsimListRequest();
		setRequestHeaderInformation(req);		
		try {
			String jobText = Translator.translate(TranslationId.SERV_JOB_VSIMMAN_GETTING_NBRS);	
			ServerJob job = new ServerJob(req, jobText, new MessageListener() {
												
				public void newResponse(AbstractResponse resp) {
					logger.fine("Received response for vSim list request");
					VsimListResponse vsimListResp = (VsimListResponse) resp;
					// The map is cleared and the flag is set before the list is loaded.
					// maxPortables is taken from the list response.
					synchronized (vsims) {
						vsims.clear();
					}
					receivedListResponse = true;
					maxPortables = ((VsimListResponse)resp).getMaxPortables();
					processLoadedVsimList(toVsimArray(vsimListResp.getVsimList()));				
					// Replay comes after the list is loaded, so buffered changes are applied on
					// top of the fresh list rather than being overwritten by it.
					applySavedSubscriptionUpdates(vsimListResp.getTimestamp());
				}									
							
				public void requestFailed(AbstractResponse resp) {
					logger.severe("vSim list request failed");
				}
			});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not update number list", e);
		}
	}

	/**
	 * Fills the map and then fires a single general change event, not one event per vSIM.
	 */
	private void processLoadedVsimList(ArrayList<Vsim> vsimList) {
		updateVsims(vsimList);
		fireModelObjectChanged();
	}

	// apply saved subscription responses, that come at a later time 
	// than the newest update received during loading of the vsim list from the server
	private void applySavedSubscriptionUpdates(long listResponseTimestamp) {
		// Example: with a list timestamp of 1000, a buffered update stamped 990 is dropped,
		// because the list already reflects it, while updates at 1000 and 1005 are applied. They
		// pass through the listener, and because the flag is now true they are applied instead of
		// being buffered again. The set is emptied either way.
		synchronized (savedSubscriptionUpdates) {
			if (savedSubscriptionUpdates.size() > 0) {
				logger.finer("Applying previously received subscription updates");
			}
			for (VsimSubscriptionResponse savedSubscriptionResponse : savedSubscriptionUpdates) {
				if (savedSubscriptionResponse.getTimestamp() >= listResponseTimestamp) {
					vsimListListener.newResponse(savedSubscriptionResponse);
				}
			}
			savedSubscriptionUpdates.clear();	
		}
	}
	
	
	public Vsim findVsim(String vsimId, String deviceType) {
		synchronized (vsims) {
			// Same lookup as getVsim, by id and device type.
			return vsims.get(new VsimKey(vsimId, deviceType));
		}
	}

	
	public Transaction<Integer> createVsim(String vsimId, String deviceType, String paramVersion, String templateId){
		// A single creation is a range request with empty prefix, empty last call number and empty
		// template id.
		return createVsims("", vsimId, "", deviceType, paramVersion, templateId);
	}
	
	
	public Transaction<Integer> createVsims(String vsimBaseName, String firstVsimCallNo, String lastVsimCallNo, String deviceType, String paramVersion, String templateId){
		VsimCreateRequest req = new VsimCreateRequest();
		
		if (vsimBaseName != "") {
			req.setPrefix(vsimBaseName);
		}
		req.setStartCallNo(firstVsimCallNo);
		req.setEndCallNo(lastVsimCallNo);
		req.setDeviceType(deviceType);
		req.setParameterVersion(paramVersion);
		if (templateId != "") {
			req.setTemplateId(templateId);
		}
		setRequestHeaderInformation(req);
		// Returned before the server answers; both callbacks store the response status as data. If
		// sending throws, the transaction is returned with no status set.
		final Transaction<Integer> transaction = new Transaction<Integer>();
		try {
			String jobMessage = Translator.translate(TranslationId.SERV_JOB_VSIMMAN_CREATING_NBRS);
			ServerJob job = new ServerJob(req, jobMessage, new MessageListener() {
				
						
				public void newResponse(AbstractResponse resp) {
					logger.fine("Received response for create vSIMs request");
					transaction.setData(resp.getStatus());
					transaction.setStatus(Transaction.Status.DONE);
				}
					
					
				public void requestFailed(AbstractResponse resp) {
					logger.fine("Create vSIMs request failed");
					transaction.setData(resp.getStatus());
					transaction.setStatus(Transaction.Status.ERROR);
				}
			});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not create vSIMs", e);			
		}
		return transaction;
	}

	public Transaction<Object> copyVsim(Vsim sourceVsim, String newVsimId) {
		VsimCopyRequest req = new VsimCopyRequest();
		req.setSourceVsimId(sourceVsim.getVsimId());
		req.setTargetVsimId(newVsimId);
		req.setDeviceType(sourceVsim.getDeviceType());
		String jobText = Translator.translate(TranslationId.SERV_JOB_VSIMMAN_COPYING);	
		return sendRequest(req, jobText);
	}

	
	public Transaction<Object> renameVsim(Vsim sourceVsim, String newVsimId) {
		VsimRenameRequest req = new VsimRenameRequest();
		req.setSourceVsimId(sourceVsim.getVsimId());
		req.setTargetVsimId(newVsimId);
		req.setDeviceType(sourceVsim.getDeviceType());
		String jobText = Translator.translate(TranslationId.SERV_JOB_VSIMMAN_RENAMING);	
		return sendRequest(req, jobText);
	}
	
	
	public Transaction<Object> vsimDeleteRequest(List<Vsim> vsims) {
		// Deletion is delegated to a VsimDeleter created for this manager, and its transaction is
		// returned as is.
		return new VsimDeleter(this).deleteVsims(vsims);
	}
	
	
	/**
	 * Removes the specified list of vSIMs from memory of server.
	 * 
	 * @param vsims	vSIMs to remove.
	 * @return	transaction object for the remove request. 
	 */
	@SuppressWarnings("unchecked")
	public Transaction<Object> removeVsims(Vsim[] vsims) {
		VsimDeleteRequest req = new VsimDeleteRequest();
		// Each vSIM is sent as a small map built by toBoundaryVsim.
		Vector<HashMap<String, String>> vsimList = new Vector<HashMap<String, String>>();
		for (Vsim vsim: vsims) {
			vsimList.add(toBoundaryVsim(vsim)); 
		}
		req.setVsims(vsimList);
		setRequestHeaderInformation(req);
		final Transaction<Object> transaction = new Transaction<Object>();
		try {
			String jobText = Translator.translate(TranslationId.SERV_JOB_VSIMMAN_DELETING);	
			ServerJob job = new ServerJob(req, jobText, new MessageListener() {
																							
				public void newResponse(AbstractResponse resp) {
					logger.fine(Thread.currentThread().getName() + ": Received response for delete vSIMs request");
					// Only the status is set on this transaction; it carries no data in either
					// outcome.
					transaction.setStatus(Transaction.Status.DONE);
				}									
							
															
				public void requestFailed(AbstractResponse resp) {
					logger.fine("Delete vSIMs request failed");
					transaction.setStatus(Transaction.Status.ERROR);
				}
			});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not delete vSIMs", e);
		}
		return transaction;
	}
	
	
	/**
	 * Builds the key map the server expects for one vSIM; e.g. id "123", type "X" gives
	 * {callno=123, devicetype=X}.
	 */
	public static final HashMap<String, String> toBoundaryVsim(Vsim vsim) {
		HashMap<String, String> subVsim = new HashMap<String, String>();
		subVsim.put("callno", vsim.getVsimId());
		subVsim.put("devicetype", vsim.getDeviceType());
		return subVsim;
	}
	
	
	@Override
	public Transaction<Map<String, String>> getCertificates(Vsim vsim) {
		VsimGetCertificatesRequest req = new VsimGetCertificatesRequest(vsim.getVsimId(), vsim.getDeviceType());
		setRequestHeaderInformation(req);
		String jobText = Translator.translate(TranslationId.SERV_JOB_VSIMMAN_GETTING_CERTS);	
		// The transaction comes from the inherited sendCertificateGetRequest.
		return sendCertificateGetRequest(req, jobText);
	}

	
	@Override
	public Transaction<Map<String, String>> getParameters(Vsim vsim) {
		VsimGetParametersRequest req = new VsimGetParametersRequest(vsim.getVsimId(), vsim.getDeviceType());
		setRequestHeaderInformation(req);
		String jobText = Translator.translate(TranslationId.SERV_JOB_VSIMMAN_GETTING_PARMS);	
		// The transaction comes from the inherited sendParameterGetRequest.
		return sendParameterGetRequest(req, jobText);
	}

	
	
	/**
	 * Imports contacts from a delimited text file into numbered parameters and sends them through
	 * the map variant. Each line with at least two tokens yields two entries. With
	 * firstparPosString "5" and parameters "name" and "num", the line "Ann;555" gives 5/name=Ann
	 * and 5/num=555, and the next accepted line uses 6. Shorter lines use no position, tokens
	 * after the second are ignored, and a non-numeric position throws NumberFormatException.
	 */
	public Transaction<Object> saveContacts(Vsim vsim, String firstNameParam, String firstNumberParam, String firstparPosString, 
									  File file) throws FileNotFoundException, IOException {
		Map<String, String> newParameters = new HashMap<String, String>();
		BufferedReader bufReader = null;
		boolean isUTF8File = true;
		
		if (!file.exists()) {
	        throw new FileNotFoundException();
		}

		// check encoding
		byte[] rawData = Tools.readFile(file);
		Tools.Encoding fileEncoding = Tools.Encoding.getEncoding(rawData);
		// isUTF8File stays true for every detected encoding except UTF8 whose bytes fail matches;
		// only that case falls back to FileReader.
		if (fileEncoding == Tools.Encoding.UTF8 && !fileEncoding.matches(rawData)) {
			isUTF8File = false;
		}
		
		// count possible delimiters
		int defCountSemiColons = 0;
		int defCountTabs = 0;
		// Delimiters are counted as raw bytes of the whole file, not per line.
		byte semiColon = ";".getBytes()[0];
		byte tab =  "\t".getBytes()[0];
		for (byte b : rawData) {
			if (b == tab) {
				defCountTabs++;
			}
			if (b == semiColon) {
				defCountSemiColons++;
			}
		}

		// Tab is chosen only when tabs strictly outnumber semicolons; a tie, including no
		// delimiters at all, chooses semicolon.
		String delimiter = (defCountSemiColons < defCountTabs) ? "\t" : ";";
		
		try {
			if (isUTF8File) {
				// Decodes the bytes already in memory, using the detected encoding's name.
				bufReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(rawData), fileEncoding.getName()));
			} else {
				// Rereads the file using the platform's default charset.
				bufReader = new BufferedReader(new FileReader(file));			
			}
			String line;
			int pos = Integer.parseInt(firstparPosString);
			while ((line = bufReader.readLine()) != null){
				// StringTokenizer merges adjacent delimiters and drops empty fields, so ";555" is
				// one token and that line is skipped.
				StringTokenizer strToken = new StringTokenizer(line, delimiter);
				if (strToken.countTokens() >= 2) {
					String name = strToken.nextToken();
					String number = strToken.nextToken();
				
					newParameters.put((new StringBuffer(Integer.toString(pos))).append("/").append(firstNameParam).toString(), name);
					newParameters.put((new StringBuffer(Integer.toString(pos))).append("/").append(firstNumberParam).toString(), number);
					pos++;
				}
			}	
		} catch (FileNotFoundException fnfe) {
			throw fnfe;
		} catch (IOException e) {
			throw e;
		}
			
		// The read exceptions are rethrown unchanged, so this call is reached only when the whole
		// file was parsed.
		return saveContacts(vsim, newParameters);
	}

	
	/**
	 * Sends each map entry as a contact, using the vSIM's parameter version. Returns null, not a
	 * transaction, when sending throws IOException, so callers must allow for null.
	 */
	public Transaction<Object> saveContacts(Vsim vsim, Map<String, String> contacts) {
		VsimSaveContactsRequest req = new VsimSaveContactsRequest();
		setRequestHeaderInformation(req);
		req.setDeviceType(vsim.getDeviceType());
		req.setVsimId(vsim.getVsimId());
		req.setParameterVersion(vsim.getParameterVersion());
		for (String key : contacts.keySet()) {
			req.addContact(key, contacts.get(key));
		}
		final Transaction<Object> transaction = new Transaction<Object>();
		try {			
			ServerJob job = new ServerJob(req, 
					SERV_JOB_SAVING_PARMS + " \"" + vsim.getVsimId() + "\"", new MessageListener() {

				public void newResponse(AbstractResponse resp) {
					logger.fine("New SaveContactsRequest response");
					transaction.setStatus(Transaction.Status.DONE);
				}

				public void requestFailed(AbstractResponse resp) {
					logger.fine("Save contacts request failed");
					transaction.setStatus(Transaction.Status.ERROR);
					// A translated error message is attached only on failure.
					transaction.setErrorMessage(Translator.translate(TranslationId.VSIM_PNL_SAVE_CONT_ERROR_MSG));
				}
			});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not save vSIM contacts", e);
			return null;
		}
		return transaction;
	}
	
	
	@Override
	public Transaction<Object> saveCertificate(Vsim vsim, String virtualName, byte[] fileStream) {
		return sendRequest(new VsimSaveCertificateRequest(vsim.getVsimId(), vsim.getDeviceType(), virtualName, fileStream), SERV_JOB_SAVING_CERT);
	}

	
	public Transaction<Object> removeCertificate(Vsim vsim, String virtualName) {
		// Sends the save-certificate request with an empty byte array under the given virtual
		// name.
		return sendRequest(new VsimSaveCertificateRequest(vsim.getVsimId(), vsim.getDeviceType(), virtualName, new byte[0]), SERV_JOB_SAVING_CERT);
	}
	
	
	@Override
	public Transaction<Object> saveParameters(Vsim vsim, Map<String, String> parameters) {
		VsimSaveParametersRequest req = new VsimSaveParametersRequest(vsim.getVsimId(), vsim.getDeviceType(), parameters);
		req.setDeviceType(vsim.getDeviceType());
		req.setVsimId(vsim.getVsimId());
		req.setParameterVersion(vsim.getParameterVersion());
		// The id and device type go both into the constructor and through the setters; the
		// parameter version is set only through its setter.
		return sendRequest(req, SERV_JOB_SAVING_PARMS);
	}
	
	
	/**
	 * Stores a vSIM on the server; unlike most methods here, a send failure marks the transaction
	 * ERROR at once.
	 */
	public Transaction<Object> storeInDatabase(final Vsim vsim) {
		VsimSaveRequest req = new VsimSaveRequest();
		setRequestHeaderInformation(req);
		req.setDeviceType(vsim.getDeviceType());
		req.setVsimId(vsim.getVsimId());
		final Transaction<Object> transaction = new Transaction<Object>();
		try {
			ServerJob job = new ServerJob(req, Translator.translate(TranslationId.SERV_JOB_VSIMMAN_STORE_PARMS) + " \"" + vsim.getVsimId() + "\"", new MessageListener() {
														
				public void newResponse(AbstractResponse resp) {
					logger.fine("vSIM save request response: " + vsim.getVsimId());
					transaction.setStatus(Transaction.Status.DONE);
				}									
							
				public void requestFailed(AbstractResponse resp) {
					// 408: request timeout
					if (resp.getStatus() == 408) {
						logger.severe("vSIM save request timed out: " + vsim.getVsimId());
						transaction.setData(Integer.valueOf(408));
						transaction.setStatus(Transaction.Status.TIMEOUT);
					} else {
						logger.fine("vSIM save request failed: " + vsim.getVsimId());
						transaction.setStatus(Transaction.Status.ERROR);
					}
				}
			});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not store vSIM parameters in database", e);
			transaction.setStatus(Transaction.Status.ERROR);
		}
		return transaction;
	}

	
	public Transaction<Object> importContactsFromVsim(Vsim destVsim, Vsim sourceVsim) {
		// Destination comes first and source second, in both the parameters and the request's
		// constructor.
		return sendRequest(
				new VsimCopyContactsRequest(destVsim.getVsimId(), destVsim.getDeviceType(), sourceVsim.getVsimId(), sourceVsim.getDeviceType())
				, Translator.translate(TranslationId.SERV_JOB_VSIMMAN_COPY_CONTACT));
	}

	
	public Transaction<Object> refreshDatabase(Vsim vsim) {
		VsimRefreshRequest req = new VsimRefreshRequest();
		req.setDeviceType(vsim.getDeviceType());
		req.setVsimId(vsim.getVsimId());
		// Job text is the translated refresh message followed by the quoted vSIM id.
		return sendRequest(req, Translator.translate(TranslationId.SERV_JOB_VSIMMAN_REFRESH) + " \"" + vsim.getVsimId() + "\"");
	}
	
	/**
	 * Gets maximum number of vSIMs.
	 * 
	 * @return	maximum number of vSIMs.
	 */
	public int getMaxNoOfVsims() {
		return maxPortables;
	}
	
	/**
	 * Gets maximum number of vSIMs that can be created
	 * with one request.
	 * 
	 * @return	maximum number of vSIMs that can be created
	 * 			with one request.
	 */
	public static int getMaxNoOfVsimsToCreate() {
		// 10000 when Config reports debug mode, 100 otherwise.
		return Config.isDebug() ? 10000 : 100;
	}
	
	/**
	 * Tests if a vSIM with given id and device type can 
	 * be created.
	 * 
	 * @param vsimId	id of vSIM.
	 * @param deviceType	device type of vSIM.
	 * @return	true if a vSIM with given id and device type
	 * 			can be created, else false.
	 */
	public boolean canCreate(String vsimId, String deviceType) {
		// Checks only the local map, so it reflects the state as of the last update received.
		synchronized (vsims) {
			return !vsims.containsKey(new VsimKey(vsimId, deviceType));	
		}
	}
	
	/**
	 * Tests if a list of vSIMs with given id and device type can 
	 * be created.
	 * 
	 * @param prefix	prefix of vSIM ids.
	 * @param startId	start id of vSIMs.
	 * @param endId	end id of vSIMs.
	 * @param deviceType	device type of vSIMs.
	 * @return	true if a list of vSIMs with given id, list size and device type
	 * 			can be created, else false.
	 */
	public boolean canCreate(String prefix, String startId, String endId, String deviceType) {
		// Zero-pads each number to the length of the longer bound. Example: prefix "A", start
		// "008", end "012" gives the pattern "000", and A008 through A012 are checked. Non-numeric
		// bounds return false, and end must be greater than start.
		int length = startId.length();
		if (endId.length() > length) {
			length = endId.length();
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			sb.append("0");
		}
		DecimalFormat formatter = new DecimalFormat(sb.toString());
		int start = 0;
		int end = 0;
		try {
			start = Integer.parseInt(startId);
			end = Integer.parseInt(endId);
		} catch (NumberFormatException e) {
			return false;
		}
		if ((end - start) <= 0) {
			return false;
		}
		for (int i = start; i <= end; i++) {
			if (!canCreate(prefix + formatter.format(i), deviceType)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Gets current number of saved vSIMs. 
	 * 
	 * @return	current number of saved vSIMs.
	 */
	public int getNoOfSavedVsims() {
		// Counts only the vSIMs whose isInDb flag is set.
		int count = 0;
		synchronized (vsims) {
			for (Vsim vsim : vsims.values()) {
				if (vsim.isInDb()) {
					count++;
				}
			}
		}
		return count;
	}
	
	/**
	 * Gets current number of vSIMs. 
	 * 
	 * @return	current number of vSIMs.
	 */
	public int getNoOfVsims() {
		synchronized (vsims) {
			return vsims.size();
		}
	}
	
	/**
	 * Exports vSIMs to csv file.
	 * 
	 * @param vsimList list of vSIMs.
	 * @param exportFile file to export vSIMs to.
	 * @return transaction with a list of error messages, 
	 * 		   if operation fails.
	 */
	public Transaction<List<String>> exportVsims(List<Vsim> vsimList, File exportFile) {
		return exportVsims(vsimList, exportFile, 1);
	}
	
	/**
	 * Exports vSIMs to csv file with specified delimiter.
	 * 
	 * @param vsimList list of vSIMs.
	 * @param exportFile file to export vSIMs to.
	 * @param delimiterType delimiter type.
	 * @return transaction with a list of error messages, 
	 * 		   if operation fails.
	 */
	public Transaction<List<String>> exportVsims(List<Vsim> vsimList, File exportFile, int delimiterType) {
		// Status is set by whichever exporter callback fires; on failure the error list becomes
		// the data. If the exporter calls back later, the transaction is still pending when
		// returned.
		final Transaction<List<String>> transaction = new Transaction<List<String>>();
		VsimExporter exporter = new VsimExporter(this);
		exporter.addExportListener(new ExportListener() {
			
			public void exportFailed(List<String> errorList) {
				transaction.setData(errorList);
				transaction.setStatus(Transaction.Status.ERROR);				
			}

			public void exportSucceeded() {
				transaction.setStatus(Transaction.Status.DONE);
			}
		});
		exporter.exportVsims(vsimList, exportFile, delimiterType);
		return transaction;
	}
	
	/**
	 * Applies subscription updates to the map and turns each operation into per-vSIM change
	 * events.
	 */
	private class VsimListListener implements MessageListener{

		public void newResponse(AbstractResponse resp) {
			VsimSubscriptionResponse response = (VsimSubscriptionResponse) resp;
			// Buffered responses are replayed later by applySavedSubscriptionUpdates.
			if (!receivedListResponse) {
				// postpone processing of subscription response, until list response is received
				savedSubscriptionUpdates.add(response);
				return;
			}
			String operation = response.getOperation();
			// Null or blank operations are dropped before maxPortables is read, so they leave the
			// limit unchanged.
			if (operation == null || operation.trim().length() == 0) {
				return;
			}

			maxPortables = response.getMaxPortables();
			ArrayList<Vsim> vsims = toVsimArray(response.getVsimList());
			// "add" and "login" match case-sensitively, the rest ignore case. "new" and
			// "deviceidchanged" store all vSIMs and fire NEW and CONFLICT; "delete" removes them
			// and fires DELETED. Any other operation updates only maxPortables.
			if (operation.equals("add")){
				handleAdd(vsims);
			} else if (operation.equals("login") || operation.equalsIgnoreCase("status")
					|| operation.equalsIgnoreCase("parametersupdated") || operation.equalsIgnoreCase("edit")) {
				handleEdit(vsims);
			} else if (operation.equalsIgnoreCase("new")) {
				updateVsims(vsims);
				notifyChange(vsims, Change.NEW);
			} else if (operation.equalsIgnoreCase("delete")) {
				deleteVsims(vsims);
				notifyChange(vsims, Change.DELETED);
			} else if (operation.equalsIgnoreCase("logoff"))  {
				handleLogoff(vsims);
			} else if (operation.equalsIgnoreCase("deviceidchanged"))  {
				updateVsims(vsims);
				notifyChange(vsims, Change.CONFLICT);
			}
		}

		public void requestFailed(AbstractResponse resp) {
			// ignore
		}
		
		/**
		 * Fires one event per vSIM, in list order.
		 */
		private void notifyChange(ArrayList<Vsim> vsims, Change changeType) {
			for (Vsim vsim : vsims) {
				fireModelObjectChanged(vsim, changeType);
			}	
		}

		/**
		 * vSIMs still flagged in the database are kept and reported MODIFIED; the rest are removed
		 * from the map and reported DELETED.
		 */
		private void handleLogoff(ArrayList<Vsim> vsims) {
			ArrayList<Vsim> existingVsims = new ArrayList<Vsim>();
			ArrayList<Vsim> noLongerSavedVsims = new ArrayList<Vsim>();
			for (Vsim vsim : vsims) {
				if (vsim.isInDb()) {
					existingVsims.add(vsim);
				} else {
					noLongerSavedVsims.add(vsim);
				}
			}
			updateVsims(existingVsims);
			deleteVsims(noLongerSavedVsims);
			notifyChange(existingVsims, Change.MODIFIED);
			notifyChange(noLongerSavedVsims, Change.DELETED);
		}

		
		/**
		 * The split into new and modified must happen before updateVsims, because after the update
		 * every vSIM would already be found.
		 */
		private void handleEdit(ArrayList<Vsim> vsims) {
			ArrayList<Vsim> addedVsims = new ArrayList<Vsim>();
			ArrayList<Vsim> modifiedVsims = new ArrayList<Vsim>();
			for (Vsim vsim : vsims) {
				if (getVsim(vsim.getVsimId(), vsim.getDeviceType()) != null) {
					modifiedVsims.add(vsim);
				} else {
					addedVsims.add(vsim);
				}
			}
			updateVsims(vsims);				
			notifyChange(addedVsims, Change.NEW);
			notifyChange(modifiedVsims, Change.MODIFIED);
		}

		
		/**
		 * Same split as handleEdit, but vSIMs not yet present are reported as ADD instead of NEW.
		 */
		private void handleAdd(ArrayList<Vsim> vsims) {
			ArrayList<Vsim> addedVsims = new ArrayList<Vsim>();
			ArrayList<Vsim> modifiedVsims = new ArrayList<Vsim>();
			for (Vsim vsim : vsims) {
				if (getVsim(vsim.getVsimId(), vsim.getDeviceType()) != null) {
					modifiedVsims.add(vsim);
				} else {
					addedVsims.add(vsim);
				}
			}
			updateVsims(vsims);				
			notifyChange(addedVsims, Change.ADD);
			notifyChange(modifiedVsims, Change.MODIFIED);
		}
	}
}

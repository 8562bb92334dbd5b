/*
 * Keeps a client-side cache of vSims keyed by numeric id and wraps each vSim operation in a server
 * job whose outcome is reported through a returned Transaction. refresh() subscribes to vSim
 * activity, and the subscription acknowledgement triggers loadVsimListFromServer, which replaces
 * the cache with the full server list. Subscription pushes that arrive before that list are
 * buffered in savedSubscriptionUpdates and replayed once it has been applied. The vsims map is the
 * shared state, guarded by synchronizing on the map itself. Views learn of changes through
 * fireModelObjectChanged. The request methods shown here never edit the cache themselves; changes
 * reach it only through later subscription pushes or list loads.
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
import com.ralvenex.pdmgui.model.parameters.ParameterMapValue;
import com.ralvenex.pdmgui.model.vsims.external.VsimParametersExportListener;
import com.ralvenex.pdmgui.model.vsims.external.VsimParametersExporter;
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
import com.ralvenex.pdmgui.remote.vsims.VsimGetContactsRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimGetParametersRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimListRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimListResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimLockRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimRefreshRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimRenameRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimSaveCertificateRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimSaveContactsRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimSaveParametersRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimSaveRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimSetDescriptionRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimSubscriptionResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimUnlockRequest;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents the set of vSims.
 * 
 * vSims may be added, removed or changed by this class.
 */
public final class VsimManager extends PdmServerObjectManager<Vsim> implements ParameterManager<Vsim> {

  // attributes ===============================================================

  private static final Logger logger = Logger.getLogger(VsimManager.class.getName());

  private final MessageBox messageBox;
  /**
   * Last limit reported by the server, taken from either the list response or any subscription
   * push that carries an operation; 0 until the first of these arrives.
   */
  private int maxPortables;
  /**
   * False from construction, and again after each refresh or list request is issued, until a list
   * response is processed; while false, every subscription push is buffered instead of applied.
   */
  private boolean receivedListResponse;
  /**
   * Cache keyed by vSim id; every access in this class except clear() and the second clear in
   * refresh() synchronizes on this map object.
   */
  private HashMap<VsimKey, Vsim> vsims;
  /**
   * Pushes received before the list response, kept until applySavedSubscriptionUpdates replays the
   * ones that are not older than the list.
   */
  private HashSet<VsimSubscriptionResponse> savedSubscriptionUpdates;
  /**
   * Held in a field so that buffered updates can be replayed through the same handler that
   * processes live pushes.
   */
  private VsimListListener vsimListListener;

  /** For use in server jobs. */
  private static final String SERV_JOB_SAVING_PARMS = Translator.translate(TranslationId.SERV_JOB_VSIMMAN_SAVING_PARMS);

  /** For use in server jobs. */
  private static final String SERV_JOB_SAVING_CERT = Translator.translate(TranslationId.SERV_JOB_VSIMMAN_SAVING_CERT);

  // construction =============================================================

  /**
   * Creates the manager and subscribes to vSim activity.
   * 
   * @param messageBox used to communicate with the server
   * @param loginManager the login manager
   */
  public VsimManager(MessageBox messageBox, LoginManager loginManager) {
    super(messageBox, loginManager);

    this.messageBox = messageBox;
    vsims = new HashMap<VsimKey, Vsim>();
    savedSubscriptionUpdates = new HashSet<VsimSubscriptionResponse>();
    maxPortables = 0;
    receivedListResponse = false;
    this.vsimListListener = new VsimListListener();
    // The listener is registered before any subscribe or list request is sent, so early pushes are
    // caught and buffered, because receivedListResponse is still false at this point.
    messageBox.addActivitySubscriber(ActivityConstants.VSIM_SUBSCRIPTION, vsimListListener);
  }

  // public methods ===========================================================

  public Vsim[] getVsimsCompatibleWithDevice(HasParameters device) {
    // Collects matches while holding the map lock, then copies them into an array so that callers
    // iterate over a snapshot without holding the lock; returns an empty array when nothing
    // matches.
    ArrayList<Vsim> relevantVsims = new ArrayList<Vsim>();
    synchronized (vsims) {
      for (Vsim vs : vsims.values()) {
        if (vs.isCompatibleWithDevice(device)) {
          relevantVsims.add(vs);
        }
      }
    }
    Vsim[] relevantVsimsArray = new Vsim[relevantVsims.size()];
    relevantVsims.toArray(relevantVsimsArray);
    return relevantVsimsArray;
  }

  /**
   * Same snapshot approach as the device variant, filtered with isCompatibleWithTemplate instead.
   */
  public Vsim[] getVsimsCompatibleWithTemplate(HasParameters template) {
    ArrayList<Vsim> relevantVsims = new ArrayList<Vsim>();
    synchronized (vsims) {
      for (Vsim vs : vsims.values()) {
        if (vs.isCompatibleWithTemplate(template)) {
          relevantVsims.add(vs);
        }
      }
    }
    Vsim[] relevantVsimsArray = new Vsim[relevantVsims.size()];
    relevantVsims.toArray(relevantVsimsArray);
    return relevantVsimsArray;
  }

  /**
   * Finds the vSim assigned to
   * the device ID <code>deviceId</code>.
   * 
   * @param deviceId the ID of the device to which the requested vSim is
   * assigned
   * @return the vSim assigned to the device, or null if the device isn't
   * assigned to any vSim
   */
  public Vsim getVsimByDeviceId(String deviceId) {
    // Linear scan of the cache that returns the first vSim whose device id equals the argument;
    // with several matches, HashMap iteration order decides which one is returned.
    Vsim currentVsim;

    synchronized (vsims) {
      for (Iterator<Vsim> i = vsims.values().iterator(); i.hasNext();) {
        currentVsim = (Vsim) i.next();
        if (currentVsim.getDeviceId().equals(deviceId)) {
          return currentVsim;
        }
      }
    }
    return null;
  }

  /**
   * @see PdmServerObjectManager#getItems()
   */
  @Override
  public Vsim[] getItems() {
    // Returns a snapshot array, so later cache changes don't show up in it.
    Vsim[] vsimArray = null;

    synchronized (vsims) {
      vsimArray = new Vsim[vsims.values().size()];
      vsimArray = (Vsim[]) vsims.values().toArray(vsimArray);
    }

    return vsimArray;
  }

  public Vsim getVsim(long id) {
    synchronized (vsims) {
      // Lookup builds a fresh VsimKey; this works because VsimKey equality depends only on the id.
      return (Vsim) vsims.get(new VsimKey(id));
    }
  }

  public Vsim getVsim(VsimKey key) {
    synchronized (vsims) {
      return (Vsim) vsims.get(key);
    }
  }

  /**
   * Entries whose ids are already cached are replaced by the new objects as a whole rather than
   * merged; remove and put happen under one lock, so readers never see the id missing.
   */
  private void updateVsims(ArrayList<Vsim> newOrUpdatedVsims) {
    synchronized (vsims) {
      VsimKey key;
      for (Vsim vs : newOrUpdatedVsims) {
        key = new VsimKey(vs.getId());
        if (vsims.containsKey(key)) {
          vsims.remove(key);
        }
        vsims.put(key, vs);
      }
    }
  }

  /**
   * Only the id of each given vSim is used; ids that are not cached are ignored.
   */
  private void deleteVsims(ArrayList<Vsim> vsimsToDelete) {
    synchronized (vsims) {
      VsimKey key;
      for (Vsim vs : vsimsToDelete) {
        key = new VsimKey(vs.getId());
        if (vsims.containsKey(key)) {
          vsims.remove(key);
        }
      }
    }
  }

  /**
   * @see PdmServerObjectManager#refresh()
   */
  @Override
  public void refresh() {
    // Resetting the flag after emptying the cache makes pushes that arrive from now on wait in the
    // buffer until the new list is loaded.
    synchronized (vsims) {
      vsims.clear(); // clear vsims without notifying the views
    }
    vsims.clear();
    this.receivedListResponse = false;
    SubscriptionRequest subRq = new SubscriptionRequest(ActivityConstants.VSIM_SUBSCRIPTION);
    this.setRequestHeaderInformation(subRq);
    // The acknowledgement handler below starts the full list load, so the list is always requested
    // after the subscription is in place.
    subRq.setRequestType("subscribe");
    try {
      logger.fine("Sending vSim subscription request");
      String subscribing = Translator.translate(TranslationId.SERV_JOB_VSIMMAN_SUBSCRIBING);
      ServerJob sj = new ServerJob(subRq, subscribing, new MessageListener() {
        /**
         * @see MessageListener#newResponse(AbstractResponse)
         */
        @Override
        public void newResponse(AbstractResponse response) {
          logger.fine("Received response for vSim subscription");
          // The full list is requested only after the subscription is acknowledged; on failure,
          // only a log entry is written and the cache stays empty.
          loadVsimListFromServer();
        }

        /**
         * @see MessageListener#requestFailed(AbstractResponse)
         */
        @Override
        public void requestFailed(AbstractResponse errorResponse) {
          logger.severe("vSim subscription failed");
        }
      });
      messageBox.sendRequest(sj);

    } catch (IOException e1) {
      // If sending fails, no list request follows and the cache remains empty until another
      // refresh.
      logger.log(Level.SEVERE, "Could not subscribe to number changes", e1);
    }
  }

  /**
   * @see PdmServerObjectManager#clear()
   */
  @Override
  public void clear() {
    // Unlike refresh, this notifies listeners, so views redraw with an empty model.
    this.vsims.clear();
    fireModelObjectChanged();
  }

  /**
   * Converts server records into Vsim objects. Online and saved-in-db are true only when the field
   * equals Vsim.TRUE, ignoring case; an absent field gives false. Progress and lock fall back to
   * -1, and login time to 0, when the field is missing or not numeric, since parsing null also
   * throws NumberFormatException. For example, progress "42" gives 42 and "abc" gives -1. The vSim
   * id is parsed without a fallback, so a record with a missing or non-numeric id makes the whole
   * conversion throw.
   */
  private static final ArrayList<Vsim> toVsimArray(Set<VsimListResponse.Vsim> vsimSet) {
    ArrayList<Vsim> al = new ArrayList<Vsim>();
    for (VsimListResponse.Vsim vs : vsimSet) {
      String onlineStr = (String) vs.xmlData.get(Vsim.ONLINE);
      boolean online = onlineStr == null ? false : onlineStr.equalsIgnoreCase(Vsim.TRUE);
      String savedInDbStr = (String) vs.xmlData.get(Vsim.SAVED_IN_DB);
      boolean savedInDb = savedInDbStr == null ? false : savedInDbStr.equalsIgnoreCase(Vsim.TRUE);

      int progress;
      try {
        progress = Integer.parseInt(vs.xmlData.get(Vsim.PROGRESS));
      } catch (NumberFormatException ex) {
        progress = -1;
      }

      long locked;
      try {
        locked = Long.parseLong(vs.xmlData.get(Vsim.LOCKED));
      } catch (NumberFormatException ex) {
        locked = -1;
      }

      long loginTime;
      try {
        loginTime = Long.parseLong(vs.xmlData.get(Vsim.LOGIN_TIME));
      } catch (NumberFormatException ex) {
        loginTime = 0L;
      }

      Vsim vsim = new Vsim(Long.parseLong(vs.xmlData.get(Vsim.VSIM_ID)), vs.xmlData.get(Vsim.CALL_NO),
          vs.xmlData.get(Vsim.DEVICE_TYPE), Tools.isNull(vs.xmlData.get(Vsim.DEVICE_ID), ""),
          Tools.isNull(vs.xmlData.get(Vsim.PARAMETER_VERSION), ""), online, savedInDb,
          Tools.isNull(vs.xmlData.get(Vsim.STATUS), ""), progress, Tools.isNull(vs.xmlData.get(Vsim.LAST_RUN_TEMPLATE), ""),
          locked, Tools.isNull(vs.xmlData.get(Vsim.DESCRIPTION), ""), Tools.isNull(vs.xmlData.get(Vsim.CURRENT_CALL_NO), ""),
          loginTime, Tools.isNull(vs.xmlData.get(Vsim.MASTER_IP), ""), Tools.isNull(vs.xmlData.get(Vsim.DH_IP), ""),
          vs.capabilities.toArray(new String[0]));

      al.add(vsim);
    }
    return al;
  }

  public Transaction<Object> associateVsimWithDevice(Vsim vsim, String deviceId) {
    VsimAssociateDeviceRequest rq = new VsimAssociateDeviceRequest();
    rq.setVsimId(vsim.getId());
    rq.setDeviceId(deviceId);

    String jobTxt1 = Translator.translate(TranslationId.SERV_JOB_VSIMMAN_ASS_1);
    String jobTxt2 = Translator.translate(TranslationId.SERV_JOB_VSIMMAN_ASS_2);
    // The job label is built from two translated fragments around the vSim's display id and the
    // device id; the request itself carries the numeric id.
    String jobTxt = jobTxt1 + " " + vsim.getVsimId() + " " + jobTxt2 + " " + deviceId;

    return sendRequest(rq, jobTxt);
  }

  private void loadVsimListFromServer() {
    // Reset here as well so that pushes arriving while the list request is pending are buffered
    // rather than applied to a cache that is about to be cleared.
    this.receivedListResponse = false;
    VsimListRequest rq = new VsimListRequest();
    this.setRequestHeaderInformation(rq);
    try {
      String gettingNumbers = Translator.translate(TranslationId.SERV_JOB_VSIMMAN_GETTING_NBRS);
      ServerJob sj = new ServerJob(rq, gettingNumbers, new MessageListener() {
        @Override
        public void newResponse(AbstractResponse response) {
          logger.fine("Received response for vSim list request");
          VsimListResponse vlr = (VsimListResponse) response;
          synchronized (vsims) {
            // The cache is cleared again on arrival because pushes may have been applied between
            // refresh and this response.
            vsims.clear();
          }
          // Set before the buffered updates are replayed: the replay calls the listener, which
          // would otherwise put each update back into the set that is being iterated.
          receivedListResponse = true;
          VsimManager.this.maxPortables = vlr.getMaxPortables();
          processLoadedVsimList(VsimManager.toVsimArray(vlr.getVsimList()));
          // The list's own timestamp is the cutoff that decides which buffered pushes still apply.
          applySavedSubscriptionUpdates(vlr.getTimestamp());
        }

        @Override
        public void requestFailed(AbstractResponse errorResponse) {
          logger.severe("vSim list request failed");
        }
      });

      this.messageBox.sendRequest(sj);
    } catch (IOException io) {
      logger.log(Level.SEVERE, "Could not update number list", io);
    }
  }

  private void processLoadedVsimList(ArrayList<Vsim> vsimList) {
    updateVsims(vsimList);
    // A single change notification is fired for the whole list, rather than one per vSim.
    this.fireModelObjectChanged();
  }

  /**
   * Replays only buffered pushes whose timestamp is at or after the list timestamp and drops older
   * ones. For example, with a list timestamp of 1000, pushes stamped 990 are dropped, while those
   * stamped 1000 and 1005 are applied. The set is a HashSet, so replay order is not by timestamp.
   * The buffer is emptied afterwards in every case.
   */
  private void applySavedSubscriptionUpdates(long timestamp) {
    synchronized (savedSubscriptionUpdates) {
      if (savedSubscriptionUpdates.size() > 0) {
        logger.finer("Applying previously received subscription updates");
      }
      for (VsimSubscriptionResponse ssResponse : savedSubscriptionUpdates) {
        if (ssResponse.getTimestamp() >= timestamp) {
          // Reuse the subscription listener to apply the saved update
          vsimListListener.newResponse(ssResponse);
        }
      }
      savedSubscriptionUpdates.clear();
    }
  }

  public Vsim findVsim(long vsimId) {
    synchronized (vsims) {
      // Same lookup as getVsim(long).
      return vsims.get(new VsimKey(vsimId));
    }
  }

  /**
   * Exact, case-sensitive match on both call number and device type; returns an empty array
   * without scanning when either argument is null or empty.
   */
  public Vsim[] findVsimsByCallNo(String callNo, String deviceType) {
    List<Vsim> vsimList = new ArrayList<Vsim>();
    if (callNo != null && !callNo.isEmpty() && deviceType != null && !deviceType.isEmpty()) {
      synchronized (vsims) {
        Iterator<Vsim> vs = vsims.values().iterator();
        while (vs.hasNext()) {
          Vsim nextVsim = vs.next();
          if (callNo.equals(nextVsim.getCallNo()) && deviceType.equals(nextVsim.getDeviceType())) {
            vsimList.add(nextVsim);
          }
        }
      }
      return vsimList.toArray(new Vsim[0]);
    } else {
      return vsimList.toArray(new Vsim[0]);
    }
  }

  public Transaction<Integer> createVsim(String callNo, String deviceType, String parameterVersion, String templateId) {
    // A single vSim is a range with an empty prefix and end number and no template.
    return createVsims("", callNo, "", deviceType, parameterVersion, templateId);
  }

  /**
   * Creates one or several vSims.
   */
  public Transaction<Integer> createVsims(String prefix, String startCallNo, String endCallNo, String deviceType, String parameterVersion,
      String templateId) {
    VsimCreateRequest rq = new VsimCreateRequest();
    if (prefix != "")
      rq.setPrefix(prefix);
    rq.setStartCallNo(startCallNo);
    rq.setEndCallNo(endCallNo);
    rq.setDeviceType(deviceType);
    rq.setParameterVersion(parameterVersion);
    if (templateId != "")
      rq.setTemplateId(templateId);
    this.setRequestHeaderInformation(rq);

    final Transaction<Integer> transaction = new Transaction<Integer>();

    try {
      String creating = Translator.translate(TranslationId.SERV_JOB_VSIMMAN_CREATING_NBRS);
      ServerJob sj = new ServerJob(rq, creating, new MessageListener() {
        @Override
        public void newResponse(AbstractResponse response) {
          logger.fine("Received response for create vSIMs request");
          // The response status code becomes the transaction data in both the success and the
          // failure handler, so callers can inspect the server's code.
          transaction.setData(response.getStatus());
          transaction.setStatus(Transaction.Status.DONE);
        }

        @Override
        public void requestFailed(AbstractResponse errorResponse) {
          logger.fine("Create vSIMs request failed");
          transaction.setData(errorResponse.getStatus());
          transaction.setStatus(Transaction.Status.ERROR);
        }
      });

      this.messageBox.sendRequest(sj);
    } catch (IOException io) {
      // When sending fails, the transaction is returned with no status set by this method.
      logger.log(Level.SEVERE, "Could not create vSIMs", io);
    }

    return transaction;
  }

  public Transaction<Object> copyVsim(Vsim source, String targetVsimId) {
    VsimCopyRequest rq = new VsimCopyRequest();
    rq.setSourceVsimId(source.getId());
    rq.setTargetVsimId(targetVsimId);
    return sendRequest(rq, Translator.translate(TranslationId.SERV_JOB_VSIMMAN_COPYING));
  }

  public Transaction<Object> renameVsim(Vsim source, String targetID) {
    // vSims with the IMMUTABLE_USERID capability get an ERROR transaction at once, and no request
    // is sent.
    if (source.hasCapability(VsimCapability.IMMUTABLE_USERID)) {
      Transaction<Object> result = new Transaction<Object>();
      result.setStatus(Transaction.Status.ERROR);
      return result;
    }
    VsimRenameRequest rq = new VsimRenameRequest();
    rq.setSourceVsimId(source.getId());
    rq.setTargetVsimId(targetID);
    return sendRequest(rq, Translator.translate(TranslationId.SERV_JOB_VSIMMAN_RENAMING));
  }

  /**
   * Removes several vSims
   * 
   * @param vsimsToRemove the vSims that should be removed
   */
  public Transaction<Object> vsimDeleteRequest(List<Vsim> vsimsToRemove) {
    // Deletion is delegated to a VsimDeleter created for this call and given this manager.
    VsimDeleter vsimDeleter = new VsimDeleter(VsimManager.this);
    return vsimDeleter.deleteVsims(vsimsToRemove);
  }

  /**
   * Removes several vSims.
   * 
   * @param vsimsToRemove the vSims that should be removed
   */
  public Transaction<Object> removeVsims(Vsim[] vsimsToRemove) {
    VsimDeleteRequest rq = new VsimDeleteRequest();
    Vector<HashMap<String, String>> vsimsVector = new Vector<HashMap<String, String>>();
    for (Vsim vis : vsimsToRemove) {
      // The delete request identifies each vSim by the three-field map from toBoundaryVsim.
      vsimsVector.add(VsimManager.toBoundaryVsim(vis));
    }
    rq.setVsims(vsimsVector);
    this.setRequestHeaderInformation(rq);

    final Transaction<Object> transaction = new Transaction<Object>();

    try {
      String deleting = Translator.translate(TranslationId.SERV_JOB_VSIMMAN_DELETING);
      ServerJob sj = new ServerJob(rq, deleting, new MessageListener() {
        @Override
        public void newResponse(AbstractResponse response) {
          logger.fine(Thread.currentThread().getName() + ": Received response for delete vSIMs request");
          transaction.setStatus(Transaction.Status.DONE);
        }

        @Override
        public void requestFailed(AbstractResponse errorResponse) {
          logger.fine("Delete vSIMs request failed");
          transaction.setStatus(Transaction.Status.ERROR);
        }
      });

      this.messageBox.sendRequest(sj);
    } catch (IOException io) {
      logger.log(Level.SEVERE, "Could not delete vSIMs", io);
    }

    return transaction;
  }

  /**
   * Reduces a vSim to the fields that the delete and description requests send. For example, id 17
   * with display id "0042" gives callno "0042", the device type, and id "17".
   */
  public static final HashMap<String, String> toBoundaryVsim(Vsim vs) {
    HashMap<String, String> data = new HashMap<String, String>();
    data.put("callno", vs.getVsimId());
    data.put("devicetype", vs.getDeviceType());
    data.put("id", Long.toString(vs.getId()));
    return data;
  }

  /**
   * @see com.ralvenex.pdmgui.model.parameters.ParameterManager#getCertificates(Object)
   */
  @Override
  public Transaction<Map<String, String>> getCertificates(Vsim vsim) {
    return sendCertificateGetRequest(new VsimGetCertificatesRequest(vsim.getId()),
        Translator.translate(TranslationId.SERV_JOB_VSIMMAN_GETTING_CERTS));
  }

  /**
   * Gets parameters for the given vSIM
   * 
   * @param vsim the vSIM for which parameters are needed
   * @return Transaction object to be updated when the request is complete
   */
  @Override
  public Transaction<Map<String, String>> getParameters(Vsim vsim) {
    return sendParameterGetRequest(new VsimGetParametersRequest(vsim.getId()), Translator.translate(TranslationId.SERV_JOB_VSIMMAN_GETTING_PARMS));
  }

  public Transaction<Map<String, String>> getContacts(Vsim vsim) {
    // Contacts travel through the same get path as parameters, using a contacts-specific request.
    return sendParameterGetRequest(new VsimGetContactsRequest(vsim.getId()), Translator.translate(TranslationId.SERV_JOB_VSIMMAN_GETTING_CNTS));
  }

  public Transaction<Object> saveContacts(Vsim vsim, Map<String, String> contacts) {
    VsimSaveContactsRequest rq = new VsimSaveContactsRequest();
    setRequestHeaderInformation(rq);
    rq.setVsimId(vsim.getId());
    // The vSim's current parameter version is sent together with the contacts.
    rq.setParameterVersion(vsim.getParameterVersion());
    for (Iterator<String> keys = contacts.keySet().iterator(); keys.hasNext();) {
      String name = (String) keys.next();
      rq.addContact(name, contacts.get(name));
    }
    final Transaction<Object> transaction = new Transaction<Object>();
    try {
      ServerJob sj = new ServerJob(rq, SERV_JOB_SAVING_PARMS + " \"" + vsim.getVsimId() + "\"", new MessageListener() {
        @Override
        public void newResponse(AbstractResponse response) {
          logger.fine("New SaveContactsRequest response");
          transaction.setStatus(Transaction.Status.DONE);
        }

        @Override
        public void requestFailed(AbstractResponse errorResponse) {
          logger.fine("Save contacts request failed");
          transaction.setStatus(Transaction.Status.ERROR);
          // On failure, a translated error message is attached in addition to the ERROR status,
          // for display by the caller.
          transaction.setErrorMessage(Translator.translate(TranslationId.VSIM_PNL_SAVE_CONT_ERROR_MSG));

        }
      });

      this.messageBox.sendRequest(sj);
    } catch (IOException io) {
      logger.log(Level.SEVERE, "Could not save vSIM contacts", io);
      // Returns null rather than a transaction when the request cannot be sent, so callers must
      // check for null.
      return null;
    }

    return transaction;
  }

  /**
   * @see com.ralvenex.pdmgui.model.parameters.ParameterManager#saveCertificate(Object, String, byte[])
   */
  @Override
  public Transaction<Object> saveCertificate(Vsim vsim, String fileName, byte[] cert) {
    return sendRequest(new VsimSaveCertificateRequest(vsim.getId(), fileName, cert), SERV_JOB_SAVING_CERT);
  }

  /**
   * Removes a certificate by saving it with empty content.
   */
  public Transaction<Object> removeCertificate(Vsim vsim, String fileName) {
    // Sends the certificate file name with zero-length content through the same request used for
    // saving.
    return sendRequest(new VsimSaveCertificateRequest(vsim.getId(), fileName, new byte[0]), SERV_JOB_SAVING_CERT);
  }

  /**
   * @see com.ralvenex.pdmgui.model.parameters.ParameterManager#saveParameters(Object, Map, Set)
   */
  @Override
  public Transaction<Object> saveParameters(Vsim vsim, Map<String, String> parametersToSave, Set<String> parametersToRemove) {
    // With id 0, the vSim is looked up by call number and device type, and the cached match is
    // used only when there is exactly one; otherwise the request goes out with id 0.
    if (vsim.getId() == 0L) {
      // look up the vSim by call number when no id is known
      Vsim[] vsimArray = findVsimsByCallNo(vsim.getCallNo(), vsim.getDeviceType());
      if (vsimArray.length == 1) {
        vsim = vsimArray[0];
      }
    }
    Map<String, ParameterMapValue> values = new HashMap<String, ParameterMapValue>();

    String paramName;
    for (Iterator<String> nameItr = parametersToSave.keySet().iterator(); nameItr.hasNext();) {
      paramName = (String) nameItr.next();
      // Every entry to save is marked as an add.
      values.put(paramName, new ParameterMapValue(parametersToSave.get(paramName), ParameterMapValue.Action.eActionAdd));
    }
    // Removals are written after the adds, so a name present in both collections ends up as a
    // removal, because put replaces the earlier entry. A null removal set is accepted, but the
    // save map must not be null.
    if (parametersToRemove != null) {
      for (Iterator<String> nameItr = parametersToRemove.iterator(); nameItr.hasNext();) {
        paramName = (String) nameItr.next();
        values.put(paramName, new ParameterMapValue(ParameterMapValue.Action.eActionRemove));
      }
    }

    // After a successful lookup, the id and parameter version come from the cached vSim, not from
    // the argument.
    VsimSaveParametersRequest vspr = new VsimSaveParametersRequest(vsim.getId(), values);
    vspr.setVsimId(vsim.getId());
    vspr.setParameterVersion(vsim.getParameterVersion());

    return sendRequest(vspr, SERV_JOB_SAVING_PARMS);
  }

  public Transaction<Object> storeInDatabase(Vsim vsim) {
    VsimSaveRequest vsr = new VsimSaveRequest();
    this.setRequestHeaderInformation(vsr);
    vsr.setVsimId(vsim.getId());

    final Transaction<Object> transaction = new Transaction<Object>();

    try {
      String storing = Translator.translate(TranslationId.SERV_JOB_VSIMMAN_STORE_PARMS);
      ServerJob sj = new ServerJob(vsr, storing + " \"" + vsim.getVsimId() + "\"", new MessageListener() {
        @Override
        public void newResponse(AbstractResponse response) {
          logger.fine("vSIM save request response: " + vsim.getVsimId());
          transaction.setStatus(Transaction.Status.DONE);
        }

        @Override
        public void requestFailed(AbstractResponse errorResponse) {
          // Status 408 is reported as TIMEOUT with 408 as data; every other failure becomes a
          // plain ERROR.
          if (errorResponse.getStatus() == 408) {
            logger.severe("vSIM save request timed out: " + vsim.getVsimId());
            transaction.setData(408);
            transaction.setStatus(Transaction.Status.TIMEOUT);
          }
          else {
            logger.fine("vSIM save request failed: " + vsim.getVsimId());
            transaction.setStatus(Transaction.Status.ERROR);
          }
        }
      });
      this.messageBox.sendRequest(sj);
    } catch (IOException io) {
      logger.log(Level.SEVERE, "Could not store vSIM parameters in database", io);
      // Unlike createVsims, a send failure here marks the transaction as ERROR before it is
      // returned.
      transaction.setStatus(Transaction.Status.ERROR);
    }

    return transaction;
  }

  public Transaction<Object> importContactsFromVsim(Vsim target, Vsim source) {
    // The request takes the target id first and the source id second, the reverse of this method's
    // argument names.
    return sendRequest(new VsimCopyContactsRequest(target.getId(), source.getId()), Translator.translate(TranslationId.SERV_JOB_VSIMMAN_COPY_CONTACT));
  }

  public Transaction<Object> refreshDatabase(Vsim vsim) {
    VsimRefreshRequest vrr = new VsimRefreshRequest();
    vrr.setVsimId(vsim.getId());
    return sendRequest(vrr, Translator.translate(TranslationId.SERV_JOB_VSIMMAN_REFRESH) + " \"" + vsim.getVsimId() + "\"");
  }

  public int getMaxNoOfVsims() {
    // Reflects the most recent server report; it is 0 before any list or push has arrived.
    return this.maxPortables;
  }

  public static int getMaxNoOfVsimsToCreate() {
    // Creation cap per request: 10000 in debug configuration and 100 otherwise.
    return Config.isDebug() ? 10000 : 100;
  }

  public boolean canCreate(String callNo, String deviceType) {
    // True when no cached vSim has this call number with this device type; null or empty arguments
    // also give true, because the lookup then returns nothing. Taking the map lock again inside
    // findVsimsByCallNo is allowed because Java monitors are reentrant.
    synchronized (vsims) {
      Vsim[] callNos = findVsimsByCallNo(callNo, deviceType);
      return callNos.length == 0;
    }
  }

  /**
   * Checks every number in the inclusive range, zero-padded to the longer of the two inputs. For
   * example, start "007" and end "12" give the pattern "000", so "007" through "012" are checked
   * with the prefix in front. The method returns false for non-numeric input, for an end below the
   * start, and for an end equal to the start.
   */
  public boolean canCreate(String prefix, String startCallNumber, String endCallNumber, String deviceType) {
    int patternLength = startCallNumber.length();
    int endNumberLength = endCallNumber.length();
    if (endNumberLength > patternLength) {
      patternLength = endNumberLength;
    }
    StringBuffer filler = new StringBuffer();
    for (int i = 0; i < patternLength; i++) {
      filler.append("0");
    }

    DecimalFormat df = new DecimalFormat(filler.toString());

    int start = 0;
    int end = 0;
    try {
      start = Integer.parseInt(startCallNumber);
      end = Integer.parseInt(endCallNumber);
    } catch (NumberFormatException enfe) {
      return false;
    }

    int numbersToLook = end - start;
    if (numbersToLook <= 0) {
      return false;
    }

    // Returns at the first number that already exists, so the remaining numbers are not checked.
    for (int callNo = start; callNo <= end; callNo++) {
      if (!canCreate(prefix + df.format(callNo), deviceType)) {
        return false;
      }
    }
    return true;
  }

  public int getNoOfSavedVsims() {
    int result = 0;
    // Counts only the cached vSims that report being stored in the database.
    synchronized (vsims) {
      for (Iterator<Vsim> vsimI = vsims.values().iterator(); vsimI.hasNext();) {
        Vsim vsim = vsimI.next();
        if (vsim.isInDb()) {
          ++result;
        }
      }
    }
    return result;
  }

  public int getNoOfVsims() {
    synchronized (vsims) {
      return this.vsims.size();
    }
  }

  public Transaction<List<String>> exportVsimsParameters(List<Vsim> vsimsToExport, File outpuFile) {
    // Uses 1 as the storeInDb argument.
    return exportVsimsParameters(vsimsToExport, outpuFile, 1);
  }

  public Transaction<List<String>> exportVsimsParameters(List<Vsim> vsimsToExport, File outpuFile, int storeInDb) {
    final Transaction<List<String>> transaction = new Transaction<List<String>>();
    final VsimParametersExporter exporter = new VsimParametersExporter(this);
    // The listener is attached before the export starts, so a result reported during exportVsims
    // is not missed; on failure, the error messages become the transaction data.
    exporter.addExportListener(new VsimParametersExportListener() {
      @Override
      public void exportFailed(List<String> errorMessages) {
        transaction.setData(errorMessages);
        transaction.setStatus(Transaction.Status.ERROR);
      }

      @Override
      public void exportSucceeded() {
        transaction.setStatus(Transaction.Status.DONE);
      }
    });
    exporter.exportVsims(vsimsToExport, outpuFile, storeInDb);
    return transaction;
  }

  public Transaction<Object> lockVsim(Vsim vsim, long lockPeriodInSec) {
    VsimLockRequest vslr = new VsimLockRequest();
    vslr.setVsim(vsim.getId());
    vslr.setTimeout(lockPeriodInSec);
    // The job label is the translated text followed directly by the display id.
    return sendRequest(vslr, Translator.translate(TranslationId.SERV_JOB_VSIMMAN_LOCK_VSIM) + vsim.getVsimId());
  }

  public Transaction<Object> unlockVsim(Vsim vsim) {
    VsimUnlockRequest vsur = new VsimUnlockRequest();
    vsur.setVsim(vsim.getId());
    return sendRequest(vsur, Translator.translate(TranslationId.SERV_JOB_VSIMMAN_UNLOCK_VSIM) + vsim.getVsimId());
  }

  /**
   * @see com.ralvenex.pdmgui.model.parameters.ParameterManager#setDescription(Object[], java.lang.String)
   */
  @Override
  public Transaction<?> setDescription(Vsim[] vsims, String description) {
    // The parameter named vsims hides the cache field here, so only the given array is used; all
    // vSims share a single request.
    Vector<HashMap<String, String>> vsimsVector = new Vector<HashMap<String, String>>();
    for (Vsim vis : vsims) {
      vsimsVector.add(VsimManager.toBoundaryVsim(vis));
    }
    VsimSetDescriptionRequest vsdr = new VsimSetDescriptionRequest(vsimsVector, description);
    return sendRequest(vsdr, Translator.translate(TranslationId.SERV_JOB_VSIMMAN_SET_DESC));
  }

  // private classes ==================================================================

  private static class VsimKey {
    /**
     * Equality and hash depend only on this id, so new keys built from an id find existing
     * entries.
     */
    private long id;

    public VsimKey(long id) {
      this.id = id;
    }

    @Override
    public String toString() {
      return Long.toString(this.id);
    }

    @Override
    public boolean equals(Object other) {
      // Keys are equal when their ids match; any other object is equal only if it is this same
      // instance.
      if (other instanceof VsimManager.VsimKey) {
        VsimKey otherKey = (VsimKey) other;
        return (this.id == otherKey.id);
      }
      return other == this;
    }

    @Override
    public int hashCode() {
      // Casting the long id to int means ids that differ only in their upper 32 bits share a hash
      // bucket, while equals still tells them apart.
      return (int) id;
    }
  }

  /**
   * Receives messages about the vSim subscription
   */
  private class VsimListListener implements MessageListener {
    /**
     * Buffers pushes until the list response has been processed, then applies each one to the
     * cache according to its operation.
     */
    @Override
    public void newResponse(AbstractResponse response) {
      VsimSubscriptionResponse ssr = (VsimSubscriptionResponse) response;
      if (!VsimManager.this.receivedListResponse) {
        savedSubscriptionUpdates.add(ssr);
        return;
      }

      String operation = ssr.getOperation();
      if (operation == null || operation.trim().length() == 0) { // ignore messages without an operation
        return;
      }

      // The limit is taken from every push that has an operation, including operations that are
      // not handled below.
      VsimManager.this.maxPortables = ssr.getMaxPortables();
      ArrayList<Vsim> vsimList = VsimManager.toVsimArray(ssr.getVsimList());
      // "add" and "login" are matched case-sensitively, the other operations ignoring case, and
      // unknown operations change nothing but the limit. "new" always reports NEW, while
      // "deviceidchanged" stores the vSims and reports CONFLICT.
      if (operation.equals("add")) {
        handleAdd(vsimList);
      } else if (operation.equals("login") || operation.equalsIgnoreCase("status") || operation.equalsIgnoreCase("edit")) {
        handleEdit(vsimList);
      } else if (operation.equalsIgnoreCase("new")) {
        updateVsims(vsimList);
        notifyChange(vsimList, Change.NEW);
      } else if (operation.equalsIgnoreCase("delete")) {
        deleteVsims(vsimList);
        notifyChange(vsimList, Change.DELETED);
      } else if (operation.equalsIgnoreCase("logoff")) {
        handleLogoff(vsimList);
      } else if (operation.equalsIgnoreCase("deviceidchanged")) {
        updateVsims(vsimList);
        notifyChange(vsimList, Change.CONFLICT);
      }
    }

    /**
     * Failed subscription messages are ignored here.
     */
    @Override
    public void requestFailed(AbstractResponse errorResponse) {
    }

    /**
     * One change event is fired per vSim, in list order.
     */
    private void notifyChange(ArrayList<Vsim> vsimList, Change change) {
      Iterator<Vsim> vsimIterator = vsimList.iterator();
      while (vsimIterator.hasNext()) {
        Vsim vs = vsimIterator.next();
        VsimManager.this.fireModelObjectChanged(vs, change);
      }
    }

    /**
     * Uses the database flag in the pushed data: vSims stored in the database stay cached and are
     * reported as MODIFIED, while the others are removed and reported as DELETED.
     */
    private void handleLogoff(ArrayList<Vsim> vsimList) {
      ArrayList<Vsim> newList = new ArrayList<Vsim>();
      ArrayList<Vsim> modList = new ArrayList<Vsim>();

      Iterator<Vsim> vsimIterator = vsimList.iterator();
      while (vsimIterator.hasNext()) {
        Vsim vs = vsimIterator.next();
        if (vs.isInDb()) {
          modList.add(vs);
        } else {
          newList.add(vs);
        }
      }

      VsimManager.this.updateVsims(modList);
      VsimManager.this.deleteVsims(newList);

      notifyChange(modList, Change.MODIFIED);
      notifyChange(newList, Change.DELETED);
    }

    /**
     * The vSims are sorted into new and known before updateVsims runs; after the update every one
     * would already be cached, and none would count as new.
     */
    private void handleEdit(ArrayList<Vsim> vsimList) {
      ArrayList<Vsim> newList = new ArrayList<Vsim>();
      ArrayList<Vsim> modList = new ArrayList<Vsim>();

      Iterator<Vsim> vsimIterator = vsimList.iterator();
      while (vsimIterator.hasNext()) {
        Vsim vs = vsimIterator.next();
        if (VsimManager.this.getVsim(vs.getId()) != null) {
          modList.add(vs);
        } else {
          newList.add(vs);
        }
      }

      VsimManager.this.updateVsims(vsimList);

      // NEW events fire before MODIFIED events.
      notifyChange(newList, Change.NEW);
      notifyChange(modList, Change.MODIFIED);
    }

    /**
     * Same sorting as handleEdit, except that unseen vSims are reported as ADD rather than NEW.
     */
    private void handleAdd(ArrayList<Vsim> vsimList) {
      ArrayList<Vsim> newList = new ArrayList<Vsim>();
      ArrayList<Vsim> modList = new ArrayList<Vsim>();

      Iterator<Vsim> vsimIterator = vsimList.iterator();
      while (vsimIterator.hasNext()) {
        Vsim vs = vsimIterator.next();
        if (VsimManager.this.getVsim(vs.getId()) != null) {
          modList.add(vs);
        } else {
          newList.add(vs);
        }
      }

      VsimManager.this.updateVsims(vsimList);

      notifyChange(newList, Change.ADD);
      notifyChange(modList, Change.MODIFIED);
    }

  }

}

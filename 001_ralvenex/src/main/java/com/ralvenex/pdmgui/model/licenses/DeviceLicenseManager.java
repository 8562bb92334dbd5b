/*
 * Keeps a client-side map of device licenses, keyed by serial number, in step with the server and
 * notifies model listeners of changes. refresh sends a subscription request, and its
 * acknowledgement triggers a full list request. The list replaces the map, then subscription
 * updates that arrived before it are replayed if they are not older than the list's timestamp.
 * After that, subscription updates apply new, edit and delete operations directly. Device changes
 * reported by the DeviceManager are merged into the device snapshots of matching licenses. Import,
 * delete, refresh, replace and replace-target requests return a Transaction whose status is set
 * when the server answers.
 */
package com.ralvenex.pdmgui.model.licenses;

import com.ralvenex.gui.PdmServerObjectManager;
import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.constants.StatusConstants;
import com.ralvenex.pdmgui.model.Change;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.model.vsims.external.VsimParametersExportListener;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.SubscriptionRequest;
import com.ralvenex.pdmgui.remote.licenses.DeviceLicenseDeleteRequest;
import com.ralvenex.pdmgui.remote.licenses.DeviceLicenseGetReplaceTargetsRequest;
import com.ralvenex.pdmgui.remote.licenses.DeviceLicenseGetReplaceTargetsResponse;
import com.ralvenex.pdmgui.remote.licenses.DeviceLicenseImportRequest;
import com.ralvenex.pdmgui.remote.licenses.DeviceLicenseListRequest;
import com.ralvenex.pdmgui.remote.licenses.DeviceLicenseListResponse;
import com.ralvenex.pdmgui.remote.licenses.DeviceLicenseRefreshRequest;
import com.ralvenex.pdmgui.remote.licenses.DeviceLicenseReplaceRequest;
import com.ralvenex.pdmgui.remote.licenses.DeviceLicenseSubscriptionResponse;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceLicenseManager extends PdmServerObjectManager<DeviceLicense> {
  private static final Logger logger = Logger.getLogger(DeviceLicenseManager.class.getName());

  /**
   * Keyed by serial number; the paths that clear, fill, update or remove entries synchronize on
   * this map object.
   */
  private final Map<String, DeviceLicense> licenses = new HashMap<String, DeviceLicense>();
  private final MessageBox messageBox;
  private final DeviceManager deviceManager;

  /**
   * Buffers subscription updates that arrive between a refresh and the next list response; drained
   * and emptied by applySavedSubscriptionUpdates.
   */
  private final HashSet<DeviceLicenseSubscriptionResponse> savedSubscriptionUpdates;
  private final SubscriptionListener subscriptionListener;
  /**
   * False from refresh until a list response arrives; while false, SubscriptionListener stores
   * updates instead of applying them.
   */
  private boolean receivedLicenseList;

  public DeviceLicenseManager(MessageBox messageBox, LoginManager loginManager,
      DeviceManager deviceManager) {
    super(messageBox, loginManager);
    this.messageBox = messageBox;
    this.deviceManager = deviceManager;
    savedSubscriptionUpdates = new HashSet<DeviceLicenseSubscriptionResponse>();
    receivedLicenseList = false;
    subscriptionListener = new SubscriptionListener();
    // Registered once here and kept for the manager's lifetime, so refresh only needs to send the
    // subscription request.
    messageBox.addActivitySubscriber(ActivityConstants.DEVICE_LICENSE_SUBSCRIPTION,
        subscriptionListener);
    deviceManager.addListener(new DeviceManagerListener());
  }

  @Override
  public DeviceLicense[] getItems() {
    // Returns a new array, so entries added later do not appear in an array already handed out.
    return licenses.values().toArray(new DeviceLicense[licenses.size()]);
  }

  /**
   * Refreshes the list of the licenses from server.
   */
  @Override
  public void refresh() {
    // Reset before subscribing so that updates arriving before the fresh list are buffered rather
    // than applied to the old map.
    receivedLicenseList = false;
    subscribeToUpdates();
  }

  /**
   * Clears current content and sends notification to listeners.
   */
  @Override
  public void clear() {
    synchronized (licenses) {
      licenses.clear();
    }
    fireModelObjectChanged();
  }

  /**
   * Returns a DeviceLicense-object specified by serialNumber.
   * 
   * @param serialNumber device serialNumber
   * @return {@link DeviceLicense} or null if not found
   */
  public DeviceLicense getLicense(String serialNumber) {
    return licenses.get(serialNumber);
  }

  /**
   * Exports selected device licenses to xml file.
   * 
   * @param licenses
   * @param file 
   * @return the transaction of the operation
   */
  public Transaction<List<String>> exportDevices(DeviceLicense[] licenses, File file) {
    // The export listener sets the transaction's status; on failure the data is the error list
    // given to exportFailed.
    final Transaction<List<String>> transaction = new Transaction<List<String>>();

    DeviceLicenseExporter exporter = new DeviceLicenseExporter();
    exporter.addExportListener(new VsimParametersExportListener() {

      @Override
      public void exportFailed(List<String> errorList) {
        transaction.setData(errorList);
        transaction.setStatus(Transaction.Status.ERROR);
      }

      @Override
      public void exportSucceeded() {
        transaction.setStatus(Transaction.Status.DONE);
      }
    });

    exporter.exportDeviceLicenses(licenses, file);
    return transaction;
  }

  /**
   * Sends the subscription request to server.
   */
  private void subscribeToUpdates() {
    SubscriptionRequest subRequest = new SubscriptionRequest(ActivityConstants.DEVICE_LICENSE_SUBSCRIPTION);
    setRequestHeaderInformation(subRequest);
    // Marks this as a subscribe request for the license activity.
    subRequest.setRequestType("subscribe");
    try {
      logger.fine("Sending device subscription request");
      String description = Translator.translate(TranslationId.DEV_LCSN_MNGR_SUBSCRIBING);
      ServerJob subscribeJob = new ServerJob(subRequest, description, new MessageListener() {

        @Override
        public void newResponse(AbstractResponse response) {
          logger.fine("Device subscription response received");
          // The acknowledgement only starts the full list fetch; if the request fails,
          // receivedLicenseList stays false and later updates keep being buffered.
          updateLicensesFromServer();
        }

        @Override
        public void requestFailed(AbstractResponse response) {
          logger.severe("Device subscription request failed");
        }
      });
      messageBox.sendRequest(subscribeJob);
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Failed to send device subscription request", e);
    }
  }

  /**
   * Sends request to the server to get updated device license list.
   */
  private void updateLicensesFromServer() {
    DeviceLicenseListRequest request = new DeviceLicenseListRequest();
    setRequestHeaderInformation(request);

    try {
      logger.fine("Sending device license list request");
      String description = Translator.translate(TranslationId.DEV_LCSN_MNGR_GET_LIST);
      ServerJob job = new ServerJob(request, description, new MessageListener() {

        @Override
        public void newResponse(AbstractResponse response) {
          logger.fine("Device list response received");
          DeviceLicenseListResponse listResponse = (DeviceLicenseListResponse) response;
          // Set before the replay below because the replay calls SubscriptionListener.newResponse,
          // which would otherwise put the updates back into the buffer it is iterating.
          receivedLicenseList = true;
          processLicenseListResponse(listResponse);
          // Buffered updates are checked against the list's timestamp; those older than the list
          // are dropped.
          applySavedSubscriptionUpdates(listResponse.getTimestamp());
        }

        @Override
        public void requestFailed(AbstractResponse response) {
          logger.severe("Device list request failed");
        }
      });
      messageBox.sendRequest(job);
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Could not get device license list", e);
    }
  }

  /**
   * Imports selected xml file to the server.
   * 
   * @param file
   * @return the transaction of the operation
   */
  public Transaction<File> importLicenses(File file) {
    final Transaction<File> transaction = new Transaction<File>();
    DeviceLicenseImportRequest request = new DeviceLicenseImportRequest(file);
    setRequestHeaderInformation(request);

    try {
      logger.fine("Sending device license file import request");
      String description = Translator.translate(TranslationId.DEV_LCSN_MNGR_IMPORT_FILE);
      ServerJob job = new ServerJob(request, description, new MessageListener() {

        @Override
        public void newResponse(AbstractResponse response) {
          transaction.setData(file);
          transaction.setStatus(Transaction.Status.DONE);
        }

        @Override
        public void requestFailed(AbstractResponse response) {
          transaction.setStatus(Transaction.Status.ERROR);
        }
      });
      messageBox.sendRequest(job);
    } catch (IOException e) {
      logger.severe("Unable to import device licenses");
      transaction.setStatus(Transaction.Status.ERROR);
    }
    // Returned before the server answers; the caller follows the outcome through the transaction's
    // status.
    return transaction;
  }

  /**
   * Sends request to remove selected device licenses from server.
   * 
   * @param licenses
   * @return the transaction of the operation
   */
  public Transaction<Object> deleteLicenses(DeviceLicense[] licenses) {
    // Only serial numbers are sent, one single-entry map per license, via toBoundaryLicenseList.
    return sendRequest(new DeviceLicenseDeleteRequest(toBoundaryLicenseList(licenses)),
        Translator.translate(TranslationId.DEV_LCSN_MNGR_DELETE));
  }

  /**
   * Sends request to refresh selected device licenses in server.
   * 
   * @param licenses
   * @return the transaction of the operation
   */
  public Transaction<Object> refreshLicenses(DeviceLicense[] licenses) {
    return sendRequest(new DeviceLicenseRefreshRequest(toBoundaryLicenseList(licenses)),
        Translator.translate(TranslationId.DEV_LCSN_MNGR_REFRESH));
  }

  /**
   * Sends request to replace a license in a device.
   * 
   * @param sourceLicense
   * @param targetLicense
   * @return the transaction of the operation
   */
  public Transaction<Object> replaceLicense(DeviceLicense sourceLicense, DeviceLicense targetLicense) {
    // Only the two serial numbers are sent to the server.
    return sendRequest(new DeviceLicenseReplaceRequest(sourceLicense.getSerialNumber(), targetLicense.getSerialNumber()),
        Translator.translate(TranslationId.DEV_LCSN_MNGR_REPLACE));
  }

  /**
   * Requests the possible replace targets for the given license.
   * 
   * @param sourceDevice
   * @return the transaction of the operation
   */
  public Transaction<DeviceLicense[]> getReplaceTargets(DeviceLicense sourceDevice) {
    final Transaction<DeviceLicense[]> transaction = new Transaction<DeviceLicense[]>();
    DeviceLicenseGetReplaceTargetsRequest request = new DeviceLicenseGetReplaceTargetsRequest(toBoundaryLicense(sourceDevice));
    setRequestHeaderInformation(request);

    try {
      logger.fine("Sending get replace targets request");
      String description = Translator.translate(TranslationId.DEV_LCSN_MNGR_GET_REPL_TARG);
      ServerJob job = new ServerJob(request, description, new MessageListener() {

        @Override
        public void newResponse(AbstractResponse response) {
          DeviceLicenseGetReplaceTargetsResponse targetsResponse = (DeviceLicenseGetReplaceTargetsResponse) response;
          // Each target gets device information from the DeviceManager, looked up by serial
          // number.
          List<DeviceLicense> targetList = toLicenseList(targetsResponse.getLicenses());
          transaction.setData(targetList.toArray(new DeviceLicense[targetList.size()]));
          transaction.setStatus(Transaction.Status.DONE);
        }

        @Override
        public void requestFailed(AbstractResponse response) {
          logger.fine("DeviceLicenseGetReplaceTargetsRequest failed");
          transaction.setStatus(Transaction.Status.ERROR);
        }
      });
      messageBox.sendRequest(job);
    } catch (IOException e) {
      logger.severe("Unable to import device licenses");
      transaction.setStatus(Transaction.Status.ERROR);
    }
    return transaction;
  }

  private Map<String, String> toBoundaryLicense(DeviceLicense sourceDevice) {
    Map<String, String> serialNumberMap = new HashMap<String, String>();
    // Each map holds exactly one entry under the lowercase key "serialnumber".
    serialNumberMap.put("serialnumber", sourceDevice.getSerialNumber());
    return serialNumberMap;
  }

  private List<Map<String, String>> toBoundaryLicenseList(DeviceLicense[] licenses) {
    List<Map<String, String>> serialNumberMaps = new ArrayList<Map<String, String>>();
    for (DeviceLicense deviceLicense : licenses)
      serialNumberMaps.add(toBoundaryLicense(deviceLicense));
    return serialNumberMaps;
  }

  private void processLicenseListResponse(DeviceLicenseListResponse response) {
    synchronized (licenses) {
      // A full replacement: licenses missing from the response are dropped. If the response status
      // is not OK, the parser returns an empty map, so the map ends up empty.
      licenses.clear();
      licenses.putAll(parseLicenseListResponse(response));
    }
    fireModelObjectChanged();
  }

  private Map<String, DeviceLicense> parseLicenseListResponse(DeviceLicenseListResponse response) {
    Map<String, DeviceLicense> licenseMap = new HashMap<String, DeviceLicense>();
    if (response.getStatus() == StatusConstants.RESPONSE_OK) {
      synchronized (licenseMap) {
        licenseMap.clear();
        List<DeviceLicense> licenseList = toLicenseList(response.getLicenses());
        for (DeviceLicense license : licenseList) {
          Device device = deviceManager.getDeviceFromSerialNumber(license.getSerialNumber());
          if (device != null)
            license.setDeviceInformation(device);
          // If the response repeats a serial number, the later entry overwrites the earlier one.
          licenseMap.put(license.getSerialNumber(), license);
        }
      }
      logger.fine("Parsed license list response");
    }
    return licenseMap;
  }

  private void applySavedSubscriptionUpdates(long listTimestamp) {
    synchronized (savedSubscriptionUpdates) {
      if (savedSubscriptionUpdates.size() > 0)
        logger.finer("Applying previously received subscription updates");
      for (DeviceLicenseSubscriptionResponse update : savedSubscriptionUpdates) {
        // For example, with a list timestamp of 1000, an update stamped 1000 is replayed and one
        // stamped 999 is discarded.
        if (update.getTimestamp() >= listTimestamp)
          subscriptionListener.newResponse(update);
      }
      // Buffer is emptied whether its entries were replayed or discarded.
      savedSubscriptionUpdates.clear();
    }
  }

  private List<DeviceLicense> toLicenseList(Set<DeviceLicenseListResponse.License> licenses) {
    ArrayList<DeviceLicense> localLicenses = new ArrayList<DeviceLicense>();
    for (DeviceLicenseListResponse.License license : licenses) {
      // May be null when no device has this serial number, which gives the license empty device
      // information.
      Device device = deviceManager.getDeviceFromSerialNumber(license.serialNumber);
      DeviceLicense localLicense = new DeviceLicense(license.serialNumber,
          license.deviceType,
          license.softwareVersion,
          license.options.toArray(new String[license.options.size()]),
          license.status,
          device);
      localLicenses.add(localLicense);
    }
    return localLicenses;
  }

  private void updateLicenses(List<DeviceLicense> licensesToUpdate) {
    synchronized (licenses) {
      for (DeviceLicense updatedLicense : licensesToUpdate) {
        DeviceLicense license = licenses.get(updatedLicense.getSerialNumber());
        // The previous snapshot is kept first so that a license whose device is unknown to the
        // DeviceManager still keeps its device info; a device found below overrides it.
        if (license != null)
          updatedLicense.setDeviceInformation(license.getDeviceInformation());
        Device device = deviceManager.getDeviceFromSerialNumber(updatedLicense.getSerialNumber());
        if (device != null)
          updatedLicense.setDeviceInformation(device);
        // put replaces any entry with the same serial number, so a "new" operation for an existing
        // serial overwrites it.
        licenses.put(updatedLicense.getSerialNumber(), updatedLicense);
      }
    }
  }

  private void removeLicenses(List<DeviceLicense> licensesToUpdate) {
    synchronized (licenses) {
      // Removal is by serial number; serial numbers not in the map are ignored.
      for (DeviceLicense deletedLicense : licensesToUpdate)
        licenses.remove(deletedLicense.getSerialNumber());
    }
  }

  private class SubscriptionListener implements MessageListener {

    @Override
    public void newResponse(AbstractResponse response) {
      // Assumes every message for this activity is a DeviceLicenseSubscriptionResponse; anything
      // else throws ClassCastException.
      DeviceLicenseSubscriptionResponse msgResponse = (DeviceLicenseSubscriptionResponse) response;
      if (!receivedLicenseList) {
        /*
         * We have already sent subscription request but not received any list response yet.
         * Hence we save this subscription update.
         */
        savedSubscriptionUpdates.add(msgResponse);
      } else {
        // Locks the manager instance, while updateLicenses and removeLicenses also lock the
        // licenses map inside this block.
        synchronized (DeviceLicenseManager.this) {
          String operation = msgResponse.getOperation();
          List<DeviceLicense> changedLicenses = toLicenseList(msgResponse.getLicenses());
          // A null or blank operation changes nothing and notifies no one. An unrecognised
          // non-blank operation also changes nothing, but listeners are still notified with
          // MODIFIED.
          if (operation != null && operation.trim().length() > 0) {
            Change change = Change.MODIFIED;
            if (operation.equals("new")) {
              updateLicenses(changedLicenses);
              change = Change.NEW;
            } else if (operation.equals("edit")) {
              updateLicenses(changedLicenses);
              change = Change.MODIFIED;
            } else if (operation.equals("delete")) {
              removeLicenses(changedLicenses);
              change = Change.DELETED;
            }
            notifyChange(changedLicenses, change);
          }
        }
      }
    }

    @Override
    public void requestFailed(AbstractResponse response) {
      // Do nothing.
    }

    private void notifyChange(List<DeviceLicense> changedLicenses, Change change) {
      for (DeviceLicense changedLicense : changedLicenses)
        fireModelObjectChanged(changedLicense, change);
    }
  }

  private class DeviceManagerListener implements ModelObjectListener {
    @Override
    public void modelObjectChanged(ModelObject classType, Object data, Object property) {
      // Non-null data is taken as one changed Device; null means every device from the
      // DeviceManager is re-merged. The property must be a Change or the cast throws.
      Device[] devices = null;
      if (data != null)
        devices = new Device[] { (Device) data };
      else
        devices = deviceManager.getItems();
      updateLicensesWithDeviceInfo(devices, (Change) property);
    }

    private void updateLicensesWithDeviceInfo(Device[] devices, Change change) {
      // Because license equality is by serial number, the set notifies each license once even if
      // several devices share its serial number. Notifications are sent after the lock is released
      // and always as MODIFIED, since the license itself stays in the map.
      Set<DeviceLicense> changedLicenses = new HashSet<DeviceLicense>();
      synchronized (licenses) {
        for (Device device : devices) {
          DeviceLicense update = getDeviceLicense(device.getSerialNumber());
          if (update != null) {
            // A deleted device clears the snapshot; any other change, including null, takes a
            // fresh snapshot from the device.
            if (change == Change.DELETED)
              update.clearDeviceInformation();
            else
              update.setDeviceInformation(device);
            changedLicenses.add(update);
          }
        }
      }
      for (DeviceLicense changedLicense : changedLicenses)
        fireModelObjectChanged(changedLicense, Change.MODIFIED);
    }

    private DeviceLicense getDeviceLicense(String serialNumber) {
      // Called while the caller holds the licenses lock.
      return licenses.get(serialNumber);
    }
  }
}

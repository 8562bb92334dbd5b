/*
 * Keeps a client-side, thread-shared map of the devices known to the server and sends the server
 * the device commands the GUI asks for. It subscribes to three activity streams: device list, file
 * download and device schedule. It pulls a full device list only after the device subscription is
 * acknowledged, and it buffers device updates that arrive before that list. Once the list arrives
 * it replays the buffered updates and then fetches download and schedule status, which is attached
 * to devices already in the map. Changes are broadcast through the inherited
 * fireModelObjectChanged. Command methods turn Device objects into small string maps and pass the
 * request to the inherited send helpers, which return a Transaction.
 */
package com.ralvenex.pdmgui.model.devices;

import com.ralvenex.gui.PdmServerObjectManager;
import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.constants.StatusConstants;
import com.ralvenex.pdmgui.model.Change;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.model.parameters.ParameterManager;
import com.ralvenex.pdmgui.model.parameters.ParameterMapValue;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.SubscriptionRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceAddRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceAssignVsimIdRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceDeleteCertificateRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceDeleteRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceEnableRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceGetCertificatesRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceGetCertificatesRequestV2;
import com.ralvenex.pdmgui.remote.devices.DeviceGetCertificatesResponseV2;
import com.ralvenex.pdmgui.remote.devices.DeviceGetParametersRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceListRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceListResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceLockCancelRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceLockRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceRebootCancelRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceRebootRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceSaveCertificateRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceSaveParametersRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceScheduleListRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceScheduleListResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceScheduleSubscriptionResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceSetDescriptionRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceSubscriptionResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceUpgradeCancelRequest;
import com.ralvenex.pdmgui.remote.devices.FactoryResetRequest;
import com.ralvenex.pdmgui.remote.devices.FileUploadRequest;
import com.ralvenex.pdmgui.remote.filehandling.FileDownloadListRequest;
import com.ralvenex.pdmgui.remote.filehandling.FileDownloadListResponse;
import com.ralvenex.pdmgui.remote.filehandling.FileDownloadSubscriptionResponse;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DeviceManager is the public interface to information about devices
 * known to the server. It stores all received devices, and broadcasts
 * changes to them.
 */
public final class DeviceManager extends PdmServerObjectManager<Device> implements ParameterManager<Device> {

    private final static Logger logger = Logger.getLogger(DeviceManager.class.getName());

    /**
     * Activation policy for an uploaded file; uploadFile sends its number to the server as a
     * decimal string, for example WHEN_IDLE becomes "1".
     */
    public enum DeviceUpgradeActivation {
        IMMIDIATE(0),          //  0 Activate as soon as file is downloaded
        WHEN_IDLE(1),          //  1 Activate when device is idle (ready for firmware upgrade-state)
        WHEN_IDLE_IN_CHARGER(2),   //  2 Activate when device is idle and charger is plugged in
        AFTER_RESTART(3);      //  3 Activate when device has been restarted (regardless of idle-state)

        private int activation;
        DeviceUpgradeActivation(int activation) {
            this.activation = activation;
        }

        public int getActivation() {
            return this.activation;
        }
    }


    /**
     * Device limit reported by the server, set from a device list response or a "max_devs_report"
     * subscription message. It stays 0 until one of these arrives, so isLicenseOk is false and
     * createDevice refuses while any device is known or none is enabled.
     */
    private int maxDevices = 0;
    /**
     * Keyed by DeviceKey. The map is synchronized for single calls, but clear-then-fill and
     * read-then-put sequences lock on it explicitly so they act as one step.
     */
    private Map<DeviceKey, Device> devices;
    /**
     * Device subscription messages received while receivedDeviceList is false; they are replayed
     * and emptied by applySavedSubscriptionUpdates.
     */
    private Set<DeviceSubscriptionResponse> savedSubscriptionUpdates;
    /**
     * Gate for DeviceListListener: false from construction and after refresh, set true when a
     * device list response arrives.
     */
    private boolean receivedDeviceList;
    /**
     * Kept as a field, not only registered, so that applySavedSubscriptionUpdates can feed
     * buffered messages back through the same handler.
     */
    private DeviceListListener deviceListListener;
    private final MessageBox messageBox;

    /**
     * Default constructor
     * @param messageBox Connection to the server
     */
    public DeviceManager(final MessageBox messageBox, LoginManager loginManager) {
        // The superclass gets the same MessageBox; it is also stored locally because the chained
        // list requests call messageBox.sendRequest directly with their own ServerJob callbacks.
        super(messageBox, loginManager);

        this.messageBox = messageBox;
        savedSubscriptionUpdates = new HashSet<DeviceSubscriptionResponse>();
        receivedDeviceList = false;
        deviceListListener = new DeviceListListener();

        // Listeners are registered once, here. refresh only sends new subscription requests, and
        // replies to those requests come back to these objects.
        messageBox.addActivitySubscriber(ActivityConstants.DEVICELIST_SUBSCRIPTION, deviceListListener);
        messageBox.addActivitySubscriber(ActivityConstants.FILEDOWNLOAD_SUBSCRIPTION, new FileDownloadListener());
        messageBox.addActivitySubscriber(ActivityConstants.DEVICE_SCHEDULE_SUBSCRIPTION, new DeviceScheduleListener());

        // Created after the subscribers are registered. The listeners only touch devices once a
        // response arrives.
        devices = Collections.synchronizedMap(new HashMap<DeviceKey, Device>());
    }

    /**
     * Get all devices known to the server.
     * @return A list of all devices
     */
    @Override
    public Device[] getItems() {
        // Returns a snapshot array, so later map changes do not affect an array already handed
        // out.
        return devices.values().toArray(new Device[devices.values().size()]);
    }

    /**
     * Gets a device from its device id.
     * @param deviceId The device id of the device to be returned.
     * @return The device, or null if the device was not found.
     */
    public Device getDevice(String deviceId) {
        // Lookup goes through DeviceKey.parse, so the id string must be in the form that parser
        // accepts. The result is null when no entry matches.
        return devices.get(DeviceKey.parse(deviceId));
    }


    /**
     * Get information about a single device
     * @param serialNumber The serial number that should be searched for
     * @return Specified device, or null if device was not found
     */
    public Device getDeviceFromSerialNumber(String serialNumber) {
        // Linear scan that returns the first device whose serial number equals the argument, or
        // null when none matches or the map is empty.
        for (Device d : devices.values()) {
            if (d.getSerialNumber().equals(serialNumber)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Check if current license is ok
     * @return Whether the license is ok.
     */
    public boolean isLicenseOk() {
        // Compares the total number of devices, enabled or not, with the limit. For example, 12
        // devices with maxDevices 10 gives false even if only 8 are enabled.
        return  devices.size() <= maxDevices;
    }

    /**
     *@return Max number of devices allowed
     */
    public int getMaxNumberOfDevices() {
        return maxDevices;
    }

    /**
     * Returns the number of enabled devices
     */
    public int getNumberOfEnabledDevices(){
        // Counts by walking the current values; createDevice compares this count with maxDevices.
        int count = 0;
        for(Device d : devices.values()){
            if(d.isEnabled()){
                count++;
            }
        }
        return count;
    }

    /**
     * Update device list entries.
     * @param deviceList New device list.
     */
    private void updateDevices(final List<Device> deviceList) {
        // A fresh Device from a subscription message carries no download or schedule details.
        // Copying them from the entry being replaced keeps status already received from the other
        // two subscriptions.
        synchronized (devices) {
            for (Device d : deviceList) {
                Device oldDevice = devices.get(d.getKey());
                if(oldDevice != null){
                    d.setDownloadInformation(oldDevice.getDownloadInformation());
                    d.setScheduleInformation(oldDevice.getScheduleInformation());
                }
                // Put both adds new keys and replaces existing ones, so "new", "add", "login",
                // "logoff" and "status" messages all arrive here.
                devices.put(d.getKey(), d);
            }
        }
    }

    /**
     * Removes devices from device list.
     * @param deviceList List of devices that should be removed
     */
    private void removeDevices(final List<Device> deviceList) {
        synchronized (devices) {
            for (Device d : deviceList) {
                // Removing a key that is not in the map does nothing, so deleting an unknown
                // device is harmless.
                devices.remove(d.getKey());
            }
        }
    }

    /**
     * Convert a DeviceListResponse to a simple internal list of Device objects.
     * @param responseDevices Devices from response packet.
     * @return A list of devices
     */
    private static List<Device> toDeviceList(final Set<DeviceListResponse.Device> responseDevices) {
        // Builds a new list from the response's xmlData fields; the local name hides the devices
        // field only inside this static method.
        List<Device> devices = new ArrayList<Device>();
        for (DeviceListResponse.Device d : responseDevices) {
            // The "di", "sw" and "pv" values are passed on as read. The other text fields go
            // through Tools.isNull with "" as the fallback.
            String deviceId = d.xmlData.get("di");
            String deviceType = Tools.isNull(d.xmlData.get("dt"), "");
            String software = d.xmlData.get("sw");
            String parameterVersion = d.xmlData.get("pv");
            String phoneNumber = Tools.isNull(d.xmlData.get("no"), "");
            String serialNumber = Tools.isNull(d.xmlData.get("sn"), "");
            // A flag counts as true only when its value equals "t", ignoring case. A missing key
            // or any other value such as "true" gives false, and the same holds for "en" below.
            boolean isOnline = (d.xmlData.get("on")==null) ? false : d.xmlData.get("on").equalsIgnoreCase("t") ;
            boolean isEnabled = (d.xmlData.get("en")==null) ? false : d.xmlData.get("en").equalsIgnoreCase("t") ;
            String ipAddress = Tools.isNull(d.xmlData.get("ip"), "");
            String description = Tools.isNull(d.xmlData.get("dd"), "");
            String bootVersion = Tools.isNull(d.xmlData.get("bv"), "");

            devices.add(new Device(deviceId, serialNumber, deviceType, software, parameterVersion, phoneNumber, isOnline, isEnabled, ipAddress, description, bootVersion, d.capabilities.toArray(new String[0])));
        }
        return devices;
    }

    /**
     * Maps each device in array order through toBoundaryDevice; enableDevice uses it to build its
     * request.
     */
    public static List<Map<String,String>> toBoundaryDeviceList(final Device[] listDevices) {
        List<Map<String,String>> devices = new ArrayList<Map<String,String>>();

        for (Device d : listDevices) {
            devices.add(toBoundaryDevice(d));
        }
        return devices;
    }

    /**
     * The form devices take in outgoing requests: only the "deviceid" and "devicetype" entries are
     * sent.
     */
    public static HashMap<String,String> toBoundaryDevice(final Device d) {
        HashMap<String, String> device = new HashMap<String, String>();
        device.put("deviceid", d.getDeviceId());
        device.put("devicetype", d.getDeviceType());

        return device;
    }

    /**
     * Fetch latest device list from server.
     */
    private void updateDevicesFromServer() {
        // Called only from the device subscription callback, so the list is requested after the
        // server has started sending device updates. Updates that overlap the list are then
        // buffered rather than lost.
        DeviceListRequest deviceListRequest = new DeviceListRequest();
        setRequestHeaderInformation(deviceListRequest);
        try {
            logger.fine("Sending device list request");
            String description = Translator.translate(TranslationId.SERV_JOB_DEVMAN_GET_DEV_LIST);
            ServerJob job = new ServerJob(deviceListRequest, description, new MessageListener() {
                @Override
                public void newResponse(AbstractResponse response) {
                    logger.fine("Device list response received");
                    DeviceListResponse devListResponse = (DeviceListResponse) response;
                    // The flag is set before the map is rebuilt. Later subscription messages are
                    // applied directly, not buffered.
                    receivedDeviceList = true;
                    // The map is emptied before the list is processed. If the response status is
                    // not OK, processDeviceListResponse adds nothing and the map stays empty.
                    synchronized (devices) {
                        devices.clear();
                    }

                    processDeviceListResponse(devListResponse);
                    // Buffered updates are compared with the list's timestamp, so only updates no
                    // older than the list are applied on top of it.
                    applySavedSubscriptionUpdates(devListResponse.getTimestamp());
                    // In order to get status for files being downloaded,
                    // we should request file download status after we have got device list
                    updateFileDownloadsFromServer();
                    // Request schedule activities
                    updateDeviceScheduleFromServer();
                }

                @Override
                public void requestFailed(AbstractResponse response) {
                    logger.severe("Device list request failed");
                }
            });

            messageBox.sendRequest(job);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not get device list", e);
        }
    }

    /**
     * Fetch latest file download list from server.
     */
    private void updateFileDownloadsFromServer() {
        // Download entries are attached only to devices already in the map, which is why this
        // request is sent from the device list callback.
        FileDownloadListRequest fileDownloadListRequest = new FileDownloadListRequest();
        setRequestHeaderInformation(fileDownloadListRequest);
        try {
            logger.fine("Sending file download list request");
            String description = Translator.translate(TranslationId.SERV_JOB_DEVMAN_GET_FILED_LIST);
            ServerJob job = new ServerJob(fileDownloadListRequest, description, new MessageListener() {
                @Override
                public void newResponse(AbstractResponse response) {
                    logger.fine("File download list response received");
                    FileDownloadListResponse listResponse = (FileDownloadListResponse) response;
                    processFileDownloadListResponse(listResponse);
                }

                @Override
                public void requestFailed(AbstractResponse response) {
                    logger.fine("File download list response failed");
                }
            });

            messageBox.sendRequest(job);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not get file download list", e);
        }
    }

    /**
     * Send request to get schedule list
     */
    private void updateDeviceScheduleFromServer() {
        // Schedule entries likewise need the device map filled first; each list entry is applied
        // as a "new" operation.
        DeviceScheduleListRequest request = new DeviceScheduleListRequest();
        setRequestHeaderInformation(request);
        try {
            logger.fine("Sending device schedule list request");
            String description = Translator.translate(TranslationId.SERV_JOB_DEVMAN_GET_SCHED_LIST);
            ServerJob job = new ServerJob(request, description, new MessageListener() {
                @Override
                public void newResponse(AbstractResponse response) {
                    logger.fine("Sending device schedule list response received");
                    DeviceScheduleListResponse listResponse = (DeviceScheduleListResponse) response;
                    processDeviceScheduleListResponse(listResponse);
                }

                @Override
                public void requestFailed(AbstractResponse response) {
                    logger.fine("Sending device schedule list response failed");
                }
            });
            messageBox.sendRequest(job);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not get device schedule list", e);
        }
    }


    /**
     * Process all subscription updates that were received before device list was received.
     */
    private void applySavedSubscriptionUpdates(final long timestamp) {
        // Replays through deviceListListener.newResponse. Because receivedDeviceList is already
        // true, each replayed message updates the map instead of being buffered again. Replay
        // order follows HashSet iteration, not arrival order. With a list timestamp of 100,
        // messages stamped 100 or 150 are applied and one stamped 90 is dropped.
        synchronized (savedSubscriptionUpdates) {
            if (savedSubscriptionUpdates.size() > 0) {
                logger.finer("Applying previously received subscription updates");
            }

            for (DeviceSubscriptionResponse response : savedSubscriptionUpdates) {
                if (response.getTimestamp() >= timestamp) {
                    deviceListListener.newResponse(response);
                }
            }
            // Cleared whether or not any message was applied, so dropped older updates do not stay
            // in memory.
            savedSubscriptionUpdates.clear();
        }
    }

    /**
     * Fetch which devices exist on the server and subscribe on them.
     */
    @Override
    public void refresh() {
        // Resets the gate before sending anything, so device messages received from now until the
        // new list arrives are buffered.
        receivedDeviceList = false;
        synchronized (devices) {
            devices.clear();
        }
        // Only the device subscription chains to a list request. The download and schedule
        // subscriptions just start their streams; their list requests follow the device list.
        subscribeForDevices();
        subscribeForFileDownloadStatus();
        subscribeForScheduleStatus();
    }

    /**
     * Clear out entries in device list.
     */
    @Override
    public void clear() {
        // Unlike refresh, this leaves receivedDeviceList unchanged and sends no request, so later
        // subscription messages are applied straight to the empty map.
        devices.clear();
        fireModelObjectChanged();
    }

    /**
     * Send a subscription request to the server.
     */
    private void subscribeForDevices() {
        // Sent through messageBox with a ServerJob rather than the inherited sendRequest, so that
        // the success callback can start updateDevicesFromServer.
        SubscriptionRequest subscriptionRequest = new SubscriptionRequest(ActivityConstants.DEVICELIST_SUBSCRIPTION);
        setRequestHeaderInformation(subscriptionRequest);
        subscriptionRequest.setRequestType("subscribe");

        try {
            logger.fine("Sending device subscription request");
            String description = Translator.translate(TranslationId.SERV_JOB_DEVMAN_SUBSCRIBING);
            ServerJob job = new ServerJob(subscriptionRequest, description, new MessageListener() {
                @Override
                public void newResponse(AbstractResponse response) {
                    logger.fine("Device subscription response received");
                    // A failed subscription only logs, so no device list is requested until the
                    // next refresh.
                    updateDevicesFromServer();
                }

                @Override
                public void requestFailed(AbstractResponse response) {
                    logger.severe("Device subscription request failed");
                }
            });
            messageBox.sendRequest(job);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to send device subscription request", e);
        }

    }

    /**
     * Send a subscription request to the server.
     */
    private void subscribeForFileDownloadStatus() {
        // Unlike subscribeForDevices, this sets no request header here and gives no callback; it
        // relies on the inherited sendRequest.
        SubscriptionRequest subscriptionRequest = new SubscriptionRequest(ActivityConstants.FILEDOWNLOAD_SUBSCRIPTION);
        subscriptionRequest.setRequestType("subscribe");
        sendRequest(subscriptionRequest, Translator.translate(TranslationId.SERV_JOB_DEVMAN_DL_SUBSCRIBE));
    }

    /**
     * Send a subscription request to the server.
     */
    private void subscribeForScheduleStatus() {
        SubscriptionRequest subscriptionRequest = new SubscriptionRequest(ActivityConstants.DEVICE_SCHEDULE_SUBSCRIPTION);
        subscriptionRequest.setRequestType("subscribe");
        sendRequest(subscriptionRequest, Translator.translate(TranslationId.SERV_JOB_DEVMAN_SCHED_SUBS));
    }

    /**
     * Both the limit and the device entries are taken only from an OK response. Any other status
     * leaves maxDevices and the map unchanged.
     */
    private void processDeviceListResponse(final DeviceListResponse deviceListResponse) {
        if (deviceListResponse.getStatus() == StatusConstants.RESPONSE_OK) {
            maxDevices = deviceListResponse.getMaxDevices();
            synchronized (devices) {
                for (Device d : toDeviceList(deviceListResponse.getDeviceList())) {
                    devices.put(d.getKey(), d);
                }
            }
            // The change event with no arguments is fired once for the whole list, not once per
            // device.
            fireModelObjectChanged();
        }
    }

    /**
     * Process all current file downloads.
     * @param listResponse
     */
    private void processFileDownloadListResponse(FileDownloadListResponse listResponse) {
        for (FileDownloadListResponse.Download downloadInformation : listResponse.getDownloadsList()) {
            updateDeviceWithDownloadInformation(downloadInformation);
        }
    }

    /**
     * Process all device schedule activities
     * @param listResponse
     */
    private void processDeviceScheduleListResponse(DeviceScheduleListResponse listResponse) {
        for (DeviceScheduleListResponse.Job job : listResponse.getJobsList()) {
            // The list carries no operation per job, so "new" is passed to store each job rather
            // than remove it.
            updateDeviceWithScheduleInformation(job, "new");
        }
    }

    /**
     * Handle received changes to which devices are in the system.
     */
    private class DeviceListListener implements MessageListener {

        @Override
        public void newResponse(AbstractResponse response) {

            // Messages on DEVICELIST_SUBSCRIPTION are assumed to be DeviceSubscriptionResponse;
            // another type would fail this cast.
            DeviceSubscriptionResponse subResponse = (DeviceSubscriptionResponse) response;
            String operation = subResponse.getOperation();

            // The limit report is handled even before the device list arrives, because it does not
            // depend on the map.
            if ("max_devs_report".equals(operation)) {
                maxDevices = subResponse.getMaxDevices();
                return;
            }

            if (!receivedDeviceList) {
                //Since we have not yet received a device list, save the subscription updates received.
                savedSubscriptionUpdates.add(subResponse);
                return;
            }

            List<Device> changedDevices = toDeviceList(subResponse.getDeviceList());
            // A null or blank operation changes nothing and notifies no one. A non-blank operation
            // not listed below leaves the map alone but still sends MODIFIED events for the
            // devices in the message.
            if ((operation != null) && (operation.trim().length() > 0)) {
                Change change = Change.MODIFIED;
                // Update / add devices, depending on supplied operation.
                if (operation.equals("new")) {
                    updateDevices(changedDevices);
                    change = Change.NEW;
                } else if (operation.equals("add")) {
                    updateDevices(changedDevices);
                    change = Change.ADD;
                } else if (operation.equals("login")) {
                    updateDevices(changedDevices);
                    change = Change.LOGIN;
                } else if (operation.equals("logoff")) {
                    updateDevices(changedDevices);
                    change = Change.LOGOFF;
                } else if (operation.equals("delete")) {
                    // For "delete", only the keys of the parsed devices matter; the other fields
                    // of those Device objects are ignored.
                    removeDevices(changedDevices);
                    change =  Change.DELETED;
                } else if (operation.equals("status")) {
                    updateDevices(changedDevices);
                    change = Change.MODIFIED;
                }

                // Broadcast all changes to all listeners
                notifyChange(changedDevices, change);
            }
        }

        @Override
        public void requestFailed(AbstractResponse response) {
        }

        /**
         * Handle all devices that were added to, deleted or changed in the device list.
         * @param changedDevices List of all devices that changed.
         * @param change Change description
         */
        private void notifyChange(List<Device> changedDevices, Change change) {
            // One event per device, in message order; an empty device list sends no events.
            for (Device d : changedDevices) {
                fireModelObjectChanged(d, change);
            }
        }
    }

    /**
     *	Delete all devices suppied as input
     */
    public Transaction<Object> deleteDevices(Device[] devicesToDelete) {
        // Create request
        DeviceDeleteRequest req = new DeviceDeleteRequest();
        // Each device becomes a map with only "deviceid" and "devicetype". An empty input array
        // still sends a request with an empty list.
        Vector<HashMap<String, String>> deletedDevices = new Vector<HashMap<String, String>>();

        for (Device d : devicesToDelete) {
            deletedDevices.add(toBoundaryDevice(d));
        }
        req.setDevices(deletedDevices);

        //Send device delete request
        return sendRequest(req, Translator.translate(TranslationId.SERV_JOB_DEVMAN_DEL_DEV));
    }

    /**
     *	Removes all offline devices in given table, by sending delete action to pdm server
     */
    public Transaction<Object> deleteOfflineDevices(Device[] devicesToDelete) {
        // Remove all devices that should not be deleted
        List<Device> delDevices = new ArrayList<Device>();
        // Online devices are left out. If every device is online, an empty delete request is still
        // sent through deleteDevices.
        for (Device d : devicesToDelete) {
            if (!d.isOnline()) {
                delDevices.add(d);
            }
        }
        // Return
        return deleteDevices(delDevices.toArray(new Device[delDevices.size()]));
    }

    /**
     * Handle received changes to device schedule activities
     */
    private class DeviceScheduleListener implements MessageListener {

        @Override
        public void newResponse(AbstractResponse response) {
            // The message's operation is applied to every job in it; "delete" removes the matching
            // schedule entry from each device, and any other value stores it.
            DeviceScheduleSubscriptionResponse subResponse = (DeviceScheduleSubscriptionResponse) response;
            List<DeviceScheduleListResponse.Job> jobs = subResponse.getJobsList();
            for (DeviceScheduleListResponse.Job job : jobs) {
                updateDeviceWithScheduleInformation(job, subResponse.getOperation());
            }
        }

        @Override
        public void requestFailed(AbstractResponse response) {
        }
    }

    /**
     * Handle received device schedule activities
     */
    private void updateDeviceWithScheduleInformation(DeviceScheduleListResponse.Job job, String operation) {
        // Jobs for devices not in the map, including all jobs that arrive before the device list,
        // are dropped without notice.
        Device device = getDevice(job.deviceId);
        if (device == null) {
            return;
        }
        DeviceScheduleEventType eventType = DeviceScheduleEventType.UNKNOWN;
        try {
            // A value that is not a number is logged and UNKNOWN is kept. A parsable number goes
            // to getDeviceScheduleEventType, which decides how unlisted codes are handled.
            eventType = DeviceScheduleEventType.getDeviceScheduleEventType(Integer.parseInt(job.eventType));
        } catch (NumberFormatException e) {
            logger.log(Level.SEVERE, "Failed to parse event type: \"" + job.eventType + "\"", e);
        }
        DeviceScheduleStateType stateType = DeviceScheduleStateType.UNKNOWN;
        try {
            stateType = DeviceScheduleStateType.getDeviceScheduleStateType(Integer.parseInt(job.stateType));
        } catch (NumberFormatException e) {
            logger.log(Level.SEVERE, "Failed to parse state type: \"" + job.stateType + "\"", e);
        }
        // 0 is the fallback when the scheduled time text cannot be parsed.
        int scheduledTime = 0;
        try {
            scheduledTime = Integer.parseInt(job.scheduledTime);
        } catch (NumberFormatException e) {
            logger.log(Level.SEVERE, "Failed to parse schedule: \"" + job.scheduledTime + "\"", e);
        }
        // One DeviceScheduleInformation is built per job and passed as a one-element array; the
        // Device methods decide how it merges with entries already stored.
        DeviceScheduleInformation information = new DeviceScheduleInformation(eventType, stateType, scheduledTime);
        if (operation.equals("delete")) {
            device.removeScheduleInformation(new DeviceScheduleInformation[]{information});
        } else {
            device.setScheduleInformation(new DeviceScheduleInformation[]{information});
        }
        // MODIFIED is fired for both add and remove, since the device itself stays in the map.
        fireModelObjectChanged(device, Change.MODIFIED);
    }

    /**
     * Handle received file download information.
     */
    private class FileDownloadListener implements MessageListener {

        @Override
        public void newResponse(AbstractResponse response) {
            // Each download entry in the message is applied on its own through
            // updateDeviceWithDownloadInformation.
            FileDownloadSubscriptionResponse subResponse = (FileDownloadSubscriptionResponse) response;
            List<FileDownloadListResponse.Download> downloads = subResponse.getDownloadsList();
            for (FileDownloadListResponse.Download downloadInformation : downloads) {
                updateDeviceWithDownloadInformation(downloadInformation);
            }
        }

        @Override
        public void requestFailed(AbstractResponse response) {
        }
    }


    /**
     * Handle received file download information.
     */
    private void updateDeviceWithDownloadInformation(FileDownloadListResponse.Download downloadInformation) {
        // As with schedules, entries for devices not yet in the map are ignored.
        Device device = getDevice(downloadInformation.deviceId);
        if (device == null) {
            return;
        }
        DownloadStatus status = DownloadStatus.fromCode(downloadInformation.downloadStatus);
        DownloadType downloadType = DownloadType.UNKNOWN;
        try {
            downloadType = DownloadType.getDownloadType(Integer.parseInt(downloadInformation.downloadType));
        } catch (NumberFormatException e) {
            logger.log(Level.SEVERE, "Failed to parse download type: \"" + downloadInformation.downloadType + "\"", e);
        }
        // -1 means the progress is unknown. A progress text that is missing or not numeric falls
        // back to it without logging, unlike the other fields.
        int progress = -1;
        try {
            progress = Integer.parseInt(downloadInformation.progress);
        } catch (NumberFormatException e) {
        }
        int scheduledTime = 0;
        try {
            scheduledTime = Integer.parseInt(downloadInformation.scheduledTime);
        } catch (NumberFormatException e) {
            logger.log(Level.SEVERE, "Failed to parse schedule: \"" + downloadInformation.scheduledTime + "\"", e);
        }
        String url = downloadInformation.url;
        // Boolean.parseBoolean gives true only for "true" in any case; null or any other text
        // gives false.
        boolean isInternal = Boolean.parseBoolean(downloadInformation.isInternal);
        DownloadInformation info = new DownloadInformation(downloadType, downloadInformation.fileName, downloadInformation.fileOwner, status, scheduledTime, url, isInternal, progress);
        // Each message entry is passed as a one-element array, and Device.setDownloadInformation
        // decides how it relates to earlier entries.
        device.setDownloadInformation(new DownloadInformation[]{info});
        fireModelObjectChanged(device, Change.MODIFIED);
    }

    /**
     * Sends and FileUploadRequest to the device.
     * Online devices are placed first in the device list.
     */
    public Transaction<Object> uploadFile(Device[] devices, String software, boolean isUrl, DownloadType downloadType,
                                Date downloadTime, DeviceUpgradeActivation activation, String fileOwner, boolean forceDownload) {

        // Used only for the mixed device type error; when the request is sent, the transaction
        // from sendRequest is returned.
        Transaction<Object> transaction = new Transaction<Object>();

        FileUploadRequest request = new FileUploadRequest();

        Vector<HashMap<String, String>> dev = new Vector<HashMap<String, String>>();
        for (Device d : devices) {
            try {
                // Online devices go to the front with add(0), which reverses their relative order.
                // For A online, B offline and C online in that order, the list sent is C, A, B.
                if (d.isOnline()){
                    dev.add(0, toBoundaryDevice(d));
                } else {
                    dev.add(toBoundaryDevice(d));
                }
            } catch (IndexOutOfBoundsException e) {
                logger.log(Level.SEVERE, "Failed to upload file", e);
            }
        }

        // Extract the device type from the first device in the table
        String deviceType = devices[0].getDeviceType();

        // If the download type does not concern an application, make sure all selected devices is of the same type
        if ((downloadType != DownloadType.APP_DOWNLOAD) && (downloadType != DownloadType.PHONEBOOK)) {

            // Set error notification and return if not all devices is of same type
            for (Device device : devices) {
                if (! deviceType.equals(device.getDeviceType())) {
                    logger.info("Unable to upload to multiple device types.");
                    transaction.setStatus(Transaction.Status.ERROR);
                    return transaction;
                }
            }
        }

        request.setDevices(dev);
        request.setDeviceType(deviceType);
        request.setSoftware(software);
        request.setIsUrl(isUrl);
        request.setDownloadType(downloadType.getNumericValue());
        // Converts to whole seconds since the epoch, rounding down: 1,500,000,000,750 ms becomes
        // "1500000000". A null time is sent as "0".
        request.setDownloadTime(downloadTime == null ? "0" : Long.toString(downloadTime.getTime() / 1000));
        request.setActivation(Integer.toString(activation.getActivation()));
        request.setFileOwner(fileOwner);
        request.setForceDownload(forceDownload);

        return sendRequest(request, Translator.translate(TranslationId.SERV_JOB_DEVMAN_UPL_FILE));
    }

    /**
     * Sends and DeviceUpgradeCancelRequest to the device.
     */
    public Transaction<Object> cancelUpload(Device[] devices, String software, DownloadType downloadType, String fileOwner) {
        // Cancels by software name, download type and owner for each listed device; these should
        // match the values used in uploadFile.
        DeviceUpgradeCancelRequest cancelRequest = new DeviceUpgradeCancelRequest();
        Vector<HashMap<String, String>> dev = new Vector<HashMap<String, String>>();
        for (Device d : devices) {
            dev.add(toBoundaryDevice(d));
        }

        cancelRequest.setDevices(dev);
        cancelRequest.setDownloadType(downloadType.getNumericValue());
        cancelRequest.setSoftware(software);
        cancelRequest.setFileOwner(fileOwner);
        return sendRequest(cancelRequest, Translator.translate(TranslationId.SERV_JOB_DEVMAN_CANC_UPL));
    }

    /**
     * Sends and DeviceRebootRequest to the device.
     *
     * @param devicesToReboot
     */
    public Transaction<Object> rebootDevice(Device [] devicesToReboot, DeviceScheduleStateType deviceScheduleStateType, Date deviceScheduleTime) {
        // Every selected device gets the same state type and scheduled time.
        DeviceRebootRequest request = new DeviceRebootRequest();
        Vector<HashMap<String, String>> dev = new Vector<HashMap<String, String>>();
        for (Device d : devicesToReboot) {
            try {
                dev.add(toBoundaryDevice(d));
            } catch (IndexOutOfBoundsException e) {
                logger.log(Level.SEVERE, "Failed to reboot device", e);
            }
        }
        request.setDevices(dev);
        request.setStateType(deviceScheduleStateType.getNumericValue());
        // The time is sent in whole seconds, with 0 when no time is given.
        request.setTimestamp(deviceScheduleTime == null ? 0 : deviceScheduleTime.getTime() / 1000);

        return sendRequest(request, Translator.translate(TranslationId.SERV_JOB_DEVMAN_REBOOT));
    }

    /**
     * Sends and DeviceRebootCancelRequest to the device.
     *
     * @param devices
     */
    public void cancelDeviceReboot(Device [] devices){
        // Unlike rebootDevice, the Transaction is discarded, so callers cannot track the result.
        DeviceRebootCancelRequest request = new DeviceRebootCancelRequest();
        Vector<HashMap<String, String>> dev = new Vector<HashMap<String, String>>();

        for(Device d : devices){
            dev.add(toBoundaryDevice(d));
        }
        request.setDevices(dev);
        sendRequest(request, Translator.translate(TranslationId.SERV_JOB_DEVMAN_CANC_REBOOT));
    }

    /**
     * Sends lock device request to the device.
     *
     * @param devicesToLock
     */
    public Transaction<Object> lockDevice(Device [] devicesToLock, DeviceScheduleStateType lockScheduleStateType, Date lockScheduleTime, char[] password, String rejectString) {
        // The password is handed to the request as a char array and is not cleared by this method.
        DeviceLockRequest request = new DeviceLockRequest();
        Vector<HashMap<String, String>> dev = new Vector<HashMap<String, String>>();
        for (Device d : devicesToLock) {
            try {
                dev.add(toBoundaryDevice(d));
            } catch (IndexOutOfBoundsException e) {
                logger.log(Level.SEVERE, "Failed to reboot device", e);
            }
        }
        request.setDevices(dev);
        request.setStateType(lockScheduleStateType.getNumericValue());
        // The same seconds conversion as in rebootDevice: milliseconds divided by 1000, or 0 when
        // no time is given.
        long timestamp = lockScheduleTime == null ? 0 : (lockScheduleTime.getTime() / 1000L);
        request.setTimestamp(timestamp);
        request.setPassword(password);
        request.setText(rejectString);

        return sendRequest(request, Translator.translate(TranslationId.SERV_JOB_DEVMAN_REBOOT));
    }

    /**
     * Sends cancel device lock request to the device.
     *
     * @param devices
     */
    public void cancelDeviceLock(Device [] devices){
        // Like cancelDeviceReboot, this returns nothing and does not expose the transaction.
        DeviceLockCancelRequest request = new DeviceLockCancelRequest();
        Vector<HashMap<String, String>> dev = new Vector<HashMap<String, String>>();

        for(Device d : devices){
            dev.add(toBoundaryDevice(d));
        }
        request.setDevices(dev);
        sendRequest(request, Translator.translate(TranslationId.SERV_JOB_DEVMAN_CANC_LOCK));
    }

    /**
     * Send a creation/update message to the server.
     */
    public Transaction<Object> createDevice(String deviceId, String deviceType, String parameterVersion) {
        DeviceAddRequest request = new DeviceAddRequest();

        // Fail trial if the number of devices (enablec) exeeds the limit
        if (getNumberOfEnabledDevices() >= getMaxNumberOfDevices()) {
            Transaction<Object> res = new Transaction<Object>();
            res.setStatus(Transaction.Status.ERROR);
            return res;
        }

        request.setDeviceId(deviceId);
        request.setDeviceType(deviceType);
        request.setParameterVersion(parameterVersion);

        return sendRequest(request, Translator.translate(TranslationId.SERV_JOB_DEVMAN_CRT_DEV));
    }

    /**
     * Sends and FactoryResetRequest to the server.
     */
    public Transaction<Object> resetDevice(Device device) {
        // A factory reset takes a single device; its boundary map is set directly, not as a list.
        FactoryResetRequest specificRequest = new FactoryResetRequest();

        specificRequest.setDevice(toBoundaryDevice(device));

        return sendRequest(specificRequest, Translator.translate(TranslationId.SERV_JOB_DEVMAN_RES_DEV));
    }

    /**
     * Assign a VSIM id (call number) to a device.
     */
    public Transaction<Object> assignVsimIdToDevice(Device device, String callNo) {
        DeviceAssignVsimIdRequest request = new DeviceAssignVsimIdRequest();

        request.setDeviceId(device.getDeviceId());
        request.setDeviceType(device.getDeviceType());
        request.setCallNo(callNo);

        // The job text is built from two translated fragments, with the call number and device id
        // placed in quotes between them.
        StringBuffer infoText = new StringBuffer();
        infoText.append(Translator.translate(TranslationId.SERV_JOB_DEVMAN_ASS_DEV_1)).append(" \"").append(callNo).append("\" ");
        infoText.append(Translator.translate(TranslationId.SERV_JOB_DEVMAN_ASS_DEV_2)).append(" \"").append(device.getDeviceId()).append("\"");

        return sendRequest(request, infoText.toString());
    }

    /**
     * Enable or Disable devices
     */
    public Transaction<Object> enableDevice(Device[] devices, boolean enable) {
        // The job description is an empty string, so this operation has no translated label.
        DeviceEnableRequest request = new DeviceEnableRequest(toBoundaryDeviceList(devices), enable);
        return sendRequest(request, "");
    }

    /**
     * Create a request message to receive a list of certificates for a given device.
     */
    @Override
    public Transaction<Map<String, String>> getCertificates(Device device) {
        DeviceGetCertificatesRequest request = new DeviceGetCertificatesRequest(device.getDeviceId());
        // The device id is appended right after the translated text with no separator, and the
        // same pattern is used by the other certificate and parameter methods.
        String operationName = Translator.translate(TranslationId.SERV_JOB_DEVMAN_GET_CERTS) + device.getDeviceId();
        return sendCertificateGetRequest(request, operationName);
    }

    /**
     * Create a request message to receive a list of certificates for a given device (version 2).
     */
    public Transaction<Vector<DeviceGetCertificatesResponseV2.CertInfo>> getCertificatesV2(Device device) {
        // Same request flow as getCertificates, but sent through the V2 helper, which returns a
        // vector of certificate records instead of a string map.
        DeviceGetCertificatesRequestV2 request = new DeviceGetCertificatesRequestV2(device.getDeviceId());
        String operationName = Translator.translate(TranslationId.SERV_JOB_DEVMAN_GET_CERTS) + device.getDeviceId();
        return sendCertificateGetRequestV2(request, operationName);
    }

    /**
     * Create a request message to save a certificate on a given device.
     */
    @Override
    public Transaction<Integer> saveCertificate(Device device, String certificateName, byte[] certificate) {
        // The raw certificate bytes and their name are handed to the request unchanged; the save
        // helper returns an Integer in the transaction.
        DeviceSaveCertificateRequest request = new DeviceSaveCertificateRequest(device.getDeviceId(), certificate, certificateName);
        String operationName = Translator.translate(TranslationId.SERV_JOB_DEVMAN_SAVE_CERTS) + device.getDeviceId();
        return sendCertificateSaveRequest(request, operationName);
    }

    /**
     * Create a request message to delete a given certificate on a given device.
     */
    public Transaction<Object> removeCertificate(Device device, long certificateId) {
        // Certificate removal goes through the generic sendRequest, not a certificate-specific
        // helper.
        DeviceDeleteCertificateRequest request = new DeviceDeleteCertificateRequest(device.getDeviceId(), (int)certificateId);
        String operationName = Translator.translate(TranslationId.SERV_JOB_DEVMAN_DEL_CERTS) + device.getDeviceId();
        return sendRequest(request, operationName);
    }

    /**
     * Create a request message to receive a list of parameters for a given device.
     */
    @Override
    public Transaction<Map<String, String>> getParameters(Device device) {
        DeviceGetParametersRequest request = new DeviceGetParametersRequest(device.getDeviceId());
        String operationName = Translator.translate(TranslationId.SERV_JOB_DEVMAN_GET_PARAMS) + device.getDeviceId();
        // Parameter values come back as a string map through the inherited parameter helper.
        return sendParameterGetRequest(request, operationName);
    }

    /**
     * Create a request message to set a list of parameters for a given device.
     */
    @Override
    public Transaction<Object> saveParameters(Device device, Map<String, String> newParameters, Set<String> originalKeys) {
        // Builds the full change set sent to the server: each entry pairs a value with an add or
        // remove action.
        Map<String, ParameterMapValue> paramMap = new HashMap<String, ParameterMapValue>();

        // Add new/changed parameters
        for (String key : newParameters.keySet()) {
            // Each entry of newParameters is sent with the add action, whether or not the key
            // existed before.
            paramMap.put(key, new ParameterMapValue(newParameters.get(key), ParameterMapValue.Action.eActionAdd));
        }

        // Remove keys that does not exist anymore
        if (originalKeys != null) {
            for (String origKey : originalKeys) {
                paramMap.put(origKey, new ParameterMapValue(ParameterMapValue.Action.eActionRemove));
            }
        }

        // Create and send the request
        DeviceSaveParametersRequest request = new DeviceSaveParametersRequest(device.getDeviceId(), paramMap);
        String operationName = Translator.translate(TranslationId.SERV_JOB_DEVMAN_SET_PARAMS) + device.getDeviceId();
        return sendRequest(request, operationName);
    }

    /**
     * Set a description (modify or delete) for multiple devices
     *
     * @param devicesToTag the devices that will get a new description
     * @param description The new description. Or empty string to delete the current description
     */
    @Override
    public Transaction<Object> setDescription(Device[] devicesToTag, String description) {
        // Every tagged device gets the same description in one request.
        Vector<HashMap<String, String>> deviceList = new Vector<HashMap<String, String>>();
        for (Device d : devicesToTag) {
            deviceList.add(toBoundaryDevice(d));
        }
        return sendRequest(new DeviceSetDescriptionRequest(deviceList, description), Translator.translate(TranslationId.SERV_JOB_DEVMAN_DESC));
    }
}

/*
 * Keeps the client-side table of devices, keyed by DeviceKey, in step with the server and sends
 * the device commands the interface issues. refresh empties the table and subscribes for device
 * changes; the subscription reply triggers a full device list request, and the list reply fills
 * the table, replays device notifications that arrived before it, then requests the file download
 * list. The two inner listener classes handle pushed notifications: device changes update or
 * remove entries, and download notifications attach a fresh DownloadInformation to the matching
 * device. Commands build a request from the chosen devices and hand it to the inherited
 * sendRequest, returning its Transaction.
 */
package com.ralvenex.pdmgui.model.devices;

import com.ralvenex.gui.PdmServerObjectManager;
import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.model.Change;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.model.parameters.ParameterManager;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.SubscriptionRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceAddRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceAssignVsimIdRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceDeleteRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceEnableRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceGetCertificatesRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceGetParametersRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceListRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceListResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceSaveParametersRequest;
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
 * Model listeners learn of changes through the inherited fireModelObjectChanged, either once for
 * the whole model or per device with a Change kind.
 */
public final class DeviceManager extends PdmServerObjectManager<Device> implements ParameterManager<Device> {
	private static final Logger logger = Logger.getLogger(DeviceManager.class.getName());

    private final MessageBox messageBox;

    /**
     * Synchronized map; compound steps such as clear-then-refill or get-then-put also lock on the
     * map itself so they run as one unit.
     */
    private Map<DeviceKey, Device> devices;
    /**
     * Device notifications received before the first device list reply; emptied by
     * applySavedSubscriptionUpdates.
     */
    private Set<DeviceSubscriptionResponse> savedSubscriptionUpdates;
    /**
     * Device limit from the last successful device list reply; stays 0 until one arrives.
     */
    private int maxDevices = 0;
    /**
     * False from construction and from each refresh until a device list reply is handled; while
     * false, DeviceListListener buffers notifications instead of applying them.
     */
    private boolean receivedDeviceList;
    /**
     * Kept in a field so applySavedSubscriptionUpdates can replay buffered notifications through
     * the same listener that was registered.
     */
    private DeviceListListener deviceListListener;

    /**
     * Activation mode for an uploaded file; its int is sent as a string in FileUploadRequest, so
     * WHEN_IDLE_IN_CHARGER becomes "2".
     */
    public enum DeviceUpgradeActivation {
        IMMIDIATE(0),
        WHEN_IDLE(1),
        WHEN_IDLE_IN_CHARGER(2),
        AFTER_RESTART(3);
        private int activation;
        DeviceUpgradeActivation(int d) {
            activation = d;
        }

        public int getActivation() {
            return activation;
        }
    }


    /**
     * Listeners are registered per activity with the message box here, once; refresh only sends
     * subscriptions and never registers again.
     */
    public DeviceManager(MessageBox messageBox, LoginManager loginManager) {
        super(messageBox, loginManager);
        this.messageBox = messageBox;
        this.savedSubscriptionUpdates = new HashSet<>();
        this.receivedDeviceList = false;
        this.deviceListListener = new DeviceListListener();

        messageBox.addActivitySubscriber(ActivityConstants.DEVICELIST_SUBSCRIPTION, this.deviceListListener);
        messageBox.addActivitySubscriber(ActivityConstants.FILEDOWNLOAD_SUBSCRIPTION, new FileDownloadListener());

        devices = Collections.synchronizedMap(new HashMap<DeviceKey, Device>());
    }


    @Override
    public Device[] getItems() {
        // Returns a new array, so callers can iterate it while notifications change the map.
        return devices.values().toArray(new Device[devices.size()]);
    }

    public Device getDevice(String deviceKey) {
        return devices.get(DeviceKey.parse(deviceKey));
    }

    /**
     * Linear scan returning the first device whose serial number equals the argument, or null when
     * none does.
     */
    public Device getDeviceFromSerialNumber(String serialNumber) {
    	for (Device d : devices.values()) {
    		if (d.getSerialNumber().equals(serialNumber))
    			return d;
    	}
    	return null;
    }

    /**
     * Counts every device in the table, enabled or not, against the limit: with a limit of 5 and 6
     * devices it returns false.
     */
    public boolean isLicenseOk() {
        return devices.size() <= this.maxDevices;
    }

    public int getMaxNumberOfDevices() {
        return maxDevices;
    }

    /**
     * Only enabled devices count here, which is the figure createDevice checks against the limit.
     */
    public int getNumberOfEnabledDevices() {
        int n = 0;
        for (Device device : devices.values()) {
        	if (device.isEnabled()) n++;
        }

        return n;
    }

    /**
     * Replaces or adds each device. An incoming Device is built from the notification fields
     * alone, so the old entry's DownloadInformation is copied onto it first; without that copy a
     * status notification would drop the device's download state. The whole loop holds the map
     * lock so each get and put pair runs together.
     */
    private void updateDevices(List<Device> devices) {
        synchronized (this.devices) {
            for (Device device : devices) {
            	Device originalDevice = this.devices.get(device.getKey());
            	if (originalDevice != null) {
            		device.setDownloadInformation(originalDevice.getDownloadInformation());
            	}
                this.devices.put(device.getKey(), device);
            }
        }
    }

    /**
     * Removal is by key only; the other fields of the incoming devices are not used.
     */
    private void removeDevices(List<Device> deviceList) {
    	synchronized (this.devices) {
    		for (Device device : deviceList) {
    			devices.remove(device.getKey());
    		}
    	}
    }

    /**
     * Turns the server's short-keyed maps into Device objects. di, sw and pv are read as they are
     * and may be null, while on and en become true only for "t" in either case, so "T" is true and
     * "yes" or a missing key is false.
     */
    private static List<Device> toDeviceList(Vector<HashMap<String, String>> deviceBoundaryList) {
    	List<Device> devices = new ArrayList<Device>();

    	for (Map<String, String> h : deviceBoundaryList) {
    		String deviceId 		= h.get("di");
    		String deviceType 		= Tools.isNull(h.get("dt"), "");
    		String softwareVersion	= h.get("sw");
    		String parameterVersion = h.get("pv");
    		String devName 			= Tools.isNull(h.get("no"), "");
    		String serialNumber		= Tools.isNull(h.get("sn"), "");
    		boolean bIsOnline 		= (h.get("on") == null) ? false : h.get("on").equalsIgnoreCase("t");
    		boolean bIsEnabled		= (h.get("en") == null) ? false : h.get("en").equalsIgnoreCase("t");

            Device device = new Device(deviceId, serialNumber, deviceType, softwareVersion, parameterVersion, devName, bIsOnline, bIsEnabled);
            devices.add(device);
    	}

        return devices;
    }

    /**
     * Produces one map per device, in array order, for requests that take a device list.
     */
    public static List<Map<String, String>> toBoundaryDeviceList(Device[] deviceList) {
    	List<Map<String,String>> deviceBoundaryList = new ArrayList<Map<String,String>>();
    	for (Device d : deviceList) {
    		deviceBoundaryList.add(toBoundaryDevice(d));
    	}
    	return deviceBoundaryList;
    }

    /**
     * Requests built from this map carry only the id and type, so no other device field reaches
     * the server through it.
     */
    public static HashMap<String,String> toBoundaryDevice(Device device) {
    	HashMap<String, String> map = new HashMap<String, String>();
    	map.put("deviceid", device.getDeviceId());
    	map.put("devicetype", device.getDeviceType());
    	return map;
    }

    /*******************************
     * Server communication
     *******************************/

    private void updateDevicesFromServer() {
        // Asks for the full device list; its reply drives the rest of the start-up chain.
        DeviceListRequest deviceList = new DeviceListRequest();
        setRequestHeaderInformation(deviceList);

        try {
        	logger.fine("Sending device list request");
            String statusText = Translator.translate(TranslationId.SERV_JOB_DEVMAN_GET_DEV_LIST);
            ServerJob job = new ServerJob(deviceList, statusText, new MessageListener() {
                @Override
                public void newResponse(AbstractResponse response) {
                	logger.fine("Device list response received");
                    DeviceListResponse deviceResponse = (DeviceListResponse) response;

                    // The flag is set before the saved notifications are replayed, so the replay
                    // through DeviceListListener applies them instead of buffering them again.
                    receivedDeviceList = true;
                    // Emptied first so devices missing from the new list do not survive it.
                    synchronized (devices) {
                        devices.clear();
                    }
                    processDeviceListResponse(deviceResponse);
                    // Notifications stamped earlier than the list are dropped because the list
                    // already includes their effect.
                    applySavedSubscriptionUpdates(deviceResponse.getTimestamp());
                    // Download information is fetched only after the devices exist, since
                    // updateDeviceWithDownloadInformation skips devices it cannot find.
                    updateFileDownloadsFromServer();
                }

                @Override
                public void requestFailed(AbstractResponse response) {
                	logger.severe("Device list request failed");
                }
            });
            // An IOException here means the request was not sent; it is only logged and
            // receivedDeviceList stays false, so later notifications keep being buffered.
            messageBox.sendRequest(job);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not get device list", e);
        }
    }

    /**
     * Requests the current download of each device; each entry is then applied as if it had been
     * pushed.
     */
    private void updateFileDownloadsFromServer() {
        FileDownloadListRequest request = new FileDownloadListRequest();
        setRequestHeaderInformation(request);
        try {
        	logger.fine("Sending file download list request");
        	String statusText = Translator.translate(TranslationId.SERV_JOB_DEVMAN_GET_FILED_LIST);
            ServerJob job = new ServerJob(request, statusText, new MessageListener() {
                @Override
                public void newResponse(AbstractResponse response) {
                	logger.fine("File download list response received");
                    FileDownloadListResponse downloadResponse = (FileDownloadListResponse) response;
                    processFileDownloadListResponse(downloadResponse);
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
     * Replays each buffered notification whose timestamp is at least the list's: with a list
     * stamped 500, one stamped 480 is dropped while ones stamped 500 or 520 are applied. Replay
     * follows HashSet iteration order, not timestamp order. The set is cleared afterwards whatever
     * was applied, and its lock is held throughout.
     */
    private void applySavedSubscriptionUpdates(long timestamp) {
    	synchronized (savedSubscriptionUpdates) {
    		if (savedSubscriptionUpdates.size() > 0) {
    			logger.finer("Applying previously received subscription updates");
    		}

    		for (DeviceSubscriptionResponse subscriptionResponse : savedSubscriptionUpdates) {
    			if (subscriptionResponse.getTimestamp() >= timestamp) {
    				this.deviceListListener.newResponse(subscriptionResponse);
    			}
    		}

    		savedSubscriptionUpdates.clear();
    	}
    }

    /*******************************
     * Overrides of superclass
     *******************************/
	@Override
	public void refresh() {
        // The flag drops before the table is emptied so notifications arriving during the new
        // handshake are buffered, not applied to the emptied table.
        receivedDeviceList = false;
		synchronized (this.devices) {
            this.devices.clear();
        }

        // Only the device subscription starts the list handshake; the download subscription is
        // sent without a reply handler of its own here.
        subscribeForDevices();
        subscribeForFileDownloadStatus();

	}

	@Override
	public void clear() {
		// Empties the table and sends one model-wide change event, leaving the flag and the saved
		// notifications as they are.
		this.devices.clear();
        this.fireModelObjectChanged();
	}


    /*******************************
     * Communication with server
     *******************************/

	private void subscribeForDevices() {
		// The reply to this subscription is used only as the trigger for updateDevicesFromServer.
		SubscriptionRequest subscriptionRequest = new SubscriptionRequest(ActivityConstants.DEVICELIST_SUBSCRIPTION);
        setRequestHeaderInformation(subscriptionRequest);
        subscriptionRequest.setRequestType("subscribe");

        try {
        	logger.fine("Sending device subscription request");
        	String statusText = Translator.translate(TranslationId.SERV_JOB_DEVMAN_SUBSCRIBING);
            ServerJob job = new ServerJob(subscriptionRequest, statusText, new MessageListener() {
                @Override
                public void newResponse(AbstractResponse response) {
                	logger.fine("Device subscription response received");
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

	private void subscribeForFileDownloadStatus() {
		SubscriptionRequest subscriptionRequest = new SubscriptionRequest(ActivityConstants.FILEDOWNLOAD_SUBSCRIPTION);
		subscriptionRequest.setRequestType("subscribe");
		String statusText = Translator.translate(TranslationId.SERV_JOB_DEVMAN_DL_SUBSCRIBE);
		this.sendRequest(subscriptionRequest, statusText);
	}

	private void processDeviceListResponse(DeviceListResponse deviceResponse) {
        // Only a 200 status fills the table and updates maxDevices; any other status leaves the
        // table as cleared by the caller and fires no event.
        if (deviceResponse.getStatus() == 200) {
            this.maxDevices = deviceResponse.getMaxDevices();

            synchronized (this.devices) {
                for (Device device : toDeviceList(deviceResponse.getDeviceList())) {
                    this.devices.put(device.getKey(), device);
                }
            }

            // One model-wide event after the whole list is stored, not one per device.
            fireModelObjectChanged();
        }
   	}

	private void processFileDownloadListResponse(FileDownloadListResponse response) {
		for (FileDownloadListResponse.Download downloadInformation : response.getDownloadsList()) {
			updateDeviceWithDownloadInformation(downloadInformation);
		}
	}

    /**
     * Sends one request for all the given devices and leaves the table unchanged; entries only
     * leave it through a delete notification, refresh or clear.
     */
    public Transaction<Object> deleteDevices(Device[] deviceList) {
    	DeviceDeleteRequest deleteRequest = new DeviceDeleteRequest();

    	Vector<HashMap<String, String>> devList = new Vector<HashMap<String,String>>();
    	for (Device d : deviceList) {
    		devList.add(toBoundaryDevice(d));
    	}
    	deleteRequest.setDevices(devList);

    	String statusText = Translator.translate(TranslationId.SERV_JOB_DEVMAN_DEL_DEV);
        return sendRequest(deleteRequest, statusText);
    }

    private class DeviceListListener implements MessageListener {

        @Override
        public void newResponse(final AbstractResponse response) {
            DeviceSubscriptionResponse notification = (DeviceSubscriptionResponse) response;

            // Before the first list reply the notification is parked whole, to be replayed later
            // through this same method.
            if (!receivedDeviceList) {
                savedSubscriptionUpdates.add(notification);
                return;
            }

            String operation = notification.getOperation();
            List<Device> devices = DeviceManager.toDeviceList(notification.getDeviceList());
            // A null or blank operation ends here with no table change and no event, although the
            // device list was already built.
            if ( (operation == null) || (operation.trim().length() <= 0) ) return;

            // An operation not named below still fires MODIFIED for its devices but leaves the
            // table unchanged; a notification with operation "rename" would notify without
            // updating.
            Change changeType = Change.MODIFIED;
            if (operation.equals("new")) {
                updateDevices(devices);
                changeType = Change.NEW;
            } else if (operation.equals("add")) {
            	updateDevices(devices);
                changeType = Change.ADD;
            } else if (operation.equals("login")) {
                updateDevices(devices);
                changeType = Change.LOGIN;
            } else if (operation.equals("logoff")) {
                updateDevices(devices);
                changeType = Change.LOGOFF;
            } else if (operation.equals("delete")) {
            	removeDevices(devices);
            	changeType = Change.DELETED;
            } else if (operation.equals("status")) {
            	updateDevices(devices);
            	changeType = Change.MODIFIED;
            }
            // One event per device, carrying the change kind chosen above.
            notifyChange(devices, changeType);
        }

        @Override
        public void requestFailed(final AbstractResponse response) {}

        private void notifyChange(List<Device> devices, Change change) {
            for (Device device : devices) {
                fireModelObjectChanged(device, change);
            }
        }
    }

    private class FileDownloadListener implements MessageListener {

        @Override
        public void newResponse(AbstractResponse response) {
    		// Each pushed download entry takes the same path as entries from the download list
    		// reply.
    		FileDownloadSubscriptionResponse downloadResponse = (FileDownloadSubscriptionResponse) response;
    		for (FileDownloadListResponse.Download downloadInformation : downloadResponse.getDownloadsList()) {
    			updateDeviceWithDownloadInformation(downloadInformation);
    		}
        }

        @Override
        public void requestFailed(AbstractResponse response) {}
    }

    /**
     * Skips entries for devices not in the table. fromCode throws IllegalArgumentException for an
     * unknown status code and nothing here catches it. Each numeric field has its own fallback: an
     * unreadable type becomes UNKNOWN and is logged, a missing or unreadable progress becomes -1
     * silently, and an unreadable schedule becomes 0 and is logged.
     */
    private void updateDeviceWithDownloadInformation(FileDownloadListResponse.Download downloadInformation) {
    	Device device = getDevice(downloadInformation.deviceId);
        if (device == null) return;

        DownloadStatus status = DownloadStatus.fromCode(downloadInformation.downloadStatus);
        DownloadType type = DownloadType.UNKNOWN;
        try {
        	type = DownloadType.getDownloadType(Integer.parseInt(downloadInformation.downloadType));
        } catch (NumberFormatException nfe) {
        	logger.log(Level.SEVERE, "Failed to parse download type: \""+downloadInformation.downloadType+"\"", nfe);
        }
        int progress = -1;
        try {
        	progress = Integer.parseInt(downloadInformation.progress);
        } catch (NumberFormatException nfe) {
        	// Progress not available, it's not a problem
        }

        int scheduledTime = 0;
        try {
        	scheduledTime = Integer.parseInt(downloadInformation.scheduledTime);
        } catch (NumberFormatException e) {
        	logger.log(Level.SEVERE, "Failed to parse schedule: \""+downloadInformation.scheduledTime+"\"", e);
        }

        String url = downloadInformation.url;
        // Boolean.parseBoolean gives true only for "true" in any case; null or any other text
        // gives false.
        boolean isInternal = Boolean.parseBoolean(downloadInformation.isInternal);

        // The device is given a one-element array holding just this entry.
        DownloadInformation[] dlInfoArray = new DownloadInformation[1];
        DownloadInformation dlInfo = new DownloadInformation(type, status, scheduledTime, url, isInternal, progress);
        dlInfoArray[0] = dlInfo;
        device.setDownloadInformation(dlInfoArray);

        // Per-device MODIFIED event so listeners see the new download state.
        fireModelObjectChanged(device, Change.MODIFIED);
    }


    /**
     * devices must hold at least one entry, since devices[0] supplies the device type for the
     * whole request.
     */
    public Transaction<Object> uploadFile(Device[] devices, String filename, boolean isUrl, DownloadType downloadType, Date scheduledTime, DeviceUpgradeActivation activation) {
    	Transaction<Object> returnTransaction = new Transaction<Object>();

    	FileUploadRequest fileUploadRequest = new FileUploadRequest();

		Vector<HashMap<String, String>> devList = new Vector<HashMap<String,String>>();
		for (Device d : devices) {
			try {
				devList.add(toBoundaryDevice(d));
			} catch (IndexOutOfBoundsException iobe) {
				logger.log(Level.SEVERE, "Failed to upload file", iobe);
			}
		}

		// A device whose type differs from the first one stops the upload: an ERROR transaction is
		// returned and no request is sent.
		String deviceType = devices[0].getDeviceType();
		for (Device device : devices) {
			if (!deviceType.equals(device.getDeviceType())) {
				logger.info("Unable to upload to multiple device types.");
				returnTransaction.setStatus(Transaction.Status.ERROR);
				return returnTransaction;

			}
		}
    	fileUploadRequest.setDevices(devList);
    	fileUploadRequest.setDeviceType(deviceType);
    	fileUploadRequest.setSoftware(filename);
    	fileUploadRequest.setIsUrl(isUrl);
    	fileUploadRequest.setDownloadType(downloadType.getNumericValue());
    	// The schedule goes out in whole seconds: a Date of 90,500 ms becomes "90", and null
    	// becomes "0".
    	fileUploadRequest.setDownloadTime(scheduledTime == null ? "0" : Long.toString(scheduledTime.getTime()/1000L));
    	fileUploadRequest.setActivation(Integer.toString(activation.getActivation()));

    	String statusText = Translator.translate(TranslationId.SERV_JOB_DEVMAN_UPL_FILE);
        return sendRequest(fileUploadRequest, statusText);
    }

    /**
     * Unlike the other commands this returns nothing; the Transaction from sendRequest is not
     * passed on.
     */
    public void cancelUpload(Device[] devices, DownloadType downloadType) {
    	DeviceUpgradeCancelRequest request = new DeviceUpgradeCancelRequest();
    	Vector<HashMap<String, String>> devList = new Vector<HashMap<String, String>>();
    	for (Device d : devices) {
    		devList.add(toBoundaryDevice(d));
    	}
    	request.setDevices(devList);
    	request.setDownloadType(downloadType.getNumericValue());

    	String statusText = Translator.translate(TranslationId.SERV_JOB_DEVMAN_CANC_UPL);
    	sendRequest(request, statusText);
    }

    /**
     * Refused locally when enabled devices already reach the limit: with maxDevices 10 and 10
     * enabled, an ERROR transaction comes back and no request is sent. Before any successful
     * device list, maxDevices is 0, so every call is refused.
     */
    public Transaction<Object> createDevice(String deviceId, String deviceType, String parameterVersion) {
    	DeviceAddRequest addRequest = new DeviceAddRequest();

    	if (getNumberOfEnabledDevices() >= getMaxNumberOfDevices()) {
    		Transaction<Object> returnTransaction = new Transaction<Object>();
    		returnTransaction.setStatus(Transaction.Status.ERROR);
    		return returnTransaction;
    	}

    	addRequest.setDeviceId(deviceId);
    	addRequest.setDeviceType(deviceType);
    	addRequest.setParameterVersion(parameterVersion);

    	String statusText = Translator.translate(TranslationId.SERV_JOB_DEVMAN_CRT_DEV);
    	return sendRequest(addRequest, statusText);
    }

    /**
     * The request carries only the id and type produced by toBoundaryDevice.
     */
    public Transaction<Object> resetDevice(Device device) {
        FactoryResetRequest resetRequest = new FactoryResetRequest();
        resetRequest.setDevice(toBoundaryDevice(device));

        String statusText = Translator.translate(TranslationId.SERV_JOB_DEVMAN_RES_DEV);
        return sendRequest(resetRequest, statusText);
    }

    /**
     * The status text quotes both the call number and the device id between the two translated
     * fragments.
     */
    public Transaction<Object> assignVsimIdToDevice(Device device, String callNo) {
    	DeviceAssignVsimIdRequest assignVsimIdRequest = new DeviceAssignVsimIdRequest();
    	assignVsimIdRequest.setDeviceId(device.getDeviceId());
    	assignVsimIdRequest.setDeviceType(device.getDeviceType());
    	assignVsimIdRequest.setCallNo(callNo);

    	StringBuffer statusText = new StringBuffer();
    	statusText.append(Translator.translate(TranslationId.SERV_JOB_DEVMAN_ASS_DEV_1));
    	statusText.append(" \"").append(callNo).append("\" ");
    	statusText.append(Translator.translate(TranslationId.SERV_JOB_DEVMAN_ASS_DEV_2));
    	statusText.append(" \"").append(device.getDeviceId()).append("\"");

    	return sendRequest(assignVsimIdRequest, statusText.toString());
    }

    /**
     * One request covers all the given devices, each set to the same enabled flag; the status text
     * is empty.
     */
    public Transaction<Object> enableDevice(Device[] devices, boolean enabled) {
    	DeviceEnableRequest enableRequest = new DeviceEnableRequest(toBoundaryDeviceList(devices), enabled);

    	String statusText = "";
    	return sendRequest(enableRequest, statusText);
    }

    /*******************************
     * Communication with server
     *******************************/

    @Override
	public Transaction<Map<String, String>> getCertificates(Device device) {
		// The device id is appended straight after the translated text, with no separator added
		// here.
		DeviceGetCertificatesRequest certificatesRequest = new DeviceGetCertificatesRequest(device.getDeviceId());

		String statusText = Translator.translate(TranslationId.SERV_JOB_DEVMAN_GET_CERTS)+device.getDeviceId();
		return sendCertificateGetRequest(certificatesRequest, statusText);
	}

	@Override
	public Transaction<Map<String, String>> getParameters(Device device) {
		DeviceGetParametersRequest parametersRequest = new DeviceGetParametersRequest(device.getDeviceId());

		String statusText = Translator.translate(TranslationId.SERV_JOB_DEVMAN_GET_PARAMS)+device.getDeviceId();
		return sendParameterGetRequest(parametersRequest, statusText);
	}

	/**
	 * Always answers with a transaction already marked ERROR; no request is sent and the arguments
	 * are not used.
	 */
	@Override
	public Transaction<Object> saveCertificate(Device device, String fileName, byte[] certificateData) {
		Transaction<Object> returnTransaction = new Transaction<Object>();
		returnTransaction.setStatus(Transaction.Status.ERROR);
		return returnTransaction;
	}

	@Override
	public Transaction<Object> saveParameters(Device device, Map<String, String> parameters) {
		// Sends the whole parameter map for the device; the result is a plain Transaction<Object>,
		// unlike the map returned by getParameters.
		DeviceSaveParametersRequest parametersRequest = new DeviceSaveParametersRequest(device.getDeviceId(), parameters);

		String statusText = Translator.translate(TranslationId.SERV_JOB_DEVMAN_SET_PARAMS)+device.getDeviceId();
		return sendRequest(parametersRequest, statusText);
	}


}

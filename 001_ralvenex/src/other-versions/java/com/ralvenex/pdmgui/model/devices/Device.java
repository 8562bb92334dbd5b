package com.ralvenex.pdmgui.model.devices;

import com.ralvenex.pdmgui.model.HasParameters;

import java.util.HashSet;

/**
 * A device with its identity, versions, status and download information.
 *
 */
public final class Device implements HasParameters {

    private final String deviceId;
    private final String serialNumber;
    private final String deviceType;
    private final String softwareVersion;
    private final String parameterVersion;
    private final String callNo;
    private final boolean isOnline;
    private final boolean isEnabled;
    /**
     * Not final even though it is never reassigned; it doubles as the lock for every read and
     * write of the set.
     */
    private HashSet<DownloadInformation> downloadInformation;

    /**
     * Creates a new device object
     * @param deviceId The id of the device Ie. TGI-1234-2323-231
     * @param serialNumber The serialNumber of the device
     * @param deviceType Ie. T101-L, T101-R, DPU2, W20
     * @param softwareVersion The software image version that is currently running on the device
     * @param parameterVersion The parameters version of the parameter set that is currently used by the device
     * @param callNo The call number of the device, returned as the vsim id
     * @param isOnline The online status of the device
     * @param isEnabled The enabled stated of the device 
     */
    public Device(String deviceId, String serialNumber, String deviceType,
            String softwareVersion, String parameterVersion, String callNo,
            boolean isOnline,boolean isEnabled) {
        super();
        this.deviceId = deviceId;
        this.serialNumber = serialNumber;
        this.deviceType = deviceType;
        this.softwareVersion = softwareVersion;
        this.parameterVersion = parameterVersion;
        this.callNo = callNo;
        this.isOnline = isOnline;
        this.isEnabled = isEnabled;
        downloadInformation = new HashSet<DownloadInformation>();
    }

    /**
     * @return the deviceId
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * @return the serialNumber
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @return the deviceType
     */
    @Override
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * @return the vsim id
     */
    public String getVsimId() {
        return callNo;
    }

    /**
     * @return the parameterVersion
     */
    @Override
    public String getParameterVersion() {
        return parameterVersion;
    }

    /**
     * @return the softwareVersion
     */
    public String getSoftwareVersion() {
        return softwareVersion;
    }

    /**
     * @return the online
     */
    public boolean isOnline() {
        return isOnline;
    }

    /**
     * Gets the key to be used when accessing this device
     * 
     * @return the key of this device
     */
    public DeviceKey getKey() {
        return DeviceKey.parse(deviceId);
    }

    /**
     * @return a snapshot of all download information
     */
    public DownloadInformation[] getDownloadInformation() {
        synchronized (downloadInformation) {
            // Copies the set under the lock so callers can iterate without holding it or seeing
            // later changes.
            return downloadInformation.toArray(new DownloadInformation[downloadInformation.size()]);
        }
    }

    /**
     * @return the active download, if any, otherwise the latest updated one
     */
    public DownloadInformation getActiveDownload() {
        //Active downloads (accepted, downloading or aborting)
        for (DownloadInformation information : getDownloadInformation()) {
            switch (information.getDownloadStatus()) {
                case ACCEPTED:
                case DOWNLOADING:
                case ABORTING:
                    return information;
                default:
                    break;
            }
        }    
        
        //Pending download
        for (DownloadInformation information : getDownloadInformation()) {
            switch (information.getDownloadStatus()) {
                case PENDING:
                    return information;
                default:
                    break;
            }
        }              

        //Scheduled download
        for (DownloadInformation information : getDownloadInformation()) {
            switch (information.getDownloadStatus()) {
                case SCHEDULED:
                case FAILURE_RETRY:
                    return information;
                default:
                    break;
            }
        }    
        
        //No active download, find the latest
        DownloadInformation latest = null;
        for (DownloadInformation information : getDownloadInformation()) {
            // A strict after() keeps the first entry seen when timestamps tie, and HashSet order
            // is unspecified, so which tied entry wins is not fixed. Returns null if there are no
            // entries.
            if (latest == null || information.getLastUpdated().after(latest.getLastUpdated())) {
                latest = information;
            }
        }
        
        return latest;
        
    }

    /**
     * Update the current download information
     * 
     * @param information
     */
    public void setDownloadInformation(DownloadInformation[] information) {
        synchronized (downloadInformation) {

            // Merges rather than replaces: entries not in the array stay. A null array throws.
            for (DownloadInformation value : information) {
                // Remove before add because HashSet.add keeps the existing element when an equal
                // one is present, so the new status would otherwise be dropped.
                if (downloadInformation.contains(value)) {
                    //Replace old value
                    downloadInformation.remove(value);
                }
                downloadInformation.add(value);
            }
        }
    }

    /**
     * @return true if the device is enabled
     */
    public boolean isEnabled() {
        return isEnabled;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o instanceof Device) {
            Device device = (Device) o;
            // Identity is the device id alone, so two snapshots of one device with different
            // status or versions are equal.
            return getKey().equals(device.getKey());
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Hashes through a freshly parsed key, which is consistent with equals because both use
        // only deviceId.
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        return deviceId;
    }
    

}

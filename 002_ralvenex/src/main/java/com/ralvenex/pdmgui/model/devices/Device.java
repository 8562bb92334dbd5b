package com.ralvenex.pdmgui.model.devices;

import com.ralvenex.pdmgui.model.HasDescription;
import com.ralvenex.pdmgui.model.HasParameters;

import java.util.HashSet;
import java.util.Set;

/**
 * This defines a device.
 */
public final class Device implements HasParameters, HasDescription {
	/**
	 * The key information that uniquely identifies a device
	 */
	private final String deviceId;
	/**
	 * Serial number of this device
	 */
	private final String serialNumber;
	/**
	 * The type of this device
	 */
	private final String deviceType;
	/**
	 * The current software version of the device
	 */
	private final String softwareVersion;
	/**
	 * The current boot software version of the device
	 */
	private final String bootVersion;
	/**
	 * The parameterversion of the device
	 */
	private final String parameterVersion;
	/**
	 * The callnumber for this device
	 */
	private final String callNo;
	/**
	 * True if this device is online
	 */
	private final boolean isOnline;
	// True if this device is enabled
	private final boolean isEnabled;
	// True if this item is selected in the GUI client
	private Boolean isSelected;
	// The last known IPAddress of this device.
	private final String ipAddress;
	// The list of downloads scheduled to this device
	private HashSet<DownloadInformation> downloadInformation;
	// The last DownloadInformation that was removed (used for history information if active downloads changes to null)
	DownloadInformation lastRemovedDownloadInformation;

	// The list of scheduling information for this device.
	private HashSet<DeviceScheduleInformation> deviceScheduleInformation;
	/**
	 * The user readable description for this device.
	 */
	private final String description;
	/**
	 * The device hashCode. This is calculated when the device is created and then used as the hashCode for comparisons.
	 */
	private final int hashCode;
	private final Set<DeviceCapability> capabilities;

	/**
	 * Constructor from parameters
	 *
	 * @param deviceId:           The ID of the device
	 * @param serialNumber:       The serialNumber
	 * @param deviceType:         The deviceType
	 * @param softwareVersion:    The software version of the device
	 * @param parameterVersion    The paramterversion of the device
	 * @param callNo:             The calNo of the device
	 * @param isOnline            True if the device is currently connected (online)
	 * @param isEnabled:          The enabled state of the device
	 * @param ipAddress           The last known IP address of the device
	 * @param description         The user readable description for this device
	 * @param bootVersion         The current software version of the boot software on the device
	 * @param currentCapabilities The current capabilties of the device
	 */
	public Device(String deviceId, String serialNumber, String deviceType, String softwareVersion, String parameterVersion, String callNo,
				  boolean isOnline, boolean isEnabled, String ipAddress, String description, String bootVersion, String[] currentCapabilities) {
		this.deviceId = deviceId;
		this.serialNumber = serialNumber;
		this.deviceType = deviceType;
		this.softwareVersion = softwareVersion;
		this.parameterVersion = parameterVersion;
		this.callNo = callNo;
		this.isOnline = isOnline;
		this.isEnabled = isEnabled;
		this.ipAddress = ipAddress;

		this.isSelected = false;
		this.downloadInformation = new HashSet<>();
		// A placeholder with no lastUpdated, so the history checks below skip it until a real
		// removal replaces it.
		this.lastRemovedDownloadInformation = new DownloadInformation(DownloadType.UNKNOWN, "foo", "foo");
		this.deviceScheduleInformation = new HashSet<>();
		this.description = description;
		this.bootVersion = bootVersion;
		// The hash is fixed once from the parsed key; deviceId is final, so it cannot drift from
		// equals.
		this.hashCode = this.getKey().hashCode();
		this.capabilities = new HashSet<>();
		setCapabilites(currentCapabilities);
	}

	/**
	 * Getter for the deviceId
	 *
	 * @return deviceId
	 */
	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * Getter for the serialNumber
	 *
	 * @return serialNumber
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Getter for the deviceTtype
	 */
	@Override
	public String getDeviceType() {
		return deviceType;
	}

	/**
	 * Getter for the callNo
	 *
	 * @return callNo
	 */
	public String getCallNo() {
		return callNo;
	}

	/**
	 * Getter for the parameterversion
	 *
	 * @return parameterversion
	 */
	@Override
	public String getParameterVersion() {
		return parameterVersion;
	}

	/**
	 * Getter for the softwareVersion
	 *
	 * @return softwareVersion
	 */
	public String getSoftwareVersion() {
		return softwareVersion;
	}

	/**
	 * Getter for the bootVersion
	 *
	 * @return bootVersion
	 */
	public String getBootVersion() {
		return bootVersion;
	}

	public String getIPAddress() {
		return ipAddress;
	}

	/**
	 * Getter for the onlineState
	 *
	 * @return true if the device is online, false otherwise
	 */
	public boolean isOnline() {
		return isOnline;
	}

	/**
	 * Getter for the GUI selectedState
	 *
	 * @return true if the device is selected, false otherwise
	 */
	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * Setter for the GUI selectedState
	 *
	 * @param isSelected Pass true to selet this, false other wise
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * Returns the key information for this device
	 *
	 * @return The key information for this device
	 */
	public DeviceKey getKey() {
		return DeviceKey.parse(deviceId);
	}

	/**
	 * Returns the download information for this device
	 *
	 * @return The download information for this device
	 */
	public DownloadInformation[] getDownloadInformation() {
		DownloadInformation[] info = null;
		// The array is copied under the lock so callers can iterate without holding it while other
		// threads change the set.
		synchronized (this.downloadInformation) {
			DownloadInformation[] temp = new DownloadInformation[this.downloadInformation.size()];
			info = downloadInformation.toArray(temp);
		}
		return info;
	}

	/**
	 * Priority order: an accepted, downloading or aborting entry first, then pending, then
	 * scheduled or failure-retry, else the most recently updated entry, including the last removed
	 * one. Returns null when there is no entry and nothing dated was ever removed.
	 */
	public DownloadInformation getActiveDownload() {

		// First round (loop) check if there is one in accepted/download/aborting mode:
		for (DownloadInformation download : this.getDownloadInformation()) {
			switch (download.getDownloadStatus()) {
				case ACCEPTED:
				case DOWNLOADING:
				case ABORTING:
					return download;
				default:
					break;
			}
		}

		// Second round (loop) check if there is one in pending mode:
		for (DownloadInformation download : this.getDownloadInformation()) {
			switch (download.getDownloadStatus()) {
				case PENDING:
					return download;
				default:
					break;
			}
		}

		// Third round (loop) check if there is one in scheduled mode:
		for (DownloadInformation download : this.getDownloadInformation()) {
			switch (download.getDownloadStatus()) {
				case SCHEDULED:
				case FAILURE_RETRY:
					return download;
				default:
					break;
			}
		}

		// Forth round (loop) get when the last download occurred:
		DownloadInformation lastDownload = null;
		for (DownloadInformation download : this.getDownloadInformation()) {
			// Entries built with the three-argument constructor have a null lastUpdated and would
			// throw here.
			if (lastDownload == null || download.getLastUpdated().after(lastDownload.getLastUpdated())) {
				lastDownload = download;
			}
		}

		// Check if the last removed download information was even more recent
		synchronized (this.lastRemovedDownloadInformation) {
			if (this.lastRemovedDownloadInformation.getLastUpdated() != null) {
				if (lastDownload == null || this.lastRemovedDownloadInformation.getLastUpdated().after(lastDownload.getLastUpdated())) {
					lastDownload = this.lastRemovedDownloadInformation;
				}
			}
		}

		return lastDownload;
	}

	/**
	 * Adds or replaces the given download information
	 *
	 * @param downloadInformation the download information to store
	 */
	public void setDownloadInformation(DownloadInformation[] downloadInformation) {
		synchronized (this.downloadInformation) {
			for (DownloadInformation d : downloadInformation) {
				// Removing first makes the new object replace the stored one, since HashSet.add
				// keeps an existing equal element.
				if (this.downloadInformation.contains(d)) {
					this.downloadInformation.remove(d);
				}
				this.downloadInformation.add(d);
			}
		}
	}

	/**
	 * @param downloadType  the type of download
	 * @param fileName      the name of the file
	 * @param fileOwner     the file owner
	 */
	public void RemoveDownloadInformation(DownloadType downloadType, String fileName, String fileOwner) {
		synchronized (this.downloadInformation) {
			// A probe object matched only through DownloadInformation.equals, that is by type, or
			// by file name and owner for file and app types.
			DownloadInformation d = new DownloadInformation(downloadType, fileName, fileOwner);
			if (this.downloadInformation.contains(d)) {
				for (DownloadInformation old : this.downloadInformation) {
					if (old.equals(d)) {
						synchronized (this.lastRemovedDownloadInformation) {
							if (old.getLastUpdated() != null) {
								// Only a newer dated entry replaces the remembered removal, so
								// getActiveDownload can still report the latest finished download.
								if (this.lastRemovedDownloadInformation.getLastUpdated() == null || old.getLastUpdated().after(this.lastRemovedDownloadInformation.getLastUpdated())) {
									this.lastRemovedDownloadInformation = old;
								}
							}
						}
						break;
					}
				}

				this.downloadInformation.remove(d);
			}
		}
	}

	/**
	 * Returns the schedule information for this device
	 *
	 * @return The schedule information for this device
	 */
	public DeviceScheduleInformation[] getScheduleInformation() {
		DeviceScheduleInformation[] info = null;
		synchronized (this.deviceScheduleInformation) {
			DeviceScheduleInformation[] temp = new DeviceScheduleInformation[this.deviceScheduleInformation.size()];
			info = deviceScheduleInformation.toArray(temp);
		}
		return info;
	}


	/**
	 * Adds or replaces the given schedule information
	 *
	 * @param deviceScheduleInformation the schedule information to store
	 */
	public void setScheduleInformation(DeviceScheduleInformation[] deviceScheduleInformation) {
		synchronized (this.deviceScheduleInformation) {
			for (DeviceScheduleInformation d : deviceScheduleInformation) {
				// DeviceScheduleInformation equals matches on event type only, so this keeps at
				// most one entry per event type.
				if (this.deviceScheduleInformation.contains(d)) {
					this.deviceScheduleInformation.remove(d);
				}
				this.deviceScheduleInformation.add(d);
			}
		}
	}

	/**
	 * @param deviceScheduleInformation the schedule information to remove
	 */
	public void removeScheduleInformation(DeviceScheduleInformation[] deviceScheduleInformation) {
		synchronized (this.deviceScheduleInformation) {
			for (DeviceScheduleInformation s : deviceScheduleInformation) {
				if (this.deviceScheduleInformation.contains(s)) {
					this.deviceScheduleInformation.remove(s);
				}
			}
		}
	}

	/**
	 * Getter for the enabledState
	 *
	 * @return true if the device is enabled, false otherwise
	 */
	public boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * @return the description
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Capabilities are rebuilt from scratch; a null array leaves none.
	 */
	private void setCapabilites(String[] currentCapabilities) {
		this.capabilities.clear();
		if (currentCapabilities != null) {
			for (String capability : currentCapabilities) {
				this.setCapability(capability);
			}
		}
	}

	private void setCapability(String cap) {
		// Unknown tags return null and are silently dropped.
		DeviceCapability capability = DeviceCapability.getCapability(cap);
		if (capability != null) {
			this.capabilities.add(capability);
		}
	}

	public boolean hasCapability(DeviceCapability cap) {
		return this.capabilities.contains(cap);
	}

	/**
	 * We override Object.equals() since we must be able to uniquely compare different Devices.
	 *
	 * @return True if the two devices are objects are equals, false otherwise
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Device) {
			Device d = (Device) obj;
			return this.getKey().equals(d.getKey());
		}
		// Non-Device objects fall back to reference equality, so they never match.
		return super.equals(obj);
	}

	/**
	 * We override Object.hashCode() since we must be able to use this class in sets and maps
	 *
	 * @return the hashcode which here is virtually the hashcode of the getKey() since this defined the uniquness of the entity
	 */
	@Override
	public int hashCode() {
		return this.hashCode;
	}

	@Override
	public String toString() {
		return this.deviceId;
	}

}

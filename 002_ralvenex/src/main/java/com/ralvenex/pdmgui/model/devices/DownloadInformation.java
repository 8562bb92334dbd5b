package com.ralvenex.pdmgui.model.devices;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * Download information for a device
 *
 */
public class DownloadInformation {

	// The type of download
	private DownloadType downloadType;
	// The current status of the download
	private DownloadStatus downloadStatus;
	// The name of the file being serviced
	private String fileName;
	// The owner of the file
	private String fileOwner;
	// The date this download was scheduled for
	private Date scheduledTime;
	// The url this download should be downloaded from
	private URL url;
	// True if this download is internal
	private boolean isInternal;
	// The progress of this download, if known
	private int progress;
	// History, the last time this downloadinformation was updated
	private Date lastUpdated;

	DownloadInformation(DownloadType downloadType, String fileName, String fileOwner, DownloadStatus downloadStatus, int scheduledTime, String url, boolean isInternal, int progress) {
		this.downloadType = downloadType;
		this.downloadStatus = downloadStatus;
		this.fileName = fileName;
		this.fileOwner = fileOwner;
		// scheduled is recieved in seconds since Jan. 1, 1970.
		// Date is ms since Jan. 1, 1970.
		this.scheduledTime = new Date(scheduledTime * 1000L);
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			// An invalid url leaves the url unset
			this.url = null;
		}
		this.isInternal = isInternal;
		this.progress = progress;
		// Stamped at construction, so lastUpdated records when this status snapshot arrived in the
		// client.
		this.lastUpdated = new Date();
	}

	/**
	 * Used as a lookup key or placeholder; status, time, url and lastUpdated stay null, so
	 * isActive and the date comparisons would throw on it.
	 */
	DownloadInformation(DownloadType downloadType, String fileName, String fileOwner) {
		this.downloadType = downloadType;
		this.fileName = fileName;
		this.fileOwner = fileOwner;
	}


	/**
	 * Getter for the downloadType
	 *
	 * @return downloadType
	 */
	public DownloadType getDownloadType() {
		return downloadType;
	}

	/**
	 * Getter for the fileName
	 *
	 * @return fileName
	 */
	public String getFileName() {
		return fileName;
	}


	/**
	 * Getter for the fileOwner
	 *
	 * @return fileOwner
	 */
	public String getFileOwner() {
		return fileOwner;
	}

	/**
	 * Getter for the downloadStatus
	 *
	 * @return downloadStatus
	 */
	public DownloadStatus getDownloadStatus() {
		return downloadStatus;
	}

	/**
	 * Getter for the scheduled time
	 *
	 * @return scheduledTime
	 */
	public Date getScheduled() {
		return scheduledTime;
	}

	/**
	 * Getter for the url
	 *
	 * @return url
	 */
	public URL getUrl() {
		return url;
	}

	/**
	 * Getter for the isInternal
	 *
	 * @return isInternal
	 */
	public boolean isInternal() {
		return isInternal;
	}

	/**
	 * Getter for the progress
	 *
	 * @return progress
	 */
	public int getProgress() {
		return progress;
	}

	/**
	 * Getter for the history date
	 *
	 * @return last updated
	 */
	public Date getLastUpdated() {
		return lastUpdated;
	}

	/**
	 * Checks if this DownloadInformation is active
	 *
	 * @return true if active, false otherwise
	 */
	public boolean isActive() {
		return this.downloadStatus.isActive();
	}

	@Override
	public boolean equals(Object obj) {

		if (obj instanceof DownloadInformation) {
			DownloadInformation downloadInformation = (DownloadInformation) obj;

			// File and app downloads are identified by file name and owner, and every other type
			// only by its type. The type of the argument is not checked, so an app entry can equal
			// a generic-file entry with the same name and owner.
			if (this.downloadType == DownloadType.GENERICFILE_DELETE ||
					this.downloadType == DownloadType.GENERICFILE_DOWNLOAD ||
					this.downloadType == DownloadType.APP_DELETE ||
					this.downloadType == DownloadType.APP_DOWNLOAD) {
				return this.fileName.equals(downloadInformation.fileName) && this.fileOwner.equals(downloadInformation.fileOwner);
			} else {
				return this.downloadType == downloadInformation.downloadType;
			}
		}

		return false;
	}

	@Override
	public int hashCode() {
		if (this.downloadType == DownloadType.GENERICFILE_DELETE ||
				this.downloadType == DownloadType.GENERICFILE_DOWNLOAD ||
				this.downloadType == DownloadType.APP_DELETE ||
				this.downloadType == DownloadType.APP_DOWNLOAD) {
			// Joins name and owner with a separator so the hash matches the name-and-owner
			// equality rule.
			return (this.fileName + "/" + this.fileOwner).hashCode();
		} else {
			// For other types the numeric code serves as the hash, matching equality by type.
			return this.downloadType.getNumericValue();
		}
	}
}

/*
 * Holds one snapshot of a device's download: its type, status, scheduled time, source URL,
 * internal flag, progress and when the snapshot was made. Equality and hashing use only the
 * download type, so two snapshots of the same type count as equal.
 */
package com.ralvenex.pdmgui.model.devices;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class DownloadInformation {

    private DownloadType downloadType;
    private DownloadStatus downloadStatus;
    private Date scheduledTime;
    private URL url;
    private boolean isInternal;
    private int progress;
    private Date lastUpdated;

    /**
     * secondsSinceEpoch is multiplied by 1000L so the product is a long: 3,000,000 seconds gives
     * 3,000,000,000 ms, which would overflow an int. A URL that fails to parse is stored as null
     * instead of failing construction. lastUpdated is the time this object was built.
     */
    DownloadInformation(DownloadType downloadType, DownloadStatus downloadStatus, int secondsSinceEpoch, 
    		String downloadUrl, boolean isInternal, int progress) {
    	this.downloadType = downloadType;
        this.downloadStatus = downloadStatus;
        this.scheduledTime = new Date(secondsSinceEpoch*1000L);
        try {
        	url = new URL(downloadUrl);
        } catch (MalformedURLException e) {
        	url = null;
        }
        this.isInternal = isInternal;
        this.progress = progress;
        this.lastUpdated = new Date();
    }

    public DownloadType getDownloadType() {
    	return downloadType;
    }

    public DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }

    public Date getScheduled() {
        return scheduledTime;
    }

    public URL getUrl() {
        return url;
    }

    public boolean isInternal() {
        return isInternal;
    }

    public int getProgress() {
    	return progress;
    }

    public Date getLastUpdated() {
    	return lastUpdated;
    }

    /**
     * Follows DownloadStatus.isActive, so FAILURE_RETRY counts as active and ABORTING does not.
     */
    public boolean isActive() {
        return downloadStatus.isActive();
    }

    /**
     * Status, progress, URL and times are ignored; only the download type decides.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof DownloadInformation) {
        	DownloadInformation information = (DownloadInformation) object;
            return (downloadType == information.downloadType);
        }
        return false;
    }

    /**
     * Uses the same field as equals, so equal objects share a hash.
     */
    @Override
    public int hashCode() {
        return (downloadType.getNumericValue());
    }
}

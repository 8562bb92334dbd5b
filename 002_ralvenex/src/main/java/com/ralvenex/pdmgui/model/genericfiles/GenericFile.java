/*
 * Models one file entry for display: the constructor derives a type label from the name's
 * extension and sets every other text field to empty. Status, job and version fields are plain
 * holders filled in later through setters. Two entries are equal when both the file name and the
 * owner name match, and the hash is built from the same two values, so list lookups such as
 * indexOf find an entry by name plus owner.
 */
package com.ralvenex.pdmgui.model.genericfiles;

import com.ralvenex.pdmgui.model.ImportableFile;
import com.ralvenex.pdmgui.model.devices.DownloadStatus;
import com.ralvenex.pdmgui.model.devices.DownloadType;

/**
 * GenericFile entity
 * 
 * 
 */
public class GenericFile implements ImportableFile {

	private String filename;
	private String fileSuffix;
	private String fileOwnerDescription;
	private String fileOwnerName;
	private String fileStatus;
	private DownloadStatus jobStatus;
	private DownloadType jobType;
	/**
	 * Starts at 100 in the constructor, next to the IDLE status and UNKNOWN type, so a fresh entry
	 * reads as a finished, idle job.
	 */
	int jobProgress;
	private String presName;
	private String version;

	/**
	 * The name must not be null, because lastIndexOf is called on it directly and would throw
	 * NullPointerException.
	 */
	public GenericFile(String fileName) {
		this.filename = fileName;
		this.fileSuffix = new String();
		this.fileOwnerDescription = new String();
		this.fileOwnerName = new String();
		this.fileStatus = new String();
		this.jobStatus = DownloadStatus.IDLE;
		this.jobType = DownloadType.UNKNOWN;
		this.jobProgress = 100;
		this.presName = new String();
		this.version = new String();

		// lastIndexOf finds the last dot, so only the final extension counts: "backup.tar.gz"
		// gives "GZ File".
		int extensionIndex = this.filename.lastIndexOf(".");
		if (extensionIndex > -1) {
			// Example: "report.pdf" has its dot at index 6, the substring is "pdf", upper-cased to
			// "PDF", then "PDF " and finally "PDF File". A name ending in a dot yields " File",
			// and a name with no dot yields "File".
			this.fileSuffix = this.filename.substring(extensionIndex + 1);
			this.fileSuffix = this.fileSuffix.toUpperCase();

			this.fileSuffix = this.fileSuffix + " ";

		}
		this.fileSuffix = this.fileSuffix + "File";
	}

	@Override
	public String getFilename() {
		return this.filename;
	}

	public String getFileSuffix() {
		return this.fileSuffix;
	}

	public String getFileOwnerDescription() {
		return this.fileOwnerDescription;
	}

	public void setFileOwnerDescription(String fileOwnerDescription) {
		this.fileOwnerDescription = fileOwnerDescription;
	}

	public String getFileOwnerName() {
		return this.fileOwnerName;
	}

	public void setFileOwnerName(String fileOwnerName) {
		this.fileOwnerName = fileOwnerName;
	}

	public void setFileStatusDescription(String fileStatus) {
		this.fileStatus = fileStatus;
	}

	public String getFileStatusDescription() {
		return this.fileStatus;
	}

	public void setJobStatus(DownloadStatus DownloadStatus) {
		this.jobStatus = DownloadStatus;
	}

	public DownloadStatus GetJobStatus() {
		return this.jobStatus;
	}

	public void setJobType(DownloadType DownloadType) {
		this.jobType = DownloadType;
	}

	public DownloadType GetJobType() {
		return this.jobType;
	}

	public void setJobProgress(int progress) {
		this.jobProgress = progress;
	}

	public int GetJobProgress() {
		return this.jobProgress;
	}

	public void setPresName(String name) {
		this.presName = name;
	}

	public String getPresName() {
		return this.presName;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return this.version;
	}

	@Override
	public String toString() {
		return this.filename;
	}

	@Override
	public boolean equals(Object object) {
		// Against another entry, both the name and the owner must match; entries built from a name
		// alone have an empty owner.
		if (object instanceof GenericFile)
			return ((filename.equals(((GenericFile) object).filename) && (fileOwnerName
					.equals(((GenericFile) object).fileOwnerName))));
		else if (object instanceof String) {
			// A plain String is matched against the file name only, ignoring the owner.
			System.err.println("Fix me...");
			return filename.equals((String) object);
		} else
			return super.equals(object);
	}

	@Override
	public int hashCode() {
		// Joins name and owner with a slash, e.g. "a.txt/" for an entry with an empty owner, so it
		// agrees with equality between entries.
		String hashTarget = this.filename + "/" + this.fileOwnerName;
		return hashTarget.hashCode();
	}

}

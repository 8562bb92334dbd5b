/*
 * Editable working copy of a Baseline. The constructor copies the scalar fields, loads the app
 * names into a set and the certificate IDs into an insertion-ordered list, and both collections
 * stay free of duplicates. Setters change only this copy; getBaseline builds a new Baseline from
 * the current state on each call.
 */
package com.ralvenex.pdmgui.presentation.baselines;

import com.ralvenex.pdmgui.model.baselines.Baseline;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MutableBaseline {

	private String deviceType;
	private String softwareFilename;
	private String languageFilename;
	private String templateName;
	private String bootSoftwareFilename;
	/**
	 * A HashSet, so getApps returns the names in no defined order.
	 */
	private final Set<String> apps;
	/**
	 * A list, so certificate IDs keep the order they were added in.
	 */
	private final List<String> certificateIds;

	public MutableBaseline(Baseline baseline) {
		this.deviceType = baseline.getDeviceType();
		this.softwareFilename = baseline.getSoftwareFile();
		this.languageFilename = baseline.getLanguageFile();
		this.templateName = baseline.getTemplateName();
		this.bootSoftwareFilename = baseline.getBootSoftwareFile();
		apps = new HashSet<String>();
		certificateIds = new ArrayList<>();
		setApps(baseline.getApps());
		setCertificateIds(baseline.getCertificateIds());
	}

	public String getDeviceType() { return deviceType; }

	/**
	 * A null and an empty file name both mean none; the other has methods follow the same rule.
	 */
	public boolean hasSoftware() { return softwareFilename != null && !softwareFilename.isEmpty();  }

	public boolean hasBootSoftware() { return bootSoftwareFilename != null && !bootSoftwareFilename.isEmpty(); }

	public boolean hasLanguage() { return languageFilename != null && !languageFilename.isEmpty();  }

	public boolean hasTemplate() { return templateName != null && !templateName.isEmpty();  }

	public boolean hasApp(String app) { return apps.contains(app); }

	public String getSoftware() { return softwareFilename; }

	public String getBootSoftware() { return bootSoftwareFilename; }

	public String getLanguageFilename() { return languageFilename; }

	public String getTemplateName() { return templateName; }

	public void setSoftware(String software) { softwareFilename = software; }

	public void setBootSoftware(String bootSoftware) { bootSoftwareFilename = bootSoftware; }

	public void setLanguage(String language) { languageFilename = language; }

	public void setTemplate(String template) { templateName = template; }

	/**
	 * Replaces the whole set; a null array leaves it empty.
	 */
	public void setApps(String[] apps) {
		this.apps.clear();
		if (apps != null) {
			for (String app : apps) {
				setApp(app);
			}
		}
	}

	public void setApp(String app) {
		if (!apps.contains(app))
			apps.add(app);
	}

	public void setCertificateIds(String[] certificateIds) {
		this.certificateIds.clear();
		if (certificateIds != null) {
			for (String certificateId : certificateIds) {
				setCertificateId(certificateId);
			}
		}
	}

	/**
	 * Returns false without changing the list when the ID is already present, so callers can tell
	 * a new ID from a duplicate.
	 */
	public boolean setCertificateId(String certificateId) {
		if (!certificateIds.contains(certificateId)) {
			certificateIds.add(certificateId);
			return true;
		}
		return false;
	}

	public void removeCertificateId(String certificateId) {
		// Removes only the first match; the break right after remove ends the loop before the
		// iterator touches the changed list, which would throw ConcurrentModificationException.
		for (String id : certificateIds) {
			if (id.equals(certificateId)) {
				certificateIds.remove(id);
				break;
			}
		}
	}

	public void removeApp(String app) {
		if (apps.contains(app))
			apps.remove(app);
	}

	/**
	 * toArray returns a new array on each call, so changes to it do not reach this object.
	 */
	public String[] getApps() {
		return apps.toArray(new String[apps.size()]);
	}

	public String[] getCertificateIds() {
		return certificateIds.toArray(new String[certificateIds.size()]);
	}

	public Baseline getBaseline() {
		return new Baseline(deviceType, softwareFilename, languageFilename, templateName, bootSoftwareFilename, getApps(), getCertificateIds());
	}

	/**
	 * Compares the device type alone and ignores every other field; deviceType must not be null
	 * here.
	 */
	public boolean equals(MutableBaseline baseline) {
		return deviceType.equals(baseline.deviceType);
	}

}

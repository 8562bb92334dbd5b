/*
 * Holds one app's metadata, its optional icon decoded from a Base64 string, and mutable selection
 * and install-count state. Equality and hashing both come from toString, which is package name
 * plus version, so two apps with the same package and version are equal whatever their filename,
 * icon or state.
 */
package com.ralvenex.pdmgui.model.apps;

import com.ralvenex.util.Base64;

import java.awt.Image;
import java.io.Serializable;

import javax.swing.ImageIcon;

public final class App implements Serializable {
	
	private static final long serialVersionUID = -7466191064977697301L;
	
	private final String filename;
	private final String packageName;
	private final String presentationName;
	private final String version;
	private final String type;
	/**
	 * Set only by the constructor; there is no setter.
	 */
	private boolean imported;
	private ImageIcon icon;
	private int installCount;
	private boolean isSelected;
	
	public App(final String filename, final String packageName, final String presentationName, final String version, 
			final String type, final boolean imported, final String iconBase64) {
		this.filename = filename;
		this.packageName = packageName;
		this.presentationName = presentationName;
		this.version = version;
		this.type = type;
		this.imported = imported;
		this.isSelected = false;
		// An empty string means no icon, and getImage then returns null; the argument must not be
		// null because isEmpty is called on it.
		if (!iconBase64.isEmpty()) {
			this.icon = new ImageIcon(Base64.decode(iconBase64));
		} else {
			this.icon = null;
		}
		this.installCount = 0;
	}
	
	public String getFilename() {
		return this.filename;
	}
	
	public String getPackageName() {
		return this.packageName;
	}
	
	public String getPresentationName() {
		return this.presentationName;
	}
	
	public String getVersion() {
		return this.version;
	}
	
	public String getType() {
		return this.type;
	}
	
	public ImageIcon getImageIcon() {
		return this.icon;
	}
	
	public Image getImage() {
		if (this.icon != null)
			return this.icon.getImage();
		else
			return null;
	}
	
	public boolean getImported() {
		return this.imported;
	}

	public int getInstallCount() {
		return this.installCount;
	}
	
	public void setInstallCount(final int installCount) {
		this.installCount = installCount;
	}
	
	public boolean isSelected() {
		return this.isSelected;
	}
	
	/**
	 * Returns the value just stored.
	 */
	public boolean setSelected(final boolean isSelected) {
		return this.isSelected = isSelected;		
	}
	
	/**
	 * Replaces the icon with raw image bytes, which are not Base64-decoded here.
	 */
	public void setImageIcon(final byte[] iconData) {	
		this.icon = new ImageIcon(iconData);
	}
	
	@Override
	public boolean equals(Object o) {
		// Compares the package-plus-version strings, so a non-App object is never equal.
		if (o instanceof App) {
			App app = (App) o;
			return toString().equals(app.toString());
		}
		
		return false;
	}
	
	/*
	 * @return Package name plus version, i.e. "com.ralvenex.pdm.bak 1.1.5"
	 */
	@Override
	public String toString() {
		return packageName + " " + version;
	}
	
	/**
	 * Builds the same string as the instance toString, without needing an App object.
	 */
	public static String toString(final String packageName, final String version) {
		return packageName + " " + version;
	}
	
	/**
	 * Uses the same string as equals, so equal apps always have equal hash codes.
	 */
	public int hashCode() {
		return toString().hashCode();
	}
}

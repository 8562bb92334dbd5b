package com.ralvenex.pdmgui.model.definitions;

/**
 * This class holds information about a DownloadTarget. A DownloadTarget is a directory in SFS, defined by the parameter
 * root.sfsDownloadFolder.targets/tagType.
 *
 */
public class DownloadTarget implements Comparable<DownloadTarget> {

	/**
	 * The name of this download target. This is used for identification of the target.
	 */
	private String name;
	/**
	 * The user readable description of the target
	 */
	private String description;
	/**
	 * An array of valid filetypes ("suffixes") for this download target.
	 */
	private String[] suffixes = null;

	/**
	 * Defining constructor for the download target
	 *
	 * @param name        The name of the download target
	 * @param description The user readable description of the target
	 * @param suffixes    The valid file types (suffixes) for this target
	 */
	public DownloadTarget(String name, String description, String[] suffixes) {
		this.name = name;
		this.description = description;
		this.suffixes = suffixes;
	}

	/**
	 * Defining constructor for the download target
	 *
	 * @param name        The name of the download target
	 * @param description The user readable description of the target
	 */
	public DownloadTarget(String name, String description) {
		// Suffixes stay null until setSuffixes is called, so callers of getSuffixes must handle
		// null.
		this.name = name;
		this.description = description;
	}

	/**
	 * Set the suffixes for this download target
	 *
	 * @param suffixes The suffixes to set
	 */
	public void setSuffixes(String[] suffixes) {
		this.suffixes = suffixes;
	}

	/**
	 * Get the name of this download target
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the user readable description for this download target
	 *
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * returns the valid suffixes for this download target
	 *
	 * @return The valid suffixes
	 */
	public String[] getSuffixes() {
		return suffixes;
	}

	/**
	 * Two targets are equal when their names are equal, rather than by object reference.
	 *
	 * @param o The object to compare to
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof DownloadTarget) {
			// Equality follows compareTo, which uses only the name; two targets that differ only
			// in description or suffixes are equal.
			return compareTo((DownloadTarget) o) == 0;
		}
		// Any non-DownloadTarget falls back to reference equality, so it is never equal to a
		// target.
		return super.equals(o);
	}

	/**
	 * We use the name of the target to differentiate between the targets. The Description is not used for identification
	 *
	 * @param o The object to compare to
	 * @return negative value, 0 or positive value depending on comparison
	 */
	@Override
	public int compareTo(DownloadTarget o) {
		// Throws NullPointerException if either name is null, which the constructors do not
		// prevent.
		return name.compareTo(o.name);
	}

	/**
	 * Required because we override equals()
	 */
	@Override
	public int hashCode() {
		// Hashes the name only, matching equals; a null name makes this throw.
		return name.hashCode();
	}

	/**
	 * Returns the description of the target
	 */
	@Override
	public String toString() {
		// Shows the description, not the identifying name, so two equal targets can display
		// differently.
		return description;
	}

}

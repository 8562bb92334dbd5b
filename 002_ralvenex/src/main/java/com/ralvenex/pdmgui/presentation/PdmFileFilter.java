package com.ralvenex.pdmgui.presentation;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * <p>
 * Filter that filters files that ends with a certain extension.
 * </p>
 */

public class PdmFileFilter extends FileFilter {
    /**
     * The array is kept as given, without a copy; getExtensions exposes the same array.
     */
    private final String[] extensions;

    private final String description;

    /**
     * Constructor
     *
     * @param extension
     *            Extension for which files pass the file filter.
     * @param description
     *            Description used by file dialogs.
     */
    public PdmFileFilter(String extension, String description) {
        this(new String[] { extension }, description);
    }

    /**
     * Constructor
     *
     * @param extensions
     *            Array of extensions for which files pass the file filter.
     * @param description
     *            Description used by file dialogs.
     */
    public PdmFileFilter(String[] extensions, String description) {
        this.extensions = extensions;
        this.description = description;
    }

    /**
     * Accept all directories and all files ending with one of the extensions.
     */
    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }

        boolean found = false;
        for (String extension : extensions) {
            // The match is case-sensitive and requires a dot. For example, with extension "xml",
            // "a.xml" passes but "a.XML" and "axml" do not.
            if (f.getName().endsWith("." + extension)) {
                found = true;
                break;
            }
        }

        return found;
    }

    @Override
    public String getDescription() {
        // The description is built as text plus extension patterns. For example, ("Files",
        // {"a","b"}) gives "Files (*.a);(*.b)".
        StringBuffer ret = new StringBuffer(description).append(" ");
        for (int i = 0; i < extensions.length; i++) {
            if (i != 0) {
                ret.append(";");
            }
            ret.append("(*.").append(extensions[i]).append(")");
        }
        return ret.toString();
    }

    public String getExtension() {
        // This returns the first extension only, and throws if the array is empty.
        return extensions[0];
    }

    public String[] getExtensions() {
        return extensions;
    }
}

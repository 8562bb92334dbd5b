/*
 * Base class for exporters that write an XML file as text and report the outcome to
 * VsimParametersExportListener instances. A subclass calls createExportXmlFile, which recreates
 * the file and writes the XML header. It then calls writeToXmlFile with strings built by the tag
 * helpers, and finally closeExportXmlFile. Any failure is logged, added to the shared error list
 * and thrown as ExportException. fireExportFailed passes that list to the listeners, and hasErrors
 * reports whether any message was recorded. The writer is shared state, and the file methods
 * synchronize on the instance.
 */
package com.ralvenex.pdmgui.model;

import com.ralvenex.pdmgui.constants.CommunicationConstants;
import com.ralvenex.pdmgui.model.vsims.external.VsimParametersExportListener;
import com.ralvenex.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Common utility methods for exporting files. 
 */

public abstract class PdmClientFileExporter {
    private static final Logger logger = Logger.getLogger(PdmClientFileExporter.class.getName());
    protected static final String EXPORT_FORMAT_VERSION = "2.0";
    /**
     * add, remove and fireExportFailed lock this list itself while using it.
     */
    private ArrayList<VsimParametersExportListener> exportListeners;
    /**
     * Messages accumulate for the object's lifetime. No method here removes them, so hasErrors
     * stays true once any error is recorded.
     */
    private List<String> errorMessages = new ArrayList<String>();
    private Writer writer;

    protected PdmClientFileExporter() {
        exportListeners = new ArrayList<VsimParametersExportListener>();
    }

    public void addExportListener(VsimParametersExportListener listener) {
        synchronized(exportListeners) {
            exportListeners.add(listener);
        }
    }

    public void removeExportListener(VsimParametersExportListener listener) {
        synchronized(exportListeners) {
            exportListeners.remove(listener);
        }
    }

    protected synchronized void addError(String message) {
        synchronized(errorMessages) {
            errorMessages.add(message);
        }
    }

    protected void fireExportSucceeded() {
        for (VsimParametersExportListener listener : exportListeners) {
            listener.exportSucceeded();
        }
    }

    protected void fireExportFailed() {
        synchronized(exportListeners) {
            for (VsimParametersExportListener listener : exportListeners) {
                listener.exportFailed(errorMessages);
            }
        }
    }

    /**
     * Returns true or throws; it never returns false. An existing file is deleted and recreated
     * empty, so its old content is lost before any export data is written.
     */
    protected boolean fileIsOk(File file) throws ExportException {
        if (file.exists() && !file.delete()) {
            generateException("Unable to delete export file: '" + file.toString() + "'");
        }

        try {
            boolean created = file.createNewFile();
            if (!created) {
                // This ExportException is thrown inside the try but is not an IOException, so it
                // passes the catch below unchanged.
                generateException("Unable to create new file for export: '" + file.toString() + "'");
            }
        } catch (IOException e) {
            generateException("Caught I/O Exception for file: '" + file.toString() + "'");
        }

        if (!file.canWrite()) {
            generateException("Unable to write to file: '" + file.toString() + "'");
        }

        return true;
    }

    /**
     * Assigns the shared writer and writes the header plus a newline, encoded as UTF-8. It must be
     * called before writeToXmlFile.
     */
    protected synchronized void createExportXmlFile(File file) throws ExportException {
        if (fileIsOk(file)) {
            try {
                FileOutputStream fos = new FileOutputStream(file);
                writer = new OutputStreamWriter(fos, "UTF-8");
                writer.append(CommunicationConstants.XML_HEADER + "\n");
            } catch (IOException e) {
                generateException("Unable to create XML document");
            }
            if (writer == null) {
                generateException("Unable to open file for writing.");
            }
        }
    }

    /**
     * Appends raw text with no escaping. Values must already be encoded, as valueTag and
     * attributeTag do.
     */
    protected synchronized void writeToXmlFile(String string) throws ExportException {
        try {
            writer.append(string);
        } catch (IOException e) {
            generateException("Unable to write to XML document");
        }
    }

    /**
     * The writer is closed only if one was opened.
     */
    protected synchronized void closeExportXmlFile() throws ExportException {
        try {
            logger.log(Level.FINE, "Closing XML document");
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            generateException("Unable to close XML document");
        }
    }

    /**
     * Always throws. The message is kept in errorMessages and the log, not in the exception, which
     * is created without text.
     */
    private void generateException(String errorMessage) throws ExportException {
        logger.severe(errorMessage);
        addError(errorMessage);
        throw new ExportException();
    }

    protected boolean hasErrors() {
        return errorMessages.size() != 0;
    }

    protected class ExportException extends Exception {
        private static final long serialVersionUID = 7828844096030429879L;

        ExportException() {
            // Empty
        }

        ExportException(String message) {
            super(message);
        }
    }

    /**
     * For example, startTag("list", true) gives "<list>" followed by a newline.
     */
    protected String startTag(String tagName, boolean newline) {
        return "<" + tagName + ">" + (newline ? "\n" : "");
    }

    protected String endTag(String tagName) {
        return "</" + tagName + ">\n";
    }

    /**
     * Throws NullPointerException for a null value. For ("name", "") it gives "<name/>" with a
     * newline. Otherwise it writes the value through Tools.xmlEncode between start and end tags.
     */
    protected String valueTag(String tagName, String value) {
        if (value.length() > 0) {
            return startTag(tagName, false) + Tools.xmlEncode(value) + endTag(tagName);
        }
        return "<" + tagName + "/>\n";
    }

    protected String attributeTag(String tagName, String attributeName, String attributeValue) {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put(attributeName, attributeValue);
        return attributeTag(tagName, attributes);
    }

    /**
     * The tag is left open and must be closed with endTag. Attribute order follows HashMap
     * iteration, not insertion. For ("p", {"id":"7"}) it gives <p id="..."> with the xmlEncode'd
     * value, followed by a newline.
     */
    protected String attributeTag(String tagName, Map<String, String> attributes) {
        StringBuilder sb = new StringBuilder();
        sb.append("<" + tagName);
        for (String attrName : attributes.keySet()) {
            sb.append(" ");
            sb.append(attrName);
            sb.append("=\"");
            sb.append(Tools.xmlEncode(attributes.get(attrName)));
            sb.append("\"");
        }
        sb.append(">\n");
        return sb.toString();
    }
}

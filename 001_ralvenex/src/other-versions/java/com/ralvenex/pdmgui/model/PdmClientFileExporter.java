package com.ralvenex.pdmgui.model;

import com.ralvenex.pdmgui.constants.CommunicationConstants;
import com.ralvenex.pdmgui.model.vsims.ExportListener;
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
 * This abstract class defines the behavior of the PDM client file export code.
 * 
 * 
 */
public abstract class PdmClientFileExporter
{
    private static final Logger logger =
                                               Logger.getLogger(PdmClientFileExporter.class.getName());

    protected static final String EXPORT_FORMAT_VERSION = "2.0";

    /** The listeners registered for export notifications. */
    private ArrayList<ExportListener> exportListeners;

    /** A list of error messages that occurred during the export. */
    private List<String> errorMessages = new ArrayList<String>();

    /** The writer used to write files. */
    private Writer writer;

    /**
     * Default Constructor.
     */
    protected PdmClientFileExporter()
    {
        exportListeners = new ArrayList<ExportListener>();
    }

    /**
     * Adds a observer to receive updates about the export.
     * 
     * @param listener
     *        A listener to register with.
     */
    public void addExportListener(ExportListener listener)
    {
        synchronized (exportListeners)
        {
            exportListeners.add(listener);
        }
    }

    /**
     * Removes a listener from the listener list.
     * 
     * @param listener
     *        A listener to remove from the list.
     */
    public void removeExportListener(ExportListener listener)
    {
        synchronized (exportListeners)
        {
            exportListeners.remove(listener);
        }
    }

    /**
     * Adds an error message to the error list.
     * 
     * @param msg
     *        the error message to add
     */
    protected synchronized void addError(String msg)
    {
        synchronized (errorMessages)
        {
            errorMessages.add(msg);
        }
    }

    /**
     * Indicate to the listeners that the export was successfully completed.
     */
    protected void fireExportSucceeded()
    {
        // Unlike fireExportFailed this loop does not lock the list, so adding or removing a
        // listener meanwhile can throw ConcurrentModificationException.
        for (ExportListener exportListener : exportListeners)
        {
            exportListener.exportSucceeded();
        }
    }

    /**
     * Indicate to the listeners that the export failed.
     */
    protected void fireExportFailed()
    {
        synchronized (exportListeners)
        {
            for (ExportListener exportListener : exportListeners)
            {
                // Every listener receives the same live error list, not a copy.
                exportListener.exportFailed(errorMessages);
            }
        }
    }

    /**
     * Check to make sure that the file is in a usable state. If the file cannot be deleted, created or written to,
     * throw an exception.
     * 
     * @param file
     *        The file to write to.
     * @return true if the file is in a good state.
     * @throws ExportException
     *         Thrown if there is a problem with the state of the file to write to.
     */
    protected boolean fileIsOk(File file) throws ExportException
    {
        if (file.exists())
        {
            if (!file.delete())
            {
                // generateException always throws, so a file that cannot be deleted stops the
                // check here and nothing is created.
                generateException("Unable to delete export file: '" + file.toString() + "'");
            }
        }
        
        try
        {
            // createNewFile returns false when the file already exists, which after a successful
            // delete means another process recreated it in between.
            if (!file.createNewFile())
            {
                generateException("Unable to create new file for export: '" + file.toString() + "'");
            }
        }
        catch (IOException e)
        {
            // The IOException itself is not kept; only this message reaches the error list and the
            // listeners.
            generateException("Caught I/O Exception for file: '" + file.toString() + "'");
        }

        if (!file.canWrite())
        {
            generateException("Unable to write to file: '" + file.toString() + "'");
        }
        // Every failure path throws, so this method never returns false and callers can treat a
        // normal return as success.
        return true;
    }

    /**
     * Creates an XML file to write to.
     * 
     * @param file
     *        The file to create.
     * @throws ExportException
     *         Thrown if there is a problem with creating this XML document file.
     */
    protected synchronized void createExportXmlFile(File file) throws ExportException
    {
        // Any existing file at this path is deleted and replaced before the writer is opened.
        if (fileIsOk(file))
        {
            try
            {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                // The stream is opened with UTF-8, so the XML header written next must declare the
                // same encoding.
                this.writer = new OutputStreamWriter(fileOutputStream, "UTF-8");

                // create the XML header
                this.writer.append(CommunicationConstants.XML_HEADER + "\n");
            }
            catch (IOException e)
            {
                generateException("Unable to create XML document");
            }

            // After a successful constructor the writer is never null, so this only fires if the
            // writer stays null from an earlier state.
            if (this.writer == null)
            {
                generateException("Unable to open file for writing.");
            }
        }
    }

    /**
     * Appends to the XML document.
     * 
     * @param data
     *        The data to append to the XML document.
     * @throws ExportException
     *         Thrown if there is a problem with appending to the XML document.
     */
    protected synchronized void writeToXmlFile(String data) throws ExportException
    {
        try
        {
            // Requires createExportXmlFile to have run first; otherwise writer is null and this
            // throws NullPointerException rather than ExportException.
            this.writer.append(data);
        }
        catch (IOException e)
        {
            generateException("Unable to write to XML document");
        }
    }

    /**
     * Closes the XML document.
     * 
     * @throws ExportException
     *         Thrown if there is a problem closing the export file.
     */
    protected synchronized void closeExportXmlFile() throws ExportException
    {
        try
        {
            logger.log(Level.FINE, "Closing XML document");
            if (this.writer != null)
            {
                // Closing the OutputStreamWriter flushes its buffer and closes the underlying
                // FileOutputStream too.
                this.writer.close();
            }
        }
        catch (IOException e)
        {
            generateException("Unable to close XML document");
        }
    }

    /**
     * Logs and records the error, then throws an export exception.
     * 
     * @param message
     *        the error message to log and record
     * @throws ExportException
     *         the export error exception
     */
    private void generateException(String message) throws ExportException
    {
        logger.severe(message);
        addError(message);
        // The message is only logged and recorded; the thrown exception carries no message, so
        // callers must read it from the error list.
        throw new ExportException();
    }

    /**
     * @return true if there are any errors
     */
    protected boolean hasErrors()
    {
        // Reads the list without locking errorMessages, unlike addError.
        return (errorMessages.size() != 0);
    }

    /** A file export exception */
    protected class ExportException extends Exception
    {
        /** Serializing ID. */
        private static final long serialVersionUID = 7828844096030429879L;

        /**
         * Default constructor.
         */
        ExportException()
        {
            super();
        }

        /**
         * Constructor with a single parameter.
         * 
         * @param msg
         *        the message to include in the exception
         */
        ExportException(String msg)
        {
            super(msg);
        }
    }

    /**
     * Start tag for generating XML.
     * 
     * @param tagName
     *        the name of the XML tag.
     * @param newLine
     *        true if a new line should be added at the end of the XML tag &lt;tag&gt;.
     * @return the XML tag.
     */
    protected String startTag(String tagName, boolean newLine)
    {
        // For example startTag("a", true) gives "<a>" followed by a newline.
        return "<" + tagName + ">" + (newLine ? "\n" : "");
    }

    /**
     * End tag for generating XML.
     * 
     * @param tagName
     *        the name of the XML tag.
     * @return the XML tag.
     */
    protected String endTag(String tagName)
    {
        // End tags always end with a newline, so each element closes on its own line.
        return "</" + tagName + ">\n";
    }

    /**
     * Used to encapsulate some text in an XML tag.
     * 
     * @param tagName
     *        the name of the XML tag.
     * @param value
     *        the value for the XML tag. If this is empty, then just create an empty tag.
     * @return the XML tag.
     */
    protected String valueTag(String tagName, String value)
    {
        // A null value throws NullPointerException here; only an empty string gives the empty tag.
        if (value.length() > 0)
        {
            return startTag(tagName, false) + Tools.xmlEncode(value) + endTag(tagName);
        }
        else
        {
            // For example valueTag("name", "") gives "<name/>" and a newline.
            return "<" + tagName + "/>\n";
        }
    }

    /**
     * Used to create an XML start tag with a single attribute.
     * 
     * @param tagName
     *        the name of the XML tag.
     * @param name
     *        the name of the attribute in the tag.
     * @param value
     *        the value of the attribute.
     * @return the XML tag
     */
    protected String attributeTag(String tagName, String name, String value)
    {
        // With one entry the key order of a HashMap does not matter.
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put(name, value);
        return attributeTag(tagName, attributes);
    }

    /**
     * Used to create an XML start tag with multiple attributes.
     * 
     * @param tagName
     *        the name of the XML tag.
     * @param attributes
     *        The attributes to be added to the tag, name/value pairs.
     * @return the string with the XML tag.
     */
    protected String attributeTag(String tagName, Map<String, String> attributes)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("<" + tagName);
        // HashMap key order is unspecified, so attribute order in the output can vary between
        // runs.
        for (String attribName : attributes.keySet())
        {
            sb.append(" ");
            sb.append(attribName);
            sb.append("=\""); //$NON-NLS-1$
            // Only attribute values are encoded; tag and attribute names are written as given.
            sb.append(Tools.xmlEncode(attributes.get(attribName)));
            sb.append("\""); //$NON-NLS-1$
        }
        sb.append(">\n");
        return sb.toString();
    }
}

/*
 * Abstract base for requests that upload file content. Each constructor captures the content as a
 * stream with its length, a checksum and a filename, taking them from a File, a byte array, a
 * FileData or a caller-supplied stream. Subclasses supply their own fields through addRequestData.
 * dataToXml then appends filename, filesize, devicetypes and checksum after those fields inside
 * one data element. Only the byte-array-only constructor leaves the filename at its empty default.
 */
package com.ralvenex.pdmgui.remote.filehandling;

import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.pdmgui.remote.FileData;
import com.ralvenex.util.Tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public abstract class FileImportRequest extends AbstractRequest
{
    private static final Logger logger = Logger.getLogger(FileImportRequest.class.getName());

    private FileData fileData = null;
    /**
     * Defaults to an empty string so the filename element always gets a text node, even for the
     * byte-array-only constructor.
     */
    private String filename = "";
    private long checksum = 0;
    private List<String> deviceType;

    public FileImportRequest(File file)
    {
        setFile(file);
    }

    public FileImportRequest(byte[] data)
    {
        setData(data);
    }

    public FileImportRequest(byte[] data, String filename)
    {
        setData(data);
        setFilename(filename);
    }

    public FileImportRequest(FileData fileData, String filename)
    {
        setFilename(filename);
        setFileData(fileData);
    }

    public FileImportRequest(InputStream inputStream, long length, long checksum, String filename)
    {
        setFileDataStream(inputStream, length);
        setFilename(filename);
        setChecksum(checksum);
    }

    /**
     * Add all required information to the request data.
     */
    protected abstract void addRequestData(Element dataElement);

    /**
     * Implements the abstract method from AbstractRequest.
     */
    @Override
    protected void dataToXml(Node parentNode)
    {
        Document document = parentNode.getOwnerDocument();

        Element dataElement = document.createElement("data");
        // Subclass elements are added first so they precede the common fields inside the data
        // element.
        addRequestData(dataElement);
        Element filenameElement = document.createElement("filename");
        Element filesizeElement = document.createElement("filesize");
        Element deviceTypesElement = document.createElement("devicetypes");
        Element checkSumElement = document.createElement("checksum");
        Text filenameText = document.createTextNode(filename);
        Text filesizeText = document.createTextNode(Long.toString(getFileDataLength()));
        // The checksum is sent as unpadded lowercase hexadecimal, e.g. 255 becomes "ff", and a
        // checksum of 0 is sent as "0".
        Text checksumText = document.createTextNode(Long.toHexString(checksum));
        filenameElement.appendChild(filenameText);
        filesizeElement.appendChild(filesizeText);
        checkSumElement.appendChild(checksumText);
        dataElement.appendChild(filenameElement);
        dataElement.appendChild(filesizeElement);

        // The devicetypes element is appended whether or not the list is null or empty, so
        // receivers always get the tag, possibly with no devicetype children.
        if (deviceType != null && !deviceType.isEmpty())
        {
            for (String deviceTypeStr : deviceType)
            {
                Element deviceTypeElement = document.createElement("devicetype");
                Text deviceTypeText = document.createTextNode(deviceTypeStr);
                deviceTypeElement.appendChild(deviceTypeText);
                deviceTypesElement.appendChild(deviceTypeElement);
            }
        }

        dataElement.appendChild(deviceTypesElement);
        dataElement.appendChild(checkSumElement);

        parentNode.appendChild(dataElement);
    }

    private void setFileData(FileData fileData)
    {
        this.fileData = fileData;
        // Checksum and stream come from the FileData itself, replacing any values set earlier.
        setChecksum(fileData.getChecksum());
        setFileDataStream(fileData.getInputStream(), fileData.getLength());
    }

    private void setFile(File file)
    {
        this.filename = file.getName();

        try
        {
            // Two separate streams are opened because computing the checksum reads the first one;
            // the second is handed over for sending, together with the file's current length.
            checksum = Tools.getChecksum(new FileInputStream(file));
            setFileDataStream(new FileInputStream(file), file.length());
        }
        catch (FileNotFoundException e)
        {
            // If the file cannot be opened, the error is logged and the checksum is reset to 0,
            // but the request can still be built with the file's name.
            logger.severe("File for import not found: " + file.getAbsolutePath());
            this.checksum = 0;
        }
    }

    private void setChecksum(long checksum)
    {
        this.checksum = checksum;
    }

    private void setData(byte[] data)
    {
        // A fresh ByteArrayInputStream over the same array is used for sending, because the one
        // given to the checksum may already have been read.
        this.checksum = Tools.getChecksum(new ByteArrayInputStream(data));
        setFileDataStream(new ByteArrayInputStream(data), data.length);
    }

    private void setFilename(String filename)
    {
        this.filename = filename;
    }

    public void setDeviceType(List<String> deviceType)
    {
        this.deviceType = deviceType;
    }
}

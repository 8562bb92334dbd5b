/*
 * Builds the request body for the device upgrade activity. Callers set the download options and
 * the target device list through the setters, then dataToXml writes them as one data element under
 * the given parent. Optional string fields that are still null are left out, while downloadtype is
 * always written. Each device is a map from tag name to value and becomes one portable element
 * inside portablelist, so the map keys decide the element names the receiver sees.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class FileUploadRequest extends AbstractRequest
{

    private String deviceType;
    private String software;
    private boolean isUrl;
    private String downloadTime;
    private String activation;
    private int downloadType;
    private String fileOwner;
    /**
     * One map per target device; each key becomes a child element name and each value its text, so
     * keys must be legal XML names or createElement throws DOMException.
     */
    private Vector<HashMap<String, String>> devices;

    public void setDevices(Vector<HashMap<String, String>> devices)
    {
        this.devices = devices;
    }

    @Override
    protected void dataToXml(Node parentNode)
    {
        // Elements are created through the parent's owner document so they can be appended to that
        // tree, and children go in a fixed order: devicetype, downloadtype, software,
        // downloadtime, activatenewsoftware, fileowner, portablelist.
        Document document = parentNode.getOwnerDocument();
        Element dataElement = document.createElement("data");

        if (deviceType != null)
        {
            Element deviceTypeElement = document.createElement("devicetype");
            Text deviceTypeText = document.createTextNode(deviceType);
            deviceTypeElement.appendChild(deviceTypeText);
            dataElement.appendChild(deviceTypeElement);
        }

        // Written even when setDownloadType was never called, in which case the int default gives
        // "0".
        Element downloadTypeElement = document.createElement("downloadtype");
        Text downloadTypeText = document.createTextNode(Integer.toString(downloadType));
        downloadTypeElement.appendChild(downloadTypeText);
        dataElement.appendChild(downloadTypeElement);

        if (software != null)
        {
            // The same software string is sent as downloadurl when isUrl is set and as filename
            // otherwise; isUrl defaults to false.
            if(isUrl)
            {
                Element softwareUrlElement = document.createElement("downloadurl");
                Text softwareUrlText = document.createTextNode(software);
                softwareUrlElement.appendChild(softwareUrlText);
                dataElement.appendChild(softwareUrlElement);
            }
            else
            {
                Element softwareFileElement = document.createElement("filename");
                Text softwareFileText = document.createTextNode(software);
                softwareFileElement.appendChild(softwareFileText);
                dataElement.appendChild(softwareFileElement);
            }
        }

        if (downloadTime != null)
        {
            Element downloadTimeElement = document.createElement("downloadtime");
            Text downloadTimeText = document.createTextNode(downloadTime);
            downloadTimeElement.appendChild(downloadTimeText);
            dataElement.appendChild(downloadTimeElement);
        }
        
        if (activation != null)
        {
            Element activationElement = document.createElement("activatenewsoftware");
            Text activationText = document.createTextNode(activation);
            activationElement.appendChild(activationText);
            dataElement.appendChild(activationElement);
        }
        if (fileOwner != null)
        {
            Element ownerElem = document.createElement("fileowner");
            Text ownerText = document.createTextNode(fileOwner);
            ownerElem.appendChild(ownerText);
            dataElement.appendChild(ownerElem);
        }

        Element portableListElement = document.createElement("portablelist");
        // devices has to be set before serialization, since iterating a null vector throws
        // NullPointerException; an empty vector gives an empty portablelist.
        for (Map<String, String> deviceData : devices)
        {
            Element portableElement = document.createElement("portable");
            // Child order follows the map's key iteration order, which for a HashMap is not
            // insertion order; for example {"deviceid":"42"} becomes a portable element holding a
            // deviceid element with text 42.
            Iterator<String> keyIterator = deviceData.keySet().iterator();
            while (keyIterator.hasNext())
            {
                String key = keyIterator.next();
                Element deviceDataElement = document.createElement(key);
                Text deviceDataText = document.createTextNode(deviceData.get(key));
                deviceDataElement.appendChild(deviceDataText);
                portableElement.appendChild(deviceDataElement);
            }
            portableListElement.appendChild(portableElement);
        }
        dataElement.appendChild(portableListElement);

        parentNode.appendChild(dataElement);

    }

    @Override
    protected ActivityConstants getActivityId()
    {
        return ActivityConstants.DEVICE_UPGRADE;
    }

    public void setDeviceType(String deviceType)
    {
        this.deviceType = deviceType;
    }

    public void setSoftware(String software)
    {
        this.software = software;
    }

    /**
     * Chooses whether dataToXml tags the software value as downloadurl or filename.
     */
    public void setIsUrl(boolean isUrl)
    {
        this.isUrl = isUrl;
    }

    public void setDownloadTime(String downloadTime)
    {
        this.downloadTime = downloadTime;
    }

    public void setActivation(String activation)
    {
        this.activation = activation;
    }

    public void setDownloadType(int downloadType)
    {
        this.downloadType = downloadType;
    }

    public void setFileOwner(String owner) {this.fileOwner = owner;}
}

/*
 * Builds the request that pushes software to devices under the DEVICE_UPGRADE activity. The caller
 * fills fields through setters and must set the devices before dataToXml runs. dataToXml writes a
 * data element whose children come in a fixed order: an optional devicetype, then downloadtype,
 * then either downloadurl or filename, then the optional downloadtime, activatenewsoftware and
 * fileowner, then forcedownload, then portablelist. A null string field is left out. downloadtype
 * and forcedownload are always written.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FileUploadRequest extends AbstractRequest {
    /**
     * Each map becomes one portable, and every entry in it becomes a child element.
     */
    private Vector<HashMap<String, String>> devices;  //< Device id and type for the device being updated.
    private String deviceType;
    private String software;
    private boolean isUrl;
    private String downloadTime;
    private String activation;
    /**
     * Defaults to 0, which is written as "0" when unset.
     */
    private int downloadType;
    private String fileOwner;
    /**
     * Defaults to false, so forcedownload reads "false" unless it is set.
     */
    private boolean forceDownload;

    public void setDevices(Vector<HashMap<String, String>> devices) {
        this.devices = devices;
    }

    @Override
    protected void dataToXml(Node data) {
        Document doc = data.getOwnerDocument();

        Element etData = doc.createElement ("data");

        // devicetype at the data level is written only when set; device maps may carry their own
        // type.
        if (deviceType != null) {
            // create "devicetype" element for et_data
            Element etDeviceType = doc.createElement("devicetype");
            etDeviceType.appendChild(doc.createTextNode(deviceType));
            etData.appendChild(etDeviceType);
        }

        // create "downloadtype" element for et_data
        Element etDownloadType = doc.createElement("downloadtype");
        etDownloadType.appendChild(doc.createTextNode(Integer.toString(downloadType)));
        etData.appendChild(etDownloadType);

        // The software string goes out as downloadurl when isUrl is true and as filename
        // otherwise; with no software, neither element appears.
        if (software != null) {
            if (isUrl) {
                Element etDownloadURL = doc.createElement("downloadurl");
                etDownloadURL.appendChild(doc.createTextNode(software));
                etData.appendChild(etDownloadURL);
            } else {
                Element etFileName = doc.createElement("filename");
                etFileName.appendChild(doc.createTextNode(software));
                etData.appendChild(etFileName);
            }
        }
        // downloadtime and activatenewsoftware are passed through as the caller's text, unchanged.
        if (downloadTime != null) {
            Element etDownloadTime = doc.createElement("downloadtime");
            etDownloadTime.appendChild(doc.createTextNode(downloadTime));
            etData.appendChild(etDownloadTime);
        }

        if (activation != null) {
            Element etActivateNewSoftware = doc.createElement("activatenewsoftware");
            etActivateNewSoftware.appendChild(doc.createTextNode(activation));
            etData.appendChild(etActivateNewSoftware);
        }

        if (fileOwner != null) {
            Element etFileOwner = doc.createElement("fileowner");
            etFileOwner.appendChild(doc.createTextNode(fileOwner));
            etData.appendChild(etFileOwner);
        }

        // Always present, so the receiver always gets an explicit true or false.
        Element etForceDownload = doc.createElement("forcedownload");
        etForceDownload.appendChild(doc.createTextNode(forceDownload ? "true" : "false"));
        etData.appendChild(etForceDownload);

        Element etPortableList = doc.createElement("portablelist");


        // Needs a non-null devices list; an empty list gives an empty portablelist.
        for (HashMap<String, String> hm : devices) {
            Element etPortable = doc.createElement("portable");
            // HashMap order is not fixed, so the children inside a portable may come in any order;
            // for example, {deviceid=A1, devicetype=X} gives a deviceid and a devicetype child, in
            // either order.
            for (String key : hm.keySet()) {
                // create one element per device map entry
                Element etKey = doc.createElement(key);
                etKey.appendChild(doc.createTextNode(hm.get(key)));
                etPortable.appendChild(etKey);
            }
            etPortableList.appendChild(etPortable);
        }

        etData.appendChild(etPortableList);
        data.appendChild(etData);
    }

    @Override
    protected ActivityConstants getActivityId() {
        return ActivityConstants.DEVICE_UPGRADE;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setSoftware(String software) {
        this.software = software;
    }

    /**
     * Has effect only when software is non-null, since it just picks between downloadurl and
     * filename.
     */
    public void setIsUrl(boolean isUrl) {
        this.isUrl = isUrl;
    }

    public void setDownloadTime(String downloadTime) {
        this.downloadTime = downloadTime;
    }

    public void setActivation(String activation) {
        this.activation = activation;
    }

    public void setDownloadType(int downloadType) {
        this.downloadType = downloadType;
    }

    public void setFileOwner(String fileOwner) {
        this.fileOwner = fileOwner;
    }

    public void setForceDownload(boolean forceDownload) {
        this.forceDownload = forceDownload;
    }

}

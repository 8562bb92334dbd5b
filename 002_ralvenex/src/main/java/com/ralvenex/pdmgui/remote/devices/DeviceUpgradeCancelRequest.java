/*
 * Builds the request that cancels a software upgrade for a set of devices. The caller sets the
 * devices and, where needed, the download type, file name and owner. dataToXml then writes a data
 * element holding downloadtype, an optional filename and fileowner, and a portablelist with one
 * portable per device. The activity id sends it as DEVICE_CANCEL_UPGRADE.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DeviceUpgradeCancelRequest extends AbstractRequest {
    private Vector<HashMap<String, String>> devices;  //< Device Id and type for the device being cancelled.
    /**
     * Stays 0 unless setDownloadType is called, and it is always written.
     */
    private int downloadType;
    private String software;
    private String fileOwner;

    /**
     * Must be called before dataToXml; a null list throws NullPointerException in the loop below.
     */
    public void setDevices(Vector<HashMap<String, String>> devices) {
        this.devices = devices;
    }

    @Override
    protected void dataToXml(Node data) {
        Document doc = data.getOwnerDocument();

        Element etPortableList = doc.createElement ("portablelist");
        Element etData = doc.createElement ("data");

        // Written even when never set, as the text "0".
        Element etDownloadType = doc.createElement("downloadtype");
        etDownloadType.appendChild(doc.createTextNode(Integer.toString(downloadType)));
        etData.appendChild(etDownloadType);

        // filename and fileowner appear only when their setters were given non-null values.
        if (software != null) {
            Element etFileName = doc.createElement("filename");
            etFileName.appendChild(doc.createTextNode(software));
            etData.appendChild(etFileName);
        }

        if (fileOwner != null) {
            Element etFileOwner = doc.createElement("fileowner");
            etFileOwner.appendChild(doc.createTextNode(fileOwner));
            etData.appendChild(etFileOwner);
        }

        // Each map must hold deviceid and devicetype; for example, two maps give two portable
        // elements, each with those two children.
        for (HashMap<String, String> hm : devices) {
            // create "deviceid" element for et_data
            Element etDeviceId = doc.createElement ("deviceid");
            etDeviceId.appendChild(doc.createTextNode(hm.get("deviceid")));

            // create "devicetype" element for et_data
            Element etDeviceType = doc.createElement ("devicetype");
            etDeviceType.appendChild(doc.createTextNode(hm.get("devicetype")));

            // Add all structured elements to "etPortable".
            Element etPortable = doc.createElement ("portable");
            etPortable.appendChild(etDeviceId);
            etPortable.appendChild(etDeviceType);

            // Add to the xml structure.
            etPortableList.appendChild(etPortable);
        }

        // The portablelist comes last in data, after the optional file fields.
        etData.appendChild(etPortableList);
        data.appendChild(etData);
    }

    @Override
    protected ActivityConstants getActivityId() {
        return ActivityConstants.DEVICE_CANCEL_UPGRADE;
    }

    public void setDownloadType(int downloadType) {
        this.downloadType = downloadType;
    }
    
    public void setSoftware(String software) {
        this.software = software;
    }

    public void setFileOwner(String fileOwner) {
        this.fileOwner = fileOwner;
    }
}

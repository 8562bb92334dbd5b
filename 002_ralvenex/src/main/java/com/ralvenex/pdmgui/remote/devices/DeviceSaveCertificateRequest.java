package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Request to save a certificate in PDMS and pass the certificate to supplied portables.
 */
public class DeviceSaveCertificateRequest extends AbstractRequest {
    private final String deviceId;  //< Device Id for filtering.
    private final String certType;  //< Type of certificate.
    private byte[] certificate;  //< Certificate as byte array.
    
    /**
     * certType must be non-null, because dataToXml calls isEmpty on it.
     */
    public DeviceSaveCertificateRequest(String deviceId, byte[] certificate, String certType) {
        this.deviceId = deviceId;
        this.certificate = certificate;
        this.certType = certType;
    }
    
    @Override
    protected void dataToXml(Node data) {
        Document doc = data.getOwnerDocument();
        
        // create "data"element for et_data
        Element etData = doc.createElement("data");
        
        // create "portable" element.
        Element etPortable = doc.createElement("portable");
        
        // create "deviceid" element.
        Element etDevice = doc.createElement("deviceid");
        
        // create "certtype" element.
        Element etCertType = doc.createElement("certtype");
        
        // create "certdata" element.
        Element etCertData = doc.createElement("certdata");
        
        //set deviceId element value.
        etDevice.appendChild(doc.createTextNode(deviceId));
        
        // Certificate needs to be base64 encoded for transmission. 
        etCertData.appendChild(doc.createTextNode(Base64.encodeBytes(certificate, 8)));
        
        // Only "trusted" (sent as 1) and "application" (sent as 2) are mapped. Any other value, or
        // an empty one, still sends the "certtype" element, but with no text.
        if (!certType.isEmpty()) {
            if ("trusted".equals(certType)) {
                etCertType.appendChild(doc.createTextNode("1"));
            } else if ("application".equals(certType)) {
                etCertType.appendChild(doc.createTextNode("2"));
            }
        }

        // Add all structured elements to "etPortable".
        etPortable.appendChild(etDevice);
        // The child order deviceid, certtype, certdata is the order the receiver sees.
        etPortable.appendChild(etCertType);
        etPortable.appendChild(etCertData);
        
        // Add to the xml structure.
        etData.appendChild(etPortable);
        data.appendChild(etData);
    }
    
    @Override
    protected ActivityConstants getActivityId() {
        return ActivityConstants.DEVICE_SAVE_CERTIFICATE;
    }
}

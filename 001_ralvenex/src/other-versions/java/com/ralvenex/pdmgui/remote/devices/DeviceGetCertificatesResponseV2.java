/*
 * Parses a device's certificate reply into a vector of CertInfo entries plus the reporting device
 * id. parseXml walks from data to portable to certificates and turns each certificate element into
 * an entry. The exception is an element whose certchain value equals an existing entry's id: it is
 * treated as a further chunk of that entry. Chunks are joined by string concatenation in document
 * order, so a certificate split across several elements comes out as one entry. The vector is
 * rebuilt on every call, so getCertificates reflects only the latest parsed reply.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.model.certificates.Certificate;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DeviceGetCertificatesResponseV2 extends AbstractResponse
{
    /**
     * One certificate as read from the reply; certData holds the joined text of all its chunks,
     * and type stays null when certtype is neither "1" nor "2".
     */
    public class CertInfo
    {
        public int id;
        public String certData;
        public Certificate.eCertType type;
    }

    private Vector<CertInfo> certificates;
    private String deviceId;

    public Vector<CertInfo> getCertificates() { return certificates; }
    public String getDeviceId() { return deviceId; }

    public DeviceGetCertificatesResponseV2(Element rootNode)
    {
        super(rootNode);
    }

    @Override
    public void parseXml(Element rootNode)
    {
        // Starting from a fresh vector means a reply with no data or portable element yields an
        // empty, non-null list rather than entries from an earlier parse.
        certificates = new Vector<CertInfo>();

        Node dataElem = DomUtils.getFirstChildElementByName(rootNode, "data");
        if (dataElem == null)
        {
            return;
        }
        Node portable = DomUtils.getFirstChildElementByName(dataElem, "portable");
        if (portable != null)
        {
            Node devId = DomUtils.getFirstChildElementByName(portable, "deviceid");
            deviceId = DomUtils.getNodeValue(devId);

            Node certsNode = DomUtils.getFirstChildElementByName(portable, "certificates");
            if (certsNode != null)
            {
                Iterable<Node> certificateNodes = DomUtils.getChildElementsByName(certsNode, "certificate");
                for (Node certNode : certificateNodes)
                {
                    Node idNode = DomUtils.getFirstChildElementByName(certNode, "id");
                    Node certType = DomUtils.getFirstChildElementByName(certNode, "certtype");
                    Node certValue = DomUtils.getFirstChildElementByName(certNode, "certValue");
                    Node certChain = DomUtils.getFirstChildElementByName(certNode, "certchain");
                    // Records whether this element was merged into an existing entry; the search
                    // stops at the first entry whose id matches.
                    boolean bExist = false;
                    for (int i = 0; i < this.certificates.size(); i++)
                    {
                        // This runs only once entries exist, so the first certificate element
                        // needs no certchain, but later ones must carry a decimal certchain value
                        // or parseInt throws NumberFormatException.
                        if (this.certificates.get(i).id == Integer.parseInt(DomUtils.getNodeValue(certChain)))
                        {
                            // Delete the element and insert the previous chunks plus the new one.
                            CertInfo ci = new CertInfo();
                            ci.id = this.certificates.get(i).id;
                            ci.type = this.certificates.get(i).type;
                            ci.certData = this.certificates.get(i).certData + DomUtils.getNodeValue(certValue);
                            // Removing and re-adding moves the merged entry to the end: with
                            // entries 5 ("AB") then 7, a chunk with certchain 5 and certValue "CD"
                            // leaves 7 first and 5 ("ABCD") last.
                            this.certificates.remove(i);
                            this.certificates.add(ci);
                            bExist = true;
                            break;
                        }
                    }
                    if (!bExist)
                    {
                        CertInfo ci = new CertInfo();
                        ci.id = Integer.parseInt(DomUtils.getNodeValue(idNode));
                        ci.certData = DomUtils.getNodeValue(certValue);
                        if (DomUtils.getNodeValue(certType).equals("1")) 
                        {
                            ci.type = Certificate.eCertType.trustedCert;
                        }
                        else if (DomUtils.getNodeValue(certType).equals("2")) 
                        {
                            ci.type = Certificate.eCertType.applicationCert;
                        }
                        certificates.add(ci);
                    }
                }
            }
        }
    }
}

/*
 * Reads certificate entries from a PDM response into a map from symbolic name to certificate text.
 * parseXml walks response, then data, then certificates, then each certificate child, and
 * getCertificates returns that same map instance.
 */
package com.ralvenex.pdmgui.remote.keyvalue;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Response holding certificates returned from PDM
 * 
 * 
 */
public class CertificateGetResponse extends AbstractResponse {
   private Map<String, String> certificates;

   /**
    * Create new {@code CertificateGetResponse} by given {@code data} element
    * 
    * @param data
    */
   public CertificateGetResponse(Element data) {
      super(data);
   }

   /**
    * Parses an XML response
    * 
    * @param response
    */
   @Override
   public void parseXml(Element response) {
      // The map is reset first, so a missing data or certificates element leaves an empty map
      // rather than null or entries from an earlier parse.
      certificates = new HashMap<String, String>();
      Node data = DomUtils.getFirstChildElementByName(response, "data");
      if (data == null) {
         return;
      }

      Node certificates = DomUtils.getFirstChildElementByName(data,
            "certificates");
      if (certificates != null) {
         for (Node certificate : DomUtils.getChildElementsByName(certificates,
               "certificate")) {
            Node symbolicName = DomUtils.getFirstChildElementByName(certificate,
                  "symbolic_name");
            Node value = DomUtils.getFirstChildElementByName(certificate,
                  "value");
            // A certificate lacking either child is skipped, and a repeated symbolic name
            // overwrites the earlier value, so the last one wins.
            if (symbolicName != null && value != null) {
               String name = DomUtils.getNodeValue(symbolicName);
               String cert = DomUtils.getNodeValue(value);
               // The local Node named certificates hides the field here, so this.certificates is
               // needed to reach the map.
               this.certificates.put(name, cert);
            }
         }
      }
   }

   /**
    * @return the map of certificates returned by the server
    */
   public Map<String, String> getCertificates() {
      return this.certificates;
   }
}

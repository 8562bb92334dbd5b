/*
 * Builds the request asking for replace targets of one portable, described by a map of field name
 * to value that is written as a single portable element under data.
 */
package com.ralvenex.pdmgui.remote.licenses;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Request for getting a portable's data based on its serial number (using the
 * Licensor interface)
 * 
 *
 */
public class DeviceLicenseGetReplaceTargetsRequest extends AbstractRequest {
   private Map<String, String> device;

   public DeviceLicenseGetReplaceTargetsRequest(Map<String, String> device) {
      this.device = device;
   }

   @Override
   protected void dataToXml(Node parent) {
      Document doc = parent.getOwnerDocument();
      Element portable = doc.createElement("portable");
      // Keys must be valid XML element names, because createElement rejects others; an empty map
      // sends an empty portable element.
      for (String key : device.keySet()) {
         Element elem = doc.createElement(key);
         elem.appendChild(doc.createTextNode(this.device.get(key)));
         portable.appendChild(elem);
      }
      Element data = doc.createElement("data");
      data.appendChild(portable);
      parent.appendChild(data);
   }

   @Override
   protected ActivityConstants getActivityId() {
      return ActivityConstants.DEVICE_LICENSE_GET_REPLACE_TARGETS;
   }
}

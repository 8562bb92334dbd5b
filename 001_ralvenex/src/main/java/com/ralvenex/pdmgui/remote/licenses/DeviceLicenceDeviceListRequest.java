/*
 * Base for requests that send a list of portables, each given as a map of field name to value.
 * Subclasses supply the activity id, and dataToXml writes the shared body.
 */
package com.ralvenex.pdmgui.remote.licenses;

import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Abstract superclass for requests containing a list of portables
 *
 */
public abstract class DeviceLicenceDeviceListRequest extends AbstractRequest {
   private List<Map<String, String>> devices;

   public DeviceLicenceDeviceListRequest(List<Map<String, String>> devices) {
      this.devices = devices;
   }

   @Override
   protected void dataToXml(Node parent) {
      Document doc = parent.getOwnerDocument();
      Element portablelist = doc.createElement("portablelist");
      // Each map key becomes an element name and its value becomes the text, in the map's
      // iteration order; e.g. {serialnumber=A1} gives
      // <portable><serialnumber>A1</serialnumber></portable>. An empty list yields an empty
      // portablelist.
      for (Map<String, String> device : this.devices) {
         Element portable = doc.createElement("portable");
         for (String key : device.keySet()) {
            Element elem = doc.createElement(key);
            elem.appendChild(doc.createTextNode(device.get(key)));
            portable.appendChild(elem);
         }
         portablelist.appendChild(portable);
      }
      Element data = doc.createElement("data");
      data.appendChild(portablelist);
      parent.appendChild(data);
   }
}

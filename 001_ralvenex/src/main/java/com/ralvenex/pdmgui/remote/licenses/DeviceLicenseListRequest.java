/*
 * Builds the request for the full license list; its body is only an empty data element, and the
 * activity id selects the operation.
 */
package com.ralvenex.pdmgui.remote.licenses;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Request for a list of all licenses currently present on this system
 * 
 *
 */
public class DeviceLicenseListRequest extends AbstractRequest {

   @Override
   protected void dataToXml(Node parent) {
      Document doc = parent.getOwnerDocument();
      // An empty data element is still appended, so the body keeps a data element even with
      // nothing to send.
      Element data = doc.createElement("data");
      parent.appendChild(data);
   }

   @Override
   protected ActivityConstants getActivityId() {
      return ActivityConstants.DEVICE_LICENSE_LIST;
   }
}

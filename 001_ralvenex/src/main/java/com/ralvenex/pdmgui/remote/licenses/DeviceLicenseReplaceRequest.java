/*
 * Builds the request that moves licenses from one portable's serial number to another's, carrying
 * both numbers as text in the body.
 */
package com.ralvenex.pdmgui.remote.licenses;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Request to transfer licenses of one portable to another
 * 
 *
 */
public class DeviceLicenseReplaceRequest extends AbstractRequest {
   /**
    * Both serial numbers are fixed at construction; there are no setters.
    */
   private String oldSerialNumber;
   private String newSerialNumber;

   public DeviceLicenseReplaceRequest(String oldSerialNumber,
         String newSerialNumber) {
      super();
      this.oldSerialNumber = oldSerialNumber;
      this.newSerialNumber = newSerialNumber;
   }

   /**
    * Writes data with oldserialnumber then newserialnumber; e.g. old A1 and new B2 give
    * <data><oldserialnumber>A1</oldserialnumber><newserialnumber>B2</newserialnumber></data>.
    */
   @Override
   protected void dataToXml(Node parent) {
      Document doc = parent.getOwnerDocument();
      Element oldsn = doc.createElement("oldserialnumber");
      oldsn.appendChild(doc.createTextNode(this.oldSerialNumber));
      Element newsn = doc.createElement("newserialnumber");
      newsn.appendChild(doc.createTextNode(this.newSerialNumber));
      Element data = doc.createElement("data");
      data.appendChild(oldsn);
      data.appendChild(newsn);
      parent.appendChild(data);
   }

   @Override
   protected ActivityConstants getActivityId() {
      return ActivityConstants.DEVICE_LICENSE_REPLACE;
   }
}

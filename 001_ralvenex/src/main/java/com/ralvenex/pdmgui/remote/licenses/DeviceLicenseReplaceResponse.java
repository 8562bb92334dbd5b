package com.ralvenex.pdmgui.remote.licenses;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

/**
 * Response to a device license replace request
 * 
 *
 */
public class DeviceLicenseReplaceResponse extends AbstractResponse {
   public DeviceLicenseReplaceResponse(Element data) {
      super(data);
   }

   /**
    * Result handling is done entirely in the base class.
    */
   @Override
   public void parseXml(Element response) {
      // Nothing to be done here (no custom data), all done in base class
   }
}

package com.ralvenex.pdmgui.remote.licenses;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

/**
 * Response to a license refresh request
 * 
 *
 */
public class DeviceLicenseRefreshResponse extends AbstractResponse {
   public DeviceLicenseRefreshResponse(Element data) {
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

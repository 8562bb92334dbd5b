package com.ralvenex.pdmgui.remote.licenses;

import org.w3c.dom.Element;

/**
 * Response from the Licensor containing a list of one portable's data
 * 
 *
 */
public class DeviceLicenseGetReplaceTargetsResponse extends
      DeviceLicenseListResponse {
   public DeviceLicenseGetReplaceTargetsResponse(Element data) {
      // Parsed exactly like a license list response.
      super(data);
   }
}

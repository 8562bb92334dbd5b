package com.ralvenex.pdmgui.remote.licenses;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.filehandling.FileImportRequest;

import java.io.File;

import org.w3c.dom.Element;

/**
 * Request for importing new licenses on the device PDM
 * 
 *
 */
public class DeviceLicenseImportRequest extends FileImportRequest {

   public DeviceLicenseImportRequest(File licenseFile) {
      super(licenseFile);
   }

   public DeviceLicenseImportRequest(byte[] licenseData) {
      // When only raw data is given, the file name is sent as empty.
      super(licenseData, "");
   }

   /**
    * A license import needs nothing beyond the file itself.
    */
   @Override
   protected void addRequestData(Element data) {
      // No additional data to be added to request
   }

   @Override
   protected ActivityConstants getActivityId() {
      return ActivityConstants.DEVICE_LICENSE_IMPORT;
   }

}

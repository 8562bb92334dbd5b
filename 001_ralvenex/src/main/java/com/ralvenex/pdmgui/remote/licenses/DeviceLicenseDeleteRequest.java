package com.ralvenex.pdmgui.remote.licenses;

import com.ralvenex.pdmgui.constants.ActivityConstants;

import java.util.List;
import java.util.Map;

/**
 * Request message for deleting licenses derived from a portable's serial number
 * 
 *
 */
public class DeviceLicenseDeleteRequest extends DeviceLicenceDeviceListRequest {
   /**
    * The devices are serialized by DeviceLicenceDeviceListRequest.
    */
   public DeviceLicenseDeleteRequest(List<Map<String, String>> devices) {
      super(devices);
   }

   @Override
   protected ActivityConstants getActivityId() {
      return ActivityConstants.DEVICE_LICENSE_DELETE;
   }
}

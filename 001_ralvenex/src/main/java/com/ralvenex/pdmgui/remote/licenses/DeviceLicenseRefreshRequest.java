package com.ralvenex.pdmgui.remote.licenses;

import com.ralvenex.pdmgui.constants.ActivityConstants;

import java.util.List;
import java.util.Map;

/**
 * Request to refresh the licenses for a list of portables at the Licensor server
 * 
 *
 */
public class DeviceLicenseRefreshRequest extends DeviceLicenceDeviceListRequest {
   public DeviceLicenseRefreshRequest(List<Map<String, String>> devices) {
      super(devices);
   }

   @Override
   protected ActivityConstants getActivityId() {
      // Selects the refresh activity. The portable list is built by the superclass.
      return ActivityConstants.DEVICE_LICENSE_REFRESH;
   }
}

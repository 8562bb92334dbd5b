package com.ralvenex.pdmgui.remote.filehandling.userfiles;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.filehandling.FileDeleteRequest;

/**
 * Request for deleting from PDM a user file to be distributed to devices
 * 
 */
public class UserFileDeleteRequest extends FileDeleteRequest {
   /**
    * Get activity id for user file delete request
    */
   @Override
   protected ActivityConstants getActivityId() {
      // Ties this request to the user file delete activity; the request body comes from
      // FileDeleteRequest.
      return ActivityConstants.USERFILE_DELETE;
   }

}

package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.filehandling.FileListRequest;

/**
 * Request the list of scheduled device jobs on the server.
 */
public class DeviceScheduleListRequest extends FileListRequest {

    @Override
    protected ActivityConstants getActivityId() {
        return ActivityConstants.DEVICE_SCHEDULE_LIST;
    }

}

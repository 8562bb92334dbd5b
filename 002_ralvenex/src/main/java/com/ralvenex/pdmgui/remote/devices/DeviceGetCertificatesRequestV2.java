/*
 * The same request as DeviceGetCertificatesRequest, built from the same device id, but sent under
 * the DEVICE_GET_CERTIFICATES_V2 activity.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.constants.ActivityConstants;

public class DeviceGetCertificatesRequestV2 extends DeviceGetCertificatesRequest {
	public DeviceGetCertificatesRequestV2(String deviceId) {
		super(deviceId);
	}
	
	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.DEVICE_GET_CERTIFICATES_V2;
	}
}

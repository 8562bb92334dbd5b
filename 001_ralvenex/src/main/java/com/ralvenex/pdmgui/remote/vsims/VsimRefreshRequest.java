/*
 * Reuses the parent save request's payload unchanged and reports VSIM_REFRESH as its activity.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;

public class VsimRefreshRequest extends VsimSaveRequest
{
	@Override
	protected ActivityConstants getActivityId()
	{
		return ActivityConstants.VSIM_REFRESH;
	}
}

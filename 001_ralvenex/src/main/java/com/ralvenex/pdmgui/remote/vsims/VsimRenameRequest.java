/*
 * Reuses the parent copy request's payload unchanged and reports VSIM_RENAME as its activity.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;

public class VsimRenameRequest extends VsimCopyRequest
{
	@Override
	protected ActivityConstants getActivityId()
	{
		return ActivityConstants.VSIM_RENAME;
	}
}
